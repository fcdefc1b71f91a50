// Plain stand-in for the Baidu Map SDK: keeps the overlays (markers, polylines), my-location data and map status it is given.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private final List<OverlayOptions> overlays = new ArrayList<>();
    private MyLocationData locationData;
    private MapStatus mapStatus;
    private boolean myLocationEnabled;

    public Overlay addOverlay(OverlayOptions options) {
        overlays.add(options);
        return new Overlay(this, options);
    }

    public void clear() {
        overlays.clear();
    }

    public List<OverlayOptions> getOverlays() {
        return overlays;
    }

    /**
     * Sets the status at once, unlike the real map, which animates toward it; getMapStatus returns
     * null until the first call.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        mapStatus = update.status;
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
    }

    public MyLocationData getLocationData() {
        return locationData;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }
}
