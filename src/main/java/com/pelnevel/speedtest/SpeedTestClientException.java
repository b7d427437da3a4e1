/*
 * Checked exception that carries only a message. startTest throws it for an invalid token or when
 * no client can be created.
 */
package com.pelnevel.speedtest;

public class SpeedTestClientException extends Exception {
    public SpeedTestClientException(String msg) {
        super(msg);
    }
}
