/*
 * Shows a map for one case: it places markers for the case's own centre, the first participant's
 * centre and each shared user location, then draws a driving route between them. The case comes in
 * as JSON from the launching intent and is parsed once into caseDetails, which all later steps
 * read. Control runs in a loop: the location GET replies to successResponse, which calls
 * fetchDirectionPath, which starts a Baidu driving search. The search result is drawn by
 * drawDrivingRouteOverlay, which schedules the next GET five seconds later. A popup action posts a
 * removal of the user's own shared location and hides itself once that succeeds.
 */
package com.norvatra.cardionet

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.baidu.location.BDLocation
import com.baidu.location.BDLocationListener
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.route.BikingRouteResult
import com.baidu.mapapi.search.route.DrivingRoutePlanOption
import com.baidu.mapapi.search.route.DrivingRouteResult
import com.baidu.mapapi.search.route.IndoorRouteResult
import com.baidu.mapapi.search.route.MassTransitRouteResult
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener
import com.baidu.mapapi.search.route.PlanNode
import com.baidu.mapapi.search.route.RoutePlanSearch
import com.baidu.mapapi.search.route.TransitRouteResult
import com.baidu.mapapi.search.route.WalkingRouteResult
import com.google.gson.Gson
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.bean.CenterLocation
import com.norvatra.cardionet.bean.Locations
import com.norvatra.cardionet.bean.Response
import com.norvatra.cardionet.location.CoordinateTransformUtils
import com.norvatra.cardionet.location.Point
import com.norvatra.cardionet.network.CallBack
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.DrivingRouteOverlay
import com.norvatra.cardionet.utils.Utils

class BaiduMapActivity : AppCompatActivity(), CallBack {

    /**
     * Created in onCreate before onMapReady, because the first location reply can trigger a
     * driving search; released in onDestroy.
     */
    var mSearch: RoutePlanSearch? = null
    /**
     * Centre of the first participant; fetchDirectionPath uses it as the route end and does
     * nothing while it is null.
     */
    private var destinationLatLng: BDLocation? = null
    /**
     * The case's own centre; it is the default route start, replaced by the tracked user's shared
     * location when one exists.
     */
    private var originLatLng: BDLocation? = null

    /**
     * Request code passed to requestPermissions for fine location.
     */
    private val requestLocationPermission = 99

    //Location Info
    var locData: MyLocationData? = null
    /**
     * Latest fix from MyLocationListenner; these stay at their zero defaults until a fix arrives.
     */
    var mCurrentLat = 0.0
    var mCurrentLon = 0.0
    var mCurrentAccracy = 0f
    /**
     * Nothing in this class changes this value, so the direction sent with each location fix is
     * always 0.
     */
    var mCurrentDirection = 0

    private var caseDetails: Case? = null
    private fun getLatLngFromCurrentLocation(centerLocation: CenterLocation?): BDLocation? {
        var centerLoc: BDLocation? = null
        if (centerLocation != null && !centerLocation.latitude.isNullOrEmpty()
            && !centerLocation.longitude.isNullOrEmpty()
        ) {
            val lat = centerLocation.latitude?.toDouble()
            val lng = centerLocation.longitude?.toDouble()

            if (lat!= null && lng!= null) {
                centerLoc = BDLocation().apply {
                    longitude = lng
                    latitude = lat
                }
            }
        }

        return centerLoc
    }

    private val userBean = AppPreference.getUserProfile()
    private var progressDialog: Dialog? = null
    private var isFirstLoad = true

    /**
     * Runs before getIntentDetails because that method may show progressDialog. The remove action
     * starts hidden until the case data shows that this user is live-tracking.
     */
    private fun initializeItems() {
        findViewById<TextView>(R.id.actionMenuRemove).visibility = View.GONE
        progressDialog = Utils.getProgressLoader(this, getString(R.string.loading), getString(R.string.pleaseWait))
    }

    /**
     * The case extra must be present, since the lines below use caseDetails!!. The user id
     * defaults to -1 when the intent has none, so the siren marker and route override then match
     * no location whose userid differs from -1.
     */
    private fun getIntentDetails() {
        caseDetails = Gson().fromJson(intent.getStringExtra(Utils.KEY_CASE), Case::class.java)
        userIdToTrack = intent.getIntExtra(Utils.KEY_USER_ID, -1)
        caseDetails?.caseid?.let {
            progressDialog?.show()
        }

        // forEach does not stop at a match, so if several locations share the user's id, the last
        // one's livetracking flag decides.
        var showDelete = false
        caseDetails!!.locations.forEach {
            if (it.userid == userBean!!.userid) {
                showDelete = it.livetracking
            }
        }
        if (showDelete) {
            findViewById<TextView>(R.id.actionMenuRemove).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.actionMenuRemove).visibility = View.GONE
        }

        findViewById<TextView>(R.id.infoTV).text = caseDetails!!.patientname
        // Only the first character of the gender string is mapped; null or empty shows "-", so age
        // 45 with no gender reads "45/-".
        val gender = if (caseDetails?.gender.isNullOrEmpty()) "-" else Utils.getGenderFromString(
            this,
            caseDetails?.gender!![0].toString()
        )
        findViewById<TextView>(R.id.ageGenderTV).text =
            "${caseDetails!!.age}/$gender"
    }

    /**
     * The order matters: views and the dialog come first, then case parsing, then listeners. The
     * search must exist before onMapReady can request locations and draw routes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_baidu_map)

        initializeItems()
        getIntentDetails()
        setClickEventListener()

        mSearch = RoutePlanSearch.newInstance()
        mSearch?.setOnGetRoutePlanResultListener(listener)

        onMapReady()

        val dirRG = findViewById<RadioGroup>(R.id.rg)
        // Buttons rb1 to rb6 choose conversions 1 to 6 in convertCoordinate. Each polled reply
        // redraws with index 0, so a chosen conversion lasts only until the next poll.
        dirRG.setOnCheckedChangeListener { _, i ->
            when (i) {
                R.id.rb1 -> fetchDirectionPath(1)
                R.id.rb2 -> fetchDirectionPath(2)
                R.id.rb3 -> fetchDirectionPath(3)
                R.id.rb4 -> fetchDirectionPath(4)
                R.id.rb5 -> fetchDirectionPath(5)
                R.id.rb6 -> fetchDirectionPath(6)
            }
        }
    }

    private fun setClickEventListener() {

        findViewById<ImageButton>(R.id.back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.actionMenuRemove).setOnClickListener {
            showRemoveMenu()
        }
    }

    /**
     * The progress dialog is shown before the POST and dismissed by either response callback.
     */
    private fun showRemoveMenu() {
        val popupMenu = PopupMenu(this, findViewById<TextView>(R.id.actionMenuRemove))
        popupMenu.inflate(R.menu.menu_remove)
        popupMenu.setOnMenuItemClickListener {
            if (it.itemId == R.id.action_remove) {
                progressDialog!!.show()
                removeSharedLocation()
            }
            true
        }
        popupMenu.show()
    }

    /**
     * Posts to the case's location/remove path with NetworkClient.POST_LOCATION_API_ID, so the
     * reply is routed to the POST branch of successResponse.
     */
    private fun removeSharedLocation() {
        NetworkClient.postMethod(
            this,
            this,
            null,
            "cases/${caseDetails?.caseid}/location/remove",
            NetworkClient.POST_LOCATION_API_ID, userBean, Response::class.java
        )
    }

    /**
     * Both APIs share this callback, and apiID picks the branch.
     */
    override fun <T : Any?> successResponse(responseObject: T, apiID: Int, statusCode: Int) {
        if (progressDialog!!.isShowing) progressDialog?.dismiss()
        if (apiID == NetworkClient.GET_LOCATION_API_ID) {
            val data = responseObject as Locations

            // An empty list keeps the previous locations rather than clearing them. A route is
            // still requested either way.
            if (data.locations.isNotEmpty()) {
                caseDetails!!.locations = data.locations
                caseDetails!!.locations.forEach { location ->
                    if (location.userid == userBean!!.userid) {
                        findViewById<TextView>(R.id.actionMenuRemove).visibility =
                            if (location.livetracking) View.VISIBLE else View.GONE
                    }
                }
            }
            fetchDirectionPath(0)
        } else if (apiID == NetworkClient.POST_LOCATION_API_ID) {
            // On a successful removal the result is marked RESULT_OK for the caller, and the
            // tracking entry for this case is dropped from AppPreference.
            AppPreference.removeTracking(caseDetails?.caseid!!)
            setResult(Activity.RESULT_OK)
            findViewById<TextView>(R.id.actionMenuRemove).visibility = View.GONE
        }
    }

    /**
     * A failed GET still requests a route from the last known data, so the route shows even
     * without a refresh. This happens before the error toast.
     */
    override fun failureResponse(jsonResponse: String, apiID: Int, statusCode: Int) {
        if (progressDialog!!.isShowing) progressDialog?.dismiss()
        if (apiID == NetworkClient.GET_LOCATION_API_ID) {
            fetchDirectionPath(0)
        }
        Utils.showErrorToast(this, jsonResponse)
    }

    /**
     * Only driving searches are started here, so only the driving callback does any work.
     */
    val listener: OnGetRoutePlanResultListener = object : OnGetRoutePlanResultListener {
        override fun onGetWalkingRouteResult(result: WalkingRouteResult?) {
        }

        override fun onGetTransitRouteResult(result: TransitRouteResult?) {
        }

        override fun onGetMassTransitRouteResult(result: MassTransitRouteResult?) {
        }

        override fun onGetDrivingRouteResult(result: DrivingRouteResult?) {
            drawDrivingRouteOverlay(result)
        }

        override fun onGetIndoorRouteResult(result: IndoorRouteResult?) {
        }

        override fun onGetBikingRouteResult(result: BikingRouteResult?) {
        }
    }


    /**
     * Origin and destination are converted with the same index, so both ends use the same
     * coordinate system. The result comes back asynchronously to listener.onGetDrivingRouteResult.
     */
    private fun fetchDirectionPath(indexChecked: Int) {
        val origin = originLatLng
        val destination = destinationLatLng

        if (origin != null && destination != null) {
            val originPoint = convertCoordinate(
                indexChecked,
                origin.latitude,
                origin.longitude
            )
            var originLatLng = LatLng(originPoint.lat, originPoint.lng)
            // The user being tracked, when present in the shared locations, becomes the route
            // start in place of the case centre.
            val userToTrackLoc = caseDetails!!.locations.firstOrNull { userIdToTrack == it.userid }
            userToTrackLoc?.let {
                val outputLatLng = convertCoordinate(
                    indexChecked,
                    userToTrackLoc.lat!!,
                    userToTrackLoc.lng!!
                )
                originLatLng = LatLng(outputLatLng.lat, outputLatLng.lng)
            }

            val destinationPoint = convertCoordinate(
                indexChecked,
                destination.latitude,
                destination.longitude,
            )
            val destLatLng = LatLng(destinationPoint.lat, destinationPoint.lng)

            val stNode = PlanNode.withLocation(originLatLng)
            val enNode = PlanNode.withLocation(destLatLng)

            mSearch!!.drivingSearch(
                DrivingRoutePlanOption()
                    .from(stNode)
                    .to(enNode)
            )
        }
    }

    /**
     * Index 0 and any unknown index return the input unchanged; for example, index 3 reads the
     * input as BD-09 and returns GCJ-02. Point takes longitude first, which is why every call
     * passes longitude before latitude.
     */
    private fun convertCoordinate(indexChecked: Int, latitude: Double, longitude: Double): Point {
        return when (indexChecked) {
            0 -> Point(longitude, latitude)
            1 -> CoordinateTransformUtils.gcj02ToBd09(longitude, latitude)
            2 -> CoordinateTransformUtils.gcj02ToWgs84Exactly(longitude, latitude)
            3 -> CoordinateTransformUtils.bd09ToGcj02(longitude, latitude)
            4 -> CoordinateTransformUtils.bd09ToWgs84(longitude, latitude)
            5 -> CoordinateTransformUtils.wgs84ToGcj02(longitude, latitude)
            6 -> CoordinateTransformUtils.wgs84ToBd09(longitude, latitude)
            else -> Point(longitude, latitude)
        }
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mBaiduMapView).onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mBaiduMapView).onResume()
    }

    /**
     * Removing handler callbacks stops the pending poll, so getSharedLocations is not called after
     * the map is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mSearch?.destroy()
        findViewById<MapView>(R.id.mBaiduMapView)?.onDestroy()
        handler?.removeCallbacksAndMessages(null)
    }

    /**
     * The permission request does not block: markers and the first location request go ahead
     * whether or not permission is granted. MyLocationListenner calls this again on its first fix,
     * which adds the markers a second time.
     */
    private fun onMapReady() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this@BaiduMapActivity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                requestLocationPermission
            )
        }

        // Origin is the case's own centre and destination is the first participant's centre;
        // with no participants there is no destination.
        originLatLng = getLatLngFromCurrentLocation(caseDetails?.centerLocation)
        destinationLatLng =
            getLatLngFromCurrentLocation(caseDetails?.participants?.firstOrNull()?.centerLocation)
        setUpMarkers()
        getSharedLocations(true)
    }

    /**
     * The first call fetches whenever the case has any shared locations. Later polls fetch only
     * while at least one location is live-tracking, so when tracking stops, or the list is empty,
     * no reply arrives and the polling loop ends.
     */
    private fun getSharedLocations(isFirstCall: Boolean = false) {
        caseDetails?.locations?.let {
            if (it.isNotEmpty() && (isFirstCall || it.any { it.livetracking })) {
                NetworkClient.getMethod(
                    this,
                    this,
                    "cases/${caseDetails?.caseid}/location",
                    NetworkClient.GET_LOCATION_API_ID, userBean, Locations::class.java
                )
            }
        }
    }

    /**
     * Each marker animates the camera to itself at zoom 10, so the view ends on the last marker
     * added, which is the destination when one exists.
     */
    private fun setUpMarkers() {
        originLatLng?.let {
            val startLatLng = LatLng(it.latitude, it.longitude)
            val d = ContextCompat.getDrawable(
                this@BaiduMapActivity,
                R.drawable.hospital_building
            ) as BitmapDrawable
            val bitmap = d.bitmap
            // Icons are scaled to 40 by 40 pixels, as in addMarker.
            val newWidth = 40
            val newHeight = 40
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false)
            val markerOptions = (MarkerOptions().position(startLatLng)
                .icon(BitmapDescriptorFactory.fromBitmap(scaledBitmap)).zIndex(0)
                .period(20)
                .title(caseDetails?.origincentername))
            findViewById<MapView>(R.id.mBaiduMapView).map.addOverlay(markerOptions)
            val builder = MapStatus.Builder()
            builder.target(startLatLng).zoom(10f);
            findViewById<MapView>(R.id.mBaiduMapView).map.animateMapStatus(
                MapStatusUpdateFactory.newMapStatus(
                    builder.build()
                )
            )
        }


        // Every shared location must have non-null lat and lng here. The tracked user gets the
        // siren icon; others show enabled or disabled by their livetracking flag.
        caseDetails!!.locations.forEach {
            val onlyDestLatLng = BDLocation().apply {
                latitude = it.lat!!
                longitude = it.lng!!
            }

            if (it.userid == userIdToTrack) {
                addMarker(onlyDestLatLng, it.username, R.drawable.siren)
            } else {
                addMarker(
                    onlyDestLatLng,
                    it.username,
                    if (it.livetracking) R.drawable.ic_map_marker_enabled else R.drawable.ic_map_marker_disabled
                )
            }
        }

        destinationLatLng?.let {
            val endLatLng = LatLng(it.latitude, it.longitude)
            val pharma = ContextCompat.getDrawable(
                this@BaiduMapActivity,
                R.drawable.pharmacy
            ) as BitmapDrawable
            val bitmapPharma = pharma.bitmap
            val newWidth = 40
            val newHeight = 40
            val pharmaScaleBitmap =
                Bitmap.createScaledBitmap(bitmapPharma, newWidth, newHeight, false)
            val pharmaMarker = (MarkerOptions().position(endLatLng)
                .icon(BitmapDescriptorFactory.fromBitmap(pharmaScaleBitmap)).zIndex(0)
                .period(20)
                .title(caseDetails?.participants?.get(0)?.centername))
            findViewById<MapView>(R.id.mBaiduMapView).map.addOverlay(pharmaMarker)
            val pharmaBuilder = MapStatus.Builder()
            pharmaBuilder.target(endLatLng).zoom(10f);
            findViewById<MapView>(R.id.mBaiduMapView).map.animateMapStatus(
                MapStatusUpdateFactory.newMapStatus(
                    pharmaBuilder.build()
                )
            )
        }
    }

    /**
     * The drawable must be a BitmapDrawable, or the cast throws. Decoding happens before the null
     * check, but a null location adds no marker and leaves the camera unmoved.
     */
    private fun addMarker(location: BDLocation?, title: String?, icon: Int) {
        val patientBitmap = (ContextCompat.getDrawable(
            this@BaiduMapActivity,
            icon
        ) as BitmapDrawable).bitmap
        val patientScaleBitmap = Bitmap.createScaledBitmap(patientBitmap, 40, 40, false)
        if (location != null) {
            val patientLatLng = LatLng(location.latitude, location.longitude)
            val patientMarker = (MarkerOptions().position(patientLatLng)
                .icon(BitmapDescriptorFactory.fromBitmap(patientScaleBitmap)).zIndex(0)
                .period(20)
                .title(title))
            findViewById<MapView>(R.id.mBaiduMapView).map.addOverlay(patientMarker)
            val builder = MapStatus.Builder()
            builder.target(patientLatLng).zoom(10f);
            findViewById<MapView>(R.id.mBaiduMapView).map.animateMapStatus(
                MapStatusUpdateFactory.newMapStatus(
                    builder.build()
                )
            )
        }
    }

    /**
     * Only the first route line is drawn and measured. The next poll is scheduled even when the
     * result is null or has no lines, so a failed search does not stop the loop. Any exception is
     * caught and printed so that a drawing error does not crash the activity.
     */
    private fun drawDrivingRouteOverlay(result: DrivingRouteResult?) {
        try {
            if (result != null) {
                val lines = result.routeLines
                if (lines != null && lines.isNotEmpty()) {
                    // Clearing the data before setting the first route line resets the overlay,
                    // and addToMap replaces the route it drew before.
                    routeOverlay.setData(null)
                    routeOverlay.setData(lines[0])
                    routeOverlay.addToMap()
                    routeOverlay.setFocus(true)
                    addExtraData(lines[0].duration, lines[0].distance)
                }
            }

            // Poll the shared locations again after a short delay; the pending poll is replaced,
            // so one chain runs and onDestroy clears it.
            handler?.removeCallbacksAndMessages(null)
            handler = Handler()
            handler?.postDelayed({
                // The delayed poll runs only while isActivityActive is true.
                if (isActivityActive) {
                    getSharedLocations()
                }
            }, 5000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Duration is treated as seconds and distance as metres. For example, 754 and 12345 display as
     * "12.566667 mins" and "12.345 kms", because plain Float division is not rounded.
     */
    private fun addExtraData(duration: Int, congestionDistance: Int) {
        findViewById<ProgressBar>(R.id.etaLoader)
            .visibility = View.GONE

        findViewById<LinearLayout>(R.id.etaLL)
            .visibility = View.VISIBLE

        findViewById<LinearLayout>(R.id.distanceLL)
            .visibility = View.VISIBLE

        findViewById<TextView>(R.id.mDurationTv).text = "${duration.toFloat() / 60} mins"
        findViewById<TextView>(R.id.mDistanceTv).text =
            "${congestionDistance.toFloat() / 1000} kms"

    }

    /**
     * Lets only the first fix recentre the camera and rerun onMapReady.
     */
    var isFirstLoc = true

    private var userIdToTrack: Int? = null
    private var handler: Handler? = null
    /**
     * Created on the first drawn route and reused afterwards, so each new route replaces the one
     * drawn before on the same map.
     */
    private val routeOverlay by lazy { DrivingRouteOverlay(findViewById<MapView>(R.id.mBaiduMapView).map) }
    private var isActivityActive = true

    var locationListener = MyLocationListenner()

    /**
     * Each fix updates the stored coordinates and the map's own-location dot. The first fix also
     * centres the camera at zoom 10 and reruns onMapReady.
     */
    inner class MyLocationListenner : BDLocationListener {
        override fun onReceiveLocation(location: BDLocation) {
            // Returns without changes if the map view cannot be found.
            val view = findViewById<MapView>(R.id.mBaiduMapView) ?: return

            mCurrentLat = location.getLatitude()
            mCurrentLon = location.getLongitude()
            mCurrentAccracy = location.getRadius()
            locData =
                MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    .direction(mCurrentDirection.toFloat())
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude())
                    .build()
            view.map.setMyLocationData(locData)
            if (isFirstLoc) {
                isFirstLoc = false
                val ll =
                    LatLng(location.getLatitude(), location.getLongitude())
                val builder =
                    MapStatus.Builder()
                builder.target(ll).zoom(10.0f)

                view.map.animateMapStatus(
                    MapStatusUpdateFactory.newMapStatus(builder.build())
                )
                onMapReady()
            }
        }
    }
}
