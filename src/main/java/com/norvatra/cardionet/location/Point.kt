package com.norvatra.cardionet.location

/**
 * A coordinate in degrees, longitude first
 */
data class Point(val lng: Double, val lat: Double)
