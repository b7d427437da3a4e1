/*
 * One SIM card record as a Report: installation number, card id, operator name, subscriber MCC and
 * MNC, and a time. getType returns DATASET_SIM_CARD, which is the dataset name the reporter files
 * it under; the getters expose the fields to code in this package.
 */
package com.pelnevel.appanalyzer;

class SimCard implements Report{
    int installationNumber;
    /**
     * 1-based position of the card in the list SimCardLogic stores.
     */
    int simCardId;
    String simCardName;
    String subscriberMCC;
    String subscriberMNC;
    /**
     * SimCardLogic fills this from Time.getWallClockTimeInMicros or from the stored per-card time.
     */
    long timestamp;

    public SimCard(int installationNumber, int simCardId, String simCardName,
                   String subscriberMCC, String subscriberMNC, long timestamp) {
        this.installationNumber = installationNumber;
        this.simCardId = simCardId;
        this.simCardName = simCardName;
        this.subscriberMCC = subscriberMCC;
        this.subscriberMNC = subscriberMNC;
        this.timestamp = timestamp;
    }

    int getInstallationNumber() {
        return installationNumber;
    }

    int getSimCardId() {
        return simCardId;
    }

    String getSimCardName() {
        return simCardName;
    }

    String getSubscriberMCC() {
        return subscriberMCC;
    }

    String getSubscriberMNC() {
        return subscriberMNC;
    }

    long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "SimCard{" +
                "installationNumber=" + installationNumber +
                ", simCardId=" + simCardId +
                ", simCardName='" + simCardName + '\'' +
                ", subscriberMCC='" + subscriberMCC + '\'' +
                ", subscriberMNC='" + subscriberMNC + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }

    @Override
    public String getType() {
        return Settings.DATASET_SIM_CARD;
    }
}
