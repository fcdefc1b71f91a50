package com.lorverel.module.locationmanager

import android.app.Activity
import android.location.Location
import com.lorverel.module.locationmanager.models.LocationTrackerConfig
import com.lorverel.module.permissionmanager.model.PermissionResult

/**
 * Tracks the device location and reports each fix to the caller
 */
interface LocationManager {

    /**
     * starts (or restarts) tracking; asks the location permissions first when they are missing
     *
     * @param onGpsDisabled called when the configured provider is switched off
     * @param onLocationChange called with every new fix
     */
    fun startLocationTracker(
        activity: Activity,
        config: LocationTrackerConfig,
        onGpsDisabled: (() -> Unit)? = null,
        onLocationChange: (Location) -> Unit
    )

    /**
     * Removes the running listener and drops any start still waiting on the permission request, so
     * a later grant no longer starts tracking. With nothing running it does nothing.
     */
    fun stopLocationTracker()

    /**
     * @return the result of the tracker's own permission request, or null when the request is not its own
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): PermissionResult?
}
