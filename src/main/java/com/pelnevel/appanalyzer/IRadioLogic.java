/*
 * Contract for the radio monitor: session hooks, latest radio state, voice-call status and SIM
 * access. UNKNOWN, FALSE and TRUE form an int tri-state, and the lists sort network type codes
 * into GSM, WCDMA, LTE and NR.
 */
package com.pelnevel.appanalyzer;

import java.util.Arrays;
import java.util.List;

interface IRadioLogic {
    int UNKNOWN = -1;
    int FALSE = 0;
    int TRUE = 1;

    List<Integer> GSM_NET_TYPES = Arrays.asList(1, 2, 4, 7, 11, 16);
    List<Integer> WCDMA_NET_TYPES = Arrays.asList(3, 5, 6, 8, 9, 10, 12, 14, 15, 17);
    List<Integer> LTE_NET_TYPES = Arrays.asList(13, 18, 19);
    List<Integer> NR_NET_TYPES = Arrays.asList(20);

    boolean start();
    void stop();


    void onSessionStart(int sessionNumber);
    void onSessionEnd(boolean report);

    long getLastRadioUpdateTime();

    Radio getLatestRadio();

    boolean voiceCallOn();

    SimCardLogic getSimCardLogic();

}
