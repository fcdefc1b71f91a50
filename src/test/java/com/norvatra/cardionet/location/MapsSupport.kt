package com.norvatra.cardionet.location

import android.Manifest
import android.location.LocationManager
import com.loopj.android.http.RequestParams
import com.norvatra.cardionet.StubServer
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.network.CallBack
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.waitUntil
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One request through NetworkClient (GET; POST with [params]; PUT with [put]); returns the parsed answer. */
@Suppress("UNCHECKED_CAST")
fun <T> call(path: String, type: Class<T>, user: UserBean?, params: RequestParams? = null, put: Boolean = false): T {
    var answer: Any? = null
    val callback = object : CallBack {
        override fun <R> successResponse(responseObject: R, apiId: Int, statusCode: Int) { answer = responseObject }
        override fun failureResponse(jsonResponse: String, apiId: Int, statusCode: Int) { answer = AssertionError(jsonResponse) }
    }
    val app = RuntimeEnvironment.getApplication()
    if (put) NetworkClient.putMethod(app, callback, params, path, 0, user, type)
    else if (params != null) NetworkClient.postMethod(app, callback, params, path, 0, user, type)
    else NetworkClient.getMethod(app, callback, path, 0, user, type)
    waitUntil { answer != null }
    (answer as? AssertionError)?.let { throw it }
    return answer as T
}

/** Signs in through POST login and stores the profile the server returns, as the sign-in screen does. */
fun signIn(email: String, password: String = "heart123"): UserBean {
    StubServer.start()
    return call("login", UserBean::class.java, null, RequestParams("email", email, "password", password))
        .also { AppPreference.saveUserProfile(it) }
}

fun grantLocation() = shadowOf(RuntimeEnvironment.getApplication())
    .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/** Delivers a GPS fix through Robolectric's location service. */
fun fix(lat: Double, lng: Double) {
    val service = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    shadowOf(service).simulateLocation(android.location.Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; time = System.currentTimeMillis()
    })
}
