// Plain stand-in for the Baidu Map SDK: a line through the given points, optionally in focus (highlighted).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import java.util.List;

public class PolylineOptions extends OverlayOptions {
    private List<LatLng> points;
    private boolean focus;

    public PolylineOptions points(List<LatLng> points) {
        this.points = points;
        return this;
    }

    public PolylineOptions focus(boolean focus) {
        this.focus = focus;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public boolean isFocus() {
        return focus;
    }
}
