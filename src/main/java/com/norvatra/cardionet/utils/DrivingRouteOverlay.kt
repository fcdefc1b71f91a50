package com.norvatra.cardionet.utils

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.Overlay
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.search.route.DrivingRouteLine

/**
 * Draws a driving route line onto a BaiduMap as a polyline from its start to its end; setFocus
 * highlights the drawn line.
 */
class DrivingRouteOverlay(private val baiduMap: BaiduMap) {
    private var routeLine: DrivingRouteLine? = null
    private var polyline: PolylineOptions? = null
    private var overlay: Overlay? = null

    fun setData(line: DrivingRouteLine?) {
        routeLine = line
    }

    /** Replaces the line this overlay drew before, if any. */
    fun addToMap() {
        // Does nothing until setData has given a non-null line.
        val line = routeLine ?: return
        overlay?.remove()
        // Only the start and terminal points are used, so the drawn line is straight rather than
        // following the route's steps.
        polyline = PolylineOptions().points(listOf(line.starting.location, line.terminal.location))
            .also { overlay = baiduMap.addOverlay(it) }
    }

    fun setFocus(focus: Boolean) {
        // Has no effect before addToMap has built the line.
        polyline?.focus(focus)
    }
}
