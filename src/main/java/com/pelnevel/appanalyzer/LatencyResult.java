/*
 * Carries the outcome of a latency measurement: the server's name and addresses, summary
 * statistics, individual and duplicate samples, and an error. The fields are package-private, so
 * code in this package fills them and outside callers read them through the getters. toJSON and
 * toJSONObject turn the result, and each LatencySample, into org.json objects.
 */
package com.pelnevel.appanalyzer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LatencyResult {

    /**
     * toJSONObject calls size() on both lists; a null list throws inside its try block, the
     * exception is swallowed, and the object comes back without either array.
     */
    List<LatencySample> latencies;
    List<LatencySample> duplicateLatencies;
    String timestamp;
    String serverName;
    String serverIPv4;
    String serverIPv6;
    public String getTimestamp(){
        return timestamp;
    }
    public String getServerName(){
        return serverName;
    }
    public String getServerIPv4(){
        return serverIPv4;
    }
    public String getServerIPv6(){
        return serverIPv6;
    }

    public enum Error {
        NETWORK,
        NOT_FOUND,
        NOT_RESPONDING,
        OTHER
    }


    /**
     * -1 marks a statistic that was never set; it is serialized as -1, not left out.
     */
    int latencyRT = -1;
    double loss = -1;
    double jitter = -1;
    double variance = -1;
    Error error;
    String errorMessage;

    public int getLatencyRT() {
        return latencyRT;
    }

    public double getLoss() {
        return loss;
    }

    /**
     * Returns the value stored in variance, which toJSONObject writes under the key "variance".
     */
    public double getMeanAverageDeviation() {
        return variance;
    }

    public double getJitter() {
        return jitter;
    }

    public List<LatencySample> getLatencies() {
        return latencies;
    }

    public List<LatencySample> getDuplicates() {
        return duplicateLatencies;
    }

    public Error getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // duplicateLatencies is not part of this text form.
        return "LatencyResult{" +
                "timestamp='" + timestamp + '\'' +
                ", serverName='" + serverName + '\'' +
                ", serverIPv4='" + serverIPv4 + '\'' +
                ", serverIPv6='" + serverIPv6 + '\'' +
                ", latencyRT=" + latencyRT +
                ", loss=" + loss +
                ", jitter=" + jitter +
                ", variance=" + variance +
                ", latencies=" + latencies +
                ", error=" + error +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }

    public String toJSON(){
        return toJSONObject().toString();
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        // Any exception stops filling the object; the keys added so far are kept and the partial
        // object is returned.
        try {
            // org.json's put removes the key for a null value, so a null timestamp, name, address
            // or error message leaves that key out.
            json.put("timestamp", timestamp);
            json.put("serverName", serverName);
            json.put("serverIPv4", serverIPv4);
            json.put("serverIPv6", serverIPv6);
            json.put("latencyRT", latencyRT);
            json.put("loss", loss);
            json.put("jitter", jitter);
            json.put("variance", variance);
            json.put("error", error);
            json.put("errorMessage", errorMessage);

            // An empty list leaves the key out entirely rather than writing an empty array.
            if (latencies.size() > 0) {
                JSONArray latenciesJSON = new JSONArray();
                for (LatencySample l : latencies) {
                    latenciesJSON.put(l.toJSONObject());
                }
                json.put("latencies", latenciesJSON);
            }
            if (duplicateLatencies.size() > 0) {
                JSONArray duplicateLatenciesJSON = new JSONArray();
                for (LatencySample l : duplicateLatencies) {
                    duplicateLatenciesJSON.put(l.toJSONObject());
                }
                json.put("duplicateLatencies", duplicateLatenciesJSON);
            }
        } catch (Exception e) {
        }
        return json;
    }

    /**
     * One reply: its sequence number and round-trip time, stored as an int.
     */
    public static class LatencySample {
        private int seq;
        private int rtt;

        public LatencySample(int _seq, int _rtt) {
            seq = _seq;
            rtt = _rtt;
        }

        public int getSeq() {
            return seq;
        }

        public int getRTT() {
            return rtt;
        }

        @Override
        public String toString() {
            return "LatencySample{" +
                    "seq=" + seq +
                    ", rtt=" + rtt +
                    '}';
        }

        public String toJSON(){
            return toJSONObject().toString();
        }

        /**
         * Package-private so the outer toJSONObject can embed each sample as an object, not as a
         * string.
         */
        JSONObject toJSONObject() {
            JSONObject json = new JSONObject();
            try {
                json.put("seq", seq);
                json.put("rtt", rtt);
            } catch (Exception e) {

            }
            return json;
        }
    }


}
