/*
 * Converts coordinates between the GPS, Chinese offset and Baidu datums. wgs84ToGcj02 adds
 * latitude and longitude offsets from two trigonometric series unless the point lies outside a
 * bounding box, and gcj02ToWgs84Exactly inverts it by fixed-point iteration. The BD-09 pair works
 * on GCJ-02 values with a small radius and angle change plus a constant shift. bd09ToWgs84 and
 * wgs84ToBd09 chain through GCJ-02.
 */
package com.norvatra.cardionet.location

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Conversions between WGS-84 (GPS), GCJ-02 (China's offset datum) and BD-09 (Baidu's datum).
 * Every function takes longitude first; points outside China are left unchanged by the GCJ-02 offset.
 */
object CoordinateTransformUtils {
    /**
     * Scales coordinates into the angles of the small BD-09 sine and cosine terms.
     */
    private const val X_PI = PI * 3000.0 / 180.0
    /**
     * A and EE act as the ellipsoid's semi-major axis and squared eccentricity in the
     * radius-of-curvature terms of wgs84ToGcj02.
     */
    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323

    fun wgs84ToGcj02(lng: Double, lat: Double): Point {
        // Outside the box the point comes back unchanged; (2.35, 48.85), for example, has a
        // longitude below 72.004.
        if (outOfChina(lng, lat)) return Point(lng, lat)
        val radLat = lat / 180.0 * PI
        val magic = 1 - EE * sin(radLat) * sin(radLat)
        val sqrtMagic = sqrt(magic)
        // The series values become degree offsets by dividing by the meridian radius
        // A(1-EE)/magic^1.5 for latitude, or the parallel's radius A·cos(lat)/sqrt(magic) for
        // longitude, then converting radians to degrees.
        val dLat = transformLat(lng - 105.0, lat - 35.0) * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * PI)
        val dLng = transformLng(lng - 105.0, lat - 35.0) * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
        return Point(lng + dLng, lat + dLat)
    }

    /**
     * Inverts wgs84ToGcj02 by iteration, to about 1e-9 degrees
     */
    fun gcj02ToWgs84Exactly(lng: Double, lat: Double): Point {
        var wgs = Point(lng, lat)
        // Each pass moves the guess back by the forward error. The loop stops once both errors are
        // under 1e-9 degrees or after 30 passes and returns the last guess either way; outside the
        // box the first pass has zero error and returns the input.
        for (i in 0 until 30) {
            val gcj = wgs84ToGcj02(wgs.lng, wgs.lat)
            val dLng = gcj.lng - lng
            val dLat = gcj.lat - lat
            if (abs(dLng) < 1e-9 && abs(dLat) < 1e-9) break
            wgs = Point(wgs.lng - dLng, wgs.lat - dLat)
        }
        return wgs
    }

    fun gcj02ToBd09(lng: Double, lat: Double): Point {
        // Perturbs radius and angle slightly, then adds a fixed shift of 0.0065 and 0.006 degrees;
        // bd09ToGcj02 undoes these in reverse order, only approximately, since its perturbations
        // use the shifted values.
        val z = sqrt(lng * lng + lat * lat) + 0.00002 * sin(lat * X_PI)
        val theta = atan2(lat, lng) + 0.000003 * cos(lng * X_PI)
        return Point(z * cos(theta) + 0.0065, z * sin(theta) + 0.006)
    }

    fun bd09ToGcj02(lng: Double, lat: Double): Point {
        val x = lng - 0.0065
        val y = lat - 0.006
        val z = sqrt(x * x + y * y) - 0.00002 * sin(y * X_PI)
        val theta = atan2(y, x) - 0.000003 * cos(x * X_PI)
        return Point(z * cos(theta), z * sin(theta))
    }

    fun bd09ToWgs84(lng: Double, lat: Double): Point {
        val gcj = bd09ToGcj02(lng, lat)
        return gcj02ToWgs84Exactly(gcj.lng, gcj.lat)
    }

    fun wgs84ToBd09(lng: Double, lat: Double): Point {
        val gcj = wgs84ToGcj02(lng, lat)
        return gcj02ToBd09(gcj.lng, gcj.lat)
    }

    /**
     * A plain longitude/latitude rectangle: every point inside it gets the offset.
     */
    private fun outOfChina(lng: Double, lat: Double): Boolean =
        lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271

    /**
     * Both series take coordinates relative to 105°E, 35°N, as wgs84ToGcj02 passes them in.
     */
    private fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLng(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }
}
