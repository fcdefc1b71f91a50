/*
 * Shows one case on a Google map: the origin centre, the first participant's centre as
 * destination, one marker per shared user location, and a driving route from the tracked user to
 * the destination. The case arrives as JSON in the intent, and the map arrives later through
 * onMapReady, which turns the centre coordinates into LatLngs and starts the first forced location
 * fetch. Each location response replaces the case's locations and asks FetchURL for a route.
 * onTaskDone then redraws markers and the polyline, fits the camera once per isFirstLoad, and
 * queues the next fetch five seconds later. caseDetails, isFirstLoad and isActivityActive are
 * shared by all these steps, and the remove menu posts a request that stops the user's sharing.
 */
package com.norvatra.cardionet.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.Gson
import com.norvatra.cardionet.R
import com.norvatra.cardionet.adapter.CustomInfoWindow
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.bean.CenterLocation
import com.norvatra.cardionet.bean.Locations
import com.norvatra.cardionet.bean.Response
import com.norvatra.cardionet.network.CallBack
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.network.route.FetchURL
import com.norvatra.cardionet.network.route.TaskLoadedCallback
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.FirebaseAnalyticsManager
import com.norvatra.cardionet.utils.MapsEvents
import com.norvatra.cardionet.utils.Utils
import kotlinx.android.synthetic.main.activity_map.*

class MapActivity : AppCompatActivity(), OnMapReadyCallback, CallBack, TaskLoadedCallback {

    // Request code used both when asking for fine location and when matching the answer in
    // onRequestPermissionsResult.
    private val requestLocationPermission = 99
    private var caseDetails: Case? = null
    // Read once when the activity is built; its userid decides whether the remove menu is visible,
    // and it is passed to every NetworkClient call.
    private val userBean = AppPreference.getUserProfile()
    private var locationManager: LocationManager? = null
    private var originLatLng: LatLng? = null
    private var destinationLatLng: LatLng? = null
    private var googleMap: GoogleMap? = null
    // Set from the intent with -1 as the default, so with no extra no location matches, no route
    // is fetched and the polling loop never starts.
    private var userIdToTrack: Int? = null
    private var currentPolyline: Polyline? = null
    private var optionOrigin: MarkerOptions? = null
    private var optionDestination: MarkerOptions? = null
    // True until the first route result fits the camera to the tracked user; zoomToFitCurrentUser
    // sets it again.
    private var isFirstLoad = true
    // Name whose marker keeps its info window open across redraws, because addMarker compares each
    // new marker's tag to it after googleMap.clear.
    private var selectedInfoWindowUserName: String? = null
    // Cleared in onStop and set in onRestart; the poll runnable and fetchDirectionPath both check
    // it before doing network work.
    private var isActivityActive = true
    // The one pending poll of the loop in onTaskDone.
    private val poll = Runnable { if (isActivityActive) getSharedLocations() }
    // Bound to the main looper so postDelayed and removeCallbacks in onTaskDone act on the same
    // queue that holds poll.
    private val pollHandler = Handler(Looper.getMainLooper())
    private var progressDialog: Dialog? = null

    // initializeItems must run first: it creates progressDialog and locationManager, which
    // getIntentDetails and checkGPSEnabled read. The Boolean from checkGPSEnabled is not used
    // here.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        initializeItems()
        getIntentDetails()
        setClickEventListener()
        checkGPSEnabled()
    }

    private fun initializeItems() {
        actionMenuRemove.visibility = View.GONE
        // The map is handed over later in onMapReady; until then googleMap is null and every
        // googleMap?. call does nothing.
        val mapFragment = fragmentManager.findFragmentById(R.id.map) as MapFragment
        mapFragment.getMapAsync(this)
        progressDialog =
                Utils.getProgressLoader(this, getString(R.string.loading), getString(R.string.pleaseWait))
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    private fun getIntentDetails() {
        val stringJson = intent.getStringExtra(Utils.KEY_CASE)
        caseDetails = Gson().fromJson(stringJson, Case::class.java)
        userIdToTrack = intent.getIntExtra(Utils.KEY_USER_ID, -1)
        // The loader stays up until the first network response or the no-destination branch of
        // onMapReady dismisses it.
        if (caseDetails?.caseid != null) progressDialog?.show()
        var isLiveTrackingEnabledForUser = false
        // If several locations carry the current user's id, the last one decides the flag.
        val locationIterator = caseDetails!!.locations.iterator()
        while (locationIterator.hasNext()) {
            val location = locationIterator.next()
            if (location.userid == userBean!!.userid) isLiveTrackingEnabledForUser =
                    location.livetracking
        }

        if (isLiveTrackingEnabledForUser) actionMenuRemove.visibility =
                View.VISIBLE else actionMenuRemove.visibility = View.GONE
        caseDetails?.apply {
            infoTV.text = patientname
            // Only the first character of gender is passed on, e.g. "Female" gives "F". A null or
            // empty gender shows "-", so age 45 with no gender reads "45/-".
            val gender = if (gender.isNullOrEmpty()) "-"
            else Utils.getGenderFromString(this@MapActivity, gender!![0].toString())
            ageGenderTV.text = StringBuilder().append(age).append('/').append(gender).toString()
        }
    }

    private fun setClickEventListener() {
        back.setOnClickListener { finish() }
        clickToZoomOut.setOnClickListener { setUpMarkers(true) }
        clickToFitUserRoute.setOnClickListener { zoomToFitCurrentUser() }
        noLocationPermission.setOnClickListener {
            ActivityCompat.requestPermissions(
                this@MapActivity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                requestLocationPermission
            )
        }
        actionMenuRemove.setOnClickListener { showRemoveMenu() }
    }

    // Markers are always drawn, but bounds are filled only when fitAllUsers is true, and then only
    // with the destination and user points, never the origin. When nothing is included, build()
    // throws IllegalStateException, and the catch below leaves the camera unchanged.
    private fun setUpMarkers(fitAllUsers: Boolean = false) {
        // Only the zoom-out button fits all users; the redraw after each route is no zoom out.
        if (fitAllUsers) FirebaseAnalyticsManager.publishEvents(MapsEvents.ZOOM_OUT.value, getAnalyticsBundle())
        val builder = LatLngBounds.Builder()
        originLatLng?.apply {
            addMarker(this, caseDetails?.origincentername, R.drawable.hospital_building)
            optionOrigin = MarkerOptions().position(originLatLng!!).title(caseDetails?.origincentername)
        }
        if (destinationLatLng != null) {
            val centreName = caseDetails?.participants?.get(0)?.centername
            addMarker(destinationLatLng, centreName, R.drawable.pharmacy)
            optionDestination = MarkerOptions().position(destinationLatLng!!).title(centreName)
        }

        // The tracked user gets the siren icon and becomes the default info-window name. The
        // others show an enabled or disabled icon according to their livetracking flag.
        caseDetails!!.locations.forEach { eachLocation ->
            val latLngUser = LatLng(eachLocation.lat!!, eachLocation.lng!!)
            if (eachLocation.userid == userIdToTrack) {
                if (selectedInfoWindowUserName == null) selectedInfoWindowUserName = eachLocation.username
                addMarker(latLngUser, eachLocation.username, R.drawable.siren)
            } else {
                addMarker(
                    latLngUser, eachLocation.username,
                    if (eachLocation.livetracking) R.drawable.ic_map_marker_enabled else R.drawable.ic_map_marker_disabled
                )
            }
            if (fitAllUsers) {
                destinationLatLng?.let { builder.include(it) }
                builder.include(latLngUser)
            }
        }

        try {
            // 100 is the padding in pixels between the bounds and the map edges.
            googleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100))
        } catch (e: Exception) {
            Log.e("move camera error", e.localizedMessage ?: "")
        }
    }

    private fun zoomToFitCurrentUser() {
        FirebaseAnalyticsManager.publishEvents(MapsEvents.ZOOM_IN.value, getAnalyticsBundle())
        // Setting isFirstLoad again makes the next onTaskDone refit the camera to the tracked
        // user's route. The forced first call fetches locations even when nobody has live tracking
        // on. Its route result replaces the pending poll, so no second loop starts.
        isFirstLoad = true
        getSharedLocations(true)
    }

    // Every icon is scaled to a 40 by 40 pixel bitmap, and the cast requires the resource to be a
    // BitmapDrawable. The title doubles as the tag, which the marker click listener stores as
    // selectedInfoWindowUserName.
    private fun addMarker(location: LatLng?, centerName: String?, drawable: Int?) {
        val image = ContextCompat.getDrawable(this, drawable!!) as BitmapDrawable
        val b = image.bitmap
        val smallMarker = Bitmap.createScaledBitmap(b, 40, 40, false)
        location?.apply {
            val marker = googleMap?.addMarker(
                MarkerOptions().position(this).title(centerName).visible(true)
                    .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
            )

            marker!!.tag = centerName
            if (marker.tag != null && marker.tag == selectedInfoWindowUserName)
                marker.showInfoWindow() else marker.hideInfoWindow()
        }
    }

    private fun getLatLngFromCurrentLocation(centerLocation: CenterLocation?): LatLng? {
        var latLng: LatLng? = null
        centerLocation?.apply {
            if (!latitude.isNullOrEmpty() && !longitude.isNullOrEmpty()) {
                val lat = latitude?.toDouble()
                val lng = longitude?.toDouble()
                if (lat != null && lng != null) latLng = LatLng(lat, lng)
            }
        }
        return latLng
    }

    // For origin (12.9, 77.5), destination (13.0, 77.6) and "driving", the query becomes
    // json?origin=12.9,77.5&destination=13.0,77.6&mode=driving, followed by the key parameter. The
    // system property cardionet.directions.url can replace the base address.
    private fun getUrl(origin: LatLng, dest: LatLng, directionMode: String): String {
        // Origin of route
        val str_origin = "origin=" + origin.latitude + "," + origin.longitude
        // Destination of route
        val str_dest = "destination=" + dest.latitude + "," + dest.longitude
        // Mode
        val mode = "mode=$directionMode"
        // Building the parameters to the web service
        val parameters = "$str_origin&$str_dest&$mode"
        // Output format
        val output = "json"
        // Building the url to the web service

        return System.getProperty("cardionet.directions.url", "https://maps.googleapis.com/maps/api/directions/") + "$output?$parameters&key=YOUR_GOOGLE_MAPS_API_KEY"
    }

    // values[0] is the PolylineOptions produced by the FetchURL route task. clear() wipes all
    // markers and lines, so setUpMarkers redraws the markers without refitting before the new
    // route is added.
    override fun onTaskDone(vararg values: Any?) {
        googleMap?.clear()
        setUpMarkers()
        currentPolyline?.remove()
        googleMap?.apply {
            currentPolyline = addPolyline((values[0] as PolylineOptions))
            if (isFirstLoad) {
                isFirstLoad = false
                val location = caseDetails!!.locations.find { it.userid == userIdToTrack }
                if (location != null) {
                    // destinationLatLng may be null; the null check inside the loop keeps it out
                    // of the bounds.
                    val listLatLng = mutableListOf(LatLng(location.lat!!, location.lng!!), destinationLatLng)

                    val builder = LatLngBounds.Builder()
                    listLatLng.forEach {
                        it?.let { latlng -> builder.include(latlng) }
                    }

                    googleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100))
                    // The custom info window adapter is set only on a first load where the tracked
                    // user is present.
                    googleMap?.setInfoWindowAdapter(CustomInfoWindow(this@MapActivity, caseDetails))
                }
            }
        }
        // Polling loop: every route result replaces the pending poll with the next location fetch 5
        // seconds later, so one loop runs however many fetches were made. onStop clears
        // isActivityActive, which ends the cycle, and onRestart starts it again.
        pollHandler.removeCallbacks(poll)
        pollHandler.postDelayed(poll, 5000)
    }

    // A route is requested only when the tracked user has a location and setUpMarkers has set
    // optionDestination. Otherwise onTaskDone never runs, no next poll is queued, and polling
    // stops until another fetch is made.
    private fun fetchDirectionPath() {
        if (!isActivityActive) return
        if (caseDetails?.locations?.isNullOrEmpty() == false && googleMap != null) {
            val me = caseDetails?.locations?.find { it.userid == userIdToTrack }
            if (me != null && optionDestination != null) {
                val userSource = LatLng(me.lat!!, me.lng!!)
                // optionDestination is assigned only inside setUpMarkers, which runs before the
                // first forced fetch.
                val url: String = getUrl(userSource, optionDestination!!.getPosition(), "driving")
                FetchURL(this).execute(url, "driving")
            }
        }
    }

    // Receives the distance and duration strings from the route task, hides the ETA loader and
    // shows both values.
    override fun onLocationDetailsFound(distance: String, duration: String) {
        //set Estimated time of arrival
        etaLoader.visibility = View.GONE
        etaLL.visibility = View.VISIBLE
        distanceLL.visibility = View.VISIBLE
        mDurationTv.text = duration
        mDistanceTv.text = distance
    }

    private fun showRemoveMenu() {
        val popup = PopupMenu(this, actionMenuRemove)
        popup.inflate(R.menu.menu_remove)
        // Every item click returns true, so each click counts as handled; only action_remove shows
        // the loader and posts the removal.
        popup.setOnMenuItemClickListener { item: MenuItem ->
            if (item.itemId == R.id.action_remove) {
                FirebaseAnalyticsManager.publishEvents(
                    MapsEvents.STOP_SHARING_LIVE_LOCATION.value,
                    getAnalyticsBundle()
                )
                progressDialog!!.show()
                removeSharedLocation()
            }
            true
        }
        popup.show()
    }

    // Requests cases/{caseid}/location when at least one location has livetracking on or the call
    // is forced. With three users all sharing off and no force, no request is made. An empty
    // location list is never fetched, so no route or poll follows.
    private fun getSharedLocations(isFirstCall: Boolean = false) {
        if (caseDetails?.locations != null && caseDetails?.locations?.isNotEmpty() == true) {
            var isEnabled = false

            caseDetails?.locations?.forEach {
                if (it.livetracking) isEnabled = true
            }

            if (isEnabled || isFirstCall) {
                NetworkClient.getMethod(
                    this, this,
                    "cases/${caseDetails?.caseid}/location",
                    NetworkClient.GET_LOCATION_API_ID, userBean, Locations::class.java
                )
            }
        }
    }

    // POST with no body; on success the tracking preference for the case is removed, RESULT_OK is
    // set for the caller, and the remove menu is hidden.
    private fun removeSharedLocation() {
        NetworkClient.postMethod(
            this, this, null,
            "cases/${caseDetails?.caseid}/location/remove",
            NetworkClient.POST_LOCATION_API_ID,
            userBean, Response::class.java
        )
    }

    override fun onStop() {
        isActivityActive = false
        super.onStop()
    }

    // A poll that came due while the activity was stopped did nothing, so the loop is started
    // again here without forcing.
    override fun onRestart() {
        super.onRestart()
        isActivityActive = true
        getSharedLocations()
    }

    override fun <T> successResponse(responseObject: T, apiId: Int, statusCode: Int) {
        // Any response dismisses the loader shown in getIntentDetails or by the remove menu.
        if (progressDialog!!.isShowing) progressDialog?.dismiss()
        when (apiId) {
            NetworkClient.POST_LOCATION_API_ID -> {
                AppPreference.removeTracking(caseDetails?.caseid!!)
                setResult(Activity.RESULT_OK)
                actionMenuRemove.visibility = View.GONE
            }
            NetworkClient.GET_LOCATION_API_ID -> {
                val locations = responseObject as Locations
                // An empty list keeps the previous locations, but a route is still requested from
                // them.
                if (locations.locations.size > 0) {
                    caseDetails!!.locations = locations.locations
                    val locationIterator = caseDetails!!.locations.iterator()
                    while (locationIterator.hasNext()) {
                        val location = locationIterator.next()
                        // The last location with the current user's id sets the menu's visibility,
                        // as in getIntentDetails.
                        if (location.userid == userBean!!.userid) actionMenuRemove.visibility =
                                if (location.livetracking) View.VISIBLE else View.GONE
                    }
                }
                fetchDirectionPath()
            }
        }
    }

    // A failed location fetch still requests a route from the last known locations, so the polling
    // loop keeps going. A failed removal only shows the error toast.
    override fun failureResponse(jsonResponse: String, apiId: Int, statusCode: Int) {
        if (progressDialog!!.isShowing) progressDialog?.dismiss()
        if (apiId == NetworkClient.GET_LOCATION_API_ID) fetchDirectionPath()
        Utils.showErrorToast(this, jsonResponse)
    }

    // Without fine location permission, the permission request is made and noLocationPermission
    // stays visible. With permission but GPS off, it also stays visible.
    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            noLocationPermission?.visibility = View.GONE
            if (checkGPSEnabled()) googleMap?.isMyLocationEnabled = true
            else noLocationPermission?.visibility = View.VISIBLE
        } else {
            requestLocationPermission()
            noLocationPermission?.visibility = View.VISIBLE
        }

        originLatLng = getLatLngFromCurrentLocation(caseDetails?.centerLocation)
        // The destination always comes from the first participant, the same one setUpMarkers reads
        // for its title.
        destinationLatLng = getLatLngFromCurrentLocation(caseDetails?.participants?.firstOrNull()?.centerLocation)

        if (destinationLatLng != null) {
            // The first marker draw and the forced location fetch run on the main looper 5 ms
            // later, not inside this callback.
            Handler(Looper.getMainLooper()).postDelayed({ setUpMarkers(); getSharedLocations(true) }, 5)
            clickToZoomOut.isEnabled = true
            clickToFitUserRoute.isEnabled = true
        } else {
            // With no destination, both camera buttons are disabled and no fetch is made, so no
            // polling starts.
            clickToZoomOut.isEnabled = false
            clickToFitUserRoute.isEnabled = false
            Utils.showErrorToast(this, getString(R.string.error_no_center_location_found_for_this_case))
            if (progressDialog!!.isShowing) progressDialog?.dismiss()
        }

        // Returning true consumes the click, so the map's default handling of a marker click does
        // not run. The stored tag lets the next redraw reopen the same window.
        googleMap?.setOnMarkerClickListener { marker: Marker ->
            selectedInfoWindowUserName = marker.tag as String?
            marker.showInfoWindow()
            true
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        // Permission is checked on the first result only, since only ACCESS_FINE_LOCATION is
        // requested.
        if (requestCode == requestLocationPermission && grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            // When location permission is granted, now check if GPS/Location is ON
            if (checkGPSEnabled()) {
                googleMap?.isMyLocationEnabled = true
                noLocationPermission?.visibility = View.GONE
            } else requestGPSEnable() // Request GPS be turned ON.
        } else if (permissions.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Empty arrays mean the request was interrupted, which is taken as a cancellation.
            val showRationale = shouldShowRequestPermissionRationale(permissions[0])
            // No rationale after a denial means the user chose not to be asked again, so the
            // pop-up sends them to the app settings instead of asking again.
            showLocationPermissionRequiredPopUp(!showRationale)
        }
    }

    // With permissionDenied, the message adds the go-to-settings text and the positive button
    // opens this package's details screen. Otherwise the button asks for permission again.
    private fun showLocationPermissionRequiredPopUp(permissionDenied: Boolean = false) {
        AlertDialog.Builder(this@MapActivity)
                .setTitle(getString(R.string.text_permission_required))
                .setMessage(getString(R.string.text_educate_about_location_permission) + if (permissionDenied) getString(R.string.text_go_to_settings) else "")
                .setPositiveButton(if (permissionDenied) getText(R.string.action_settings) else getText(R.string.action_ok)) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                    if (permissionDenied) {
                        val intent = Intent()
                        with(intent) {
                            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            data = Uri.fromParts("package", "com.norvatra.cardionet", null)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        startActivity(intent)
                    } else requestLocationPermission()
                }
                .setNegativeButton(getString(R.string.text_no_thanks)) { dialog, _ ->
                    dialog.dismiss()
                    noLocationPermission?.visibility = View.VISIBLE
                }
                .show().setCancelable(true)
    }

    private fun requestLocationPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestLocationPermission
        )
    }

    // The dialog cannot be cancelled by tapping outside it: OK opens the system location settings
    // and the negative button cancels it.
    private fun requestGPSEnable() {
        val builder = AlertDialog.Builder(this)
        val dialog =
            builder.setMessage("Your GPS seems to be disabled\nFor a better experience, turn on device location, which uses Google's location service.")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.action_ok)) { dialog: DialogInterface?, which: Int ->
                    this.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
                .setNegativeButton(getString(R.string.text_no_thanks)) { dialog: DialogInterface, which: Int -> dialog.cancel() }
                .create()
        dialog.show()
    }

    // Only the GPS provider is checked, so a device with only network location enabled counts as
    // disabled.
    private fun checkGPSEnabled(): Boolean {
        return locationManager != null && locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
    }

    // center_id is null when the case or its centerid is missing.
    private fun getAnalyticsBundle(): Bundle {
        return Bundle().apply {
            putString("center_id", caseDetails?.centerid)
        }
    }
}
