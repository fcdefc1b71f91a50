// Plain stand-in for the Baidu Map search SDK: a driving search answers, on the main thread, with one straight
// route between its two points: the great-circle distance and the time to drive it at 10 m/s (36 km/h).
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteNode;
import java.util.Collections;

public class RoutePlanSearch {
    private OnGetRoutePlanResultListener listener;

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    /**
     * Always finds one route here, unlike the Baidu SDK, whose network search can report an error
     * and no route.
     */
    public boolean drivingSearch(DrivingRoutePlanOption option) {
        if (option.from == null || option.to == null) return false;
        LatLng a = option.from.getLocation(), b = option.to.getLocation();
        double dLat = Math.toRadians(b.latitude - a.latitude), dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        int distance = (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
        DrivingRouteResult result = new DrivingRouteResult(Collections.singletonList(
                new DrivingRouteLine(new RouteNode(a), new RouteNode(b), distance, distance / 10)));
        // Read at delivery, so a search destroyed meanwhile delivers nothing.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onGetDrivingRouteResult(result);
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
