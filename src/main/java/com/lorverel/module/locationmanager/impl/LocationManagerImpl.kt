/*
 * Runs the LocationManager contract on the platform location service, holding at most one listener
 * at a time. A start without both location permissions stores a closure that repeats the same
 * start, then asks for the permissions. onRequestPermissionsResult runs that closure once the
 * answer grants them. A start with permissions first stops the previous listener, then registers a
 * new one. The request code, the pending closure and the current service and listener are the
 * state these calls share.
 */
package com.lorverel.module.locationmanager.impl

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lorverel.module.locationmanager.LocationManager
import com.lorverel.module.locationmanager.models.LocationTrackerConfig
import com.lorverel.module.permissionmanager.model.PermissionResult

/**
 * LocationManager on Android's own location service; one tracker at a time, a new start replaces it
 */
class LocationManagerImpl : LocationManager {

    /**
     * Both fine and coarse access must be granted before tracking starts; one missing entry
     * triggers a request for both.
     */
    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    private var service: android.location.LocationManager? = null
    private var listener: LocationListener? = null
    /**
     * Remembered so that onRequestPermissionsResult can tell its own request from other permission
     * results the activity forwards.
     */
    private var requestCode: Int? = null
    /**
     * Repeats the interrupted start with the same arguments; it is cleared by stopLocationTracker,
     * so stopping while the dialog is open cancels the later start.
     */
    private var startWhenGranted: (() -> Unit)? = null

    override fun startLocationTracker(
        activity: Activity,
        config: LocationTrackerConfig,
        onGpsDisabled: (() -> Unit)?,
        onLocationChange: (Location) -> Unit
    ) {
        if (permissions.any { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }) {
            requestCode = config.permissionRequestCode
            startWhenGranted = { startLocationTracker(activity, config, onGpsDisabled, onLocationChange) }
            ActivityCompat.requestPermissions(activity, permissions, config.permissionRequestCode)
            return
        }
        // Removes any earlier listener first, so two starts in a row never leave two listeners
        // delivering fixes.
        stopLocationTracker()
        val locationService = activity.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        // A disabled provider only triggers the callback; updates are still requested and arrive
        // once the provider is switched on.
        if (!locationService.isProviderEnabled(config.provider)) onGpsDisabled?.invoke()
        val locationListener = LocationListener { onLocationChange(it) }
        // Passing the main looper delivers every fix on the UI thread, whichever thread called
        // start.
        locationService.requestLocationUpdates(
            config.provider, config.minTimeMs, config.minDistanceM, locationListener, Looper.getMainLooper()
        )
        service = locationService
        listener = locationListener
    }

    /**
     * The service is kept after stopping; only the listener reference is dropped.
     */
    override fun stopLocationTracker() {
        listener?.let { service?.removeUpdates(it) }
        listener = null
        startWhenGranted = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): PermissionResult? {
        // The request code is not cleared here, so a later result with the same code is handled
        // again, with no closure left to run.
        if (requestCode != this.requestCode) return null
        val result = PermissionResult(permissions.zip(grantResults.toList()).toMap(), requestCode)
        val start = startWhenGranted
        // Cleared before invoking because the restart may ask for the permissions again and store
        // a new closure.
        startWhenGranted = null
        if (result.isOneGranted() && result.areAllGranted()) start?.invoke()
        return result
    }
}
