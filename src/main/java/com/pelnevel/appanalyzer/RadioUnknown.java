/*
 * Radio sample with no technology-specific fields, carrying only the wifi flag and Radio's shared
 * data.
 */
package com.pelnevel.appanalyzer;

class RadioUnknown extends Radio implements Report {

    public RadioUnknown(boolean wifi) {
        this.wifi = wifi;
    }

    @Override
    public String getType() {
        return "radio_unknown";
    }
}
