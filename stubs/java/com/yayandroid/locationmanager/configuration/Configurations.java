// Plain stand-in for com.yayandroid:LocationManager's Configurations: the default configuration with its two messages.
package com.yayandroid.locationmanager.configuration;

public final class Configurations {
    public static LocationConfiguration defaultConfiguration(String rationalMessage, String gpsMessage) {
        return new LocationConfiguration(rationalMessage, gpsMessage);
    }
}
