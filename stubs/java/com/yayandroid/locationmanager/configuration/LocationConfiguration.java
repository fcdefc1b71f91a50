// Plain stand-in for com.yayandroid:LocationManager's LocationConfiguration: the permission rationale and the
// turn-on-GPS messages.
package com.yayandroid.locationmanager.configuration;

public class LocationConfiguration {
    public final String rationalMessage;
    public final String gpsMessage;

    LocationConfiguration(String rationalMessage, String gpsMessage) {
        this.rationalMessage = rationalMessage;
        this.gpsMessage = gpsMessage;
    }
}
