// Stand-in for the RMBT speed-test client library (at.rtr.rmbt.client), which no registry here
// serves. Only the type is needed: SpeedTest implements a callback that takes it.
package at.rtr.rmbt.client.v2.task.result;

/**
 * Results of a QoS test. The stand-in client runs no QoS test, so none is ever made.
 */
public class QoSResultCollector {
}
