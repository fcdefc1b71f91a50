// Plain stand-in for the Baidu Map SDK: what addOverlay put on a map; remove takes it off again.
package com.baidu.mapapi.map;

public class Overlay {
    private final BaiduMap map;
    private final OverlayOptions options;

    Overlay(BaiduMap map, OverlayOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.getOverlays().remove(options);
    }
}
