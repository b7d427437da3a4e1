/*
 * Holds one received probe, tagged with installation and session numbers, and keeps its receive
 * time both on the monotonic clock and converted to the wall clock.
 */
package com.pelnevel.appanalyzer;

class ProbeSample {
    int installationNumber;
    int sessionNumber;
    long seq; // unsigned int
    long sendAt;
    long receivedAt;
    long receivedAtMonotonic;
    long sessionStartedWallclock;
    long relativeToMinimumOWD;
    long relativeOWD; // default Long.MIN_VALUE

    ProbeSample(
            int installationNumber,
            int sessionNumber,
            long sessionStartedWallclock,
            long monotonicWallclockDiff,
            long seq,
            long  sendAt,
            long  receivedAtMonotonic,
            long  relativeToMinimumOWD
    ) {
        this.installationNumber = installationNumber;
        this.sessionNumber = sessionNumber;
        this.seq = seq;
        this.sendAt = sendAt;
        // Converts to the wall clock by subtracting the given offset: a monotonic receipt of 1500
        // with an offset of 500 gives 1000.
        this.receivedAt =(receivedAtMonotonic - monotonicWallclockDiff);
        this.receivedAtMonotonic = receivedAtMonotonic;
        this.relativeOWD = Long.MIN_VALUE;
        this.sessionStartedWallclock = sessionStartedWallclock;
        this.relativeToMinimumOWD = relativeToMinimumOWD;
    }

    /**
     * Prints every field, including relativeOWD as Long.MIN_VALUE while it is still unset.
     */
    @Override
    public String toString() {
        return "ProbeSample{" +
                "installationNumber=" + installationNumber +
                ", sessionNumber=" + sessionNumber +
                ", sendAt=" + sendAt +
                ", seq=" + seq +
                ", receivedAt=" + receivedAt +
                ", receivedAtMonotonic=" + receivedAtMonotonic +
                ", relativeOWD=" + relativeOWD +
                ", sessionStartedWallclock=" + sessionStartedWallclock +
                ", relativeToMinimumOWD=" + relativeToMinimumOWD +
                '}';
    }
}
