/*
 * Helpers shared by the location tests: a NetworkClient request that returns its parsed reply,
 * granting both location permissions, and delivering a GPS fix through the shadowed location
 * service.
 */
package com.norvatra.cardionet.location

import android.Manifest
import android.location.LocationManager
import com.loopj.android.http.RequestParams
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.call
import com.norvatra.cardionet.network.NetworkClient
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One request through NetworkClient (GET; POST with [params]; PUT with [put]); returns the parsed answer. */
fun <T> call(path: String, type: Class<T>, user: UserBean?, params: RequestParams? = null, put: Boolean = false): T = call(type) {
    val app = RuntimeEnvironment.getApplication()
    // put takes precedence and sends a PUT even without params; params alone make a POST, and
    // neither makes a GET.
    if (put) NetworkClient.putMethod(app, it, params, path, 0, user, type)
    else if (params != null) NetworkClient.postMethod(app, it, params, path, 0, user, type)
    else NetworkClient.getMethod(app, it, path, 0, user, type)
}

/**
 * Grants fine and coarse location in the Robolectric application shadow, as a user would at the
 * prompt.
 */
fun grantLocation() = shadowOf(RuntimeEnvironment.getApplication())
    .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/** Delivers a GPS fix through Robolectric's location service. */
fun fix(lat: Double, lng: Double) {
    val service = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    shadowOf(service).simulateLocation(android.location.Location(LocationManager.GPS_PROVIDER).apply {
        // The fix is stamped with the current time.
        latitude = lat; longitude = lng; time = System.currentTimeMillis()
    })
}
