package com.lorverel.module.locationmanager.models

import android.location.LocationManager

/**
 * settings of the location tracker
 *
 * @property provider location provider to listen to
 * @property minTimeMs minimum time between two fixes
 * @property minDistanceM minimum distance between two fixes
 * @property permissionRequestCode request code of the tracker's permission request
 */
data class LocationTrackerConfig(
    val provider: String = LocationManager.GPS_PROVIDER,
    val minTimeMs: Long = 5000,
    val minDistanceM: Float = 0f,
    val permissionRequestCode: Int = 4711
)
