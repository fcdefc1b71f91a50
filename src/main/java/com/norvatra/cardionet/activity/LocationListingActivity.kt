/*
 * Shows a growing on-screen list of coordinates reported by a location tracker. onCreate sets up
 * the RecyclerView with an empty adapter. Tracking starts in onResume, and again whenever a
 * broadcast with the Utils.KEY_LOCATION_TRACKING action arrives while the activity is started.
 * Each reported location becomes a Location bean that is appended to the adapter, and permission
 * results go to the location manager first.
 */
package com.norvatra.cardionet.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.lorverel.module.locationmanager.LocationManager
import com.lorverel.module.locationmanager.impl.LocationManagerImpl
import com.lorverel.module.locationmanager.models.LocationTrackerConfig
import com.norvatra.cardionet.R
import com.norvatra.cardionet.adapter.LocationListAdapter
import com.norvatra.cardionet.bean.Location
import com.norvatra.cardionet.utils.Utils

import kotlinx.android.synthetic.main.activity_location_listing.*

class LocationListingActivity : AppCompatActivity() {
    // Created with the activity, so one manager serves every startTrackingLocation call and the
    // permission forwarding below.
    private val locationManager: LocationManager = LocationManagerImpl()

    // Nullable because it is only built in onCreate; the safe call in sendLiveLocationToServer
    // skips the update while it is unset.
    private var locationListAdapter: LocationListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_listing)

        locationsRv.layoutManager = LinearLayoutManager(this)
        locationListAdapter = LocationListAdapter(arrayListOf())
        locationsRv.adapter = locationListAdapter
    }

    override fun onStart() {
        super.onStart()
        val intentFilters = IntentFilter()
        intentFilters.addAction(Utils.KEY_LOCATION_TRACKING)
        // Registered in onStart and unregistered in onStop, so it is registered once, while started.
        registerReceiver(onLocationTrackingUpdated, intentFilters)
    }

    // As a property initializer, this runs when the activity is constructed, so the receiver
    // exists before onStart registers it. Any matching broadcast restarts tracking, and the
    // intent's extras are ignored.
    private val onLocationTrackingUpdated: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            startTrackingLocation()
        }
    }

    private fun startTrackingLocation() {
        // Passes a default LocationTrackerConfig; the lambda runs for each reported location and
        // reads only its latitude and longitude.
        locationManager.startLocationTracker(this, LocationTrackerConfig()) {
            sendLiveLocationToServer(it.latitude, it.longitude)
        }
    }

    /**
     * Adds the received live location to the list
     * */
    private fun sendLiveLocationToServer(latitude: Double, longitude: Double) {
        val location =  Location().apply {
            lat = latitude
            lng = longitude
        }

        locationListAdapter?.updateList(location)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // With the Elvis operator, the superclass handler runs only when the manager returns null;
        // any non-null result skips it.
        locationManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
            ?: super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStop() {
        super.onStop()
        // Pairs with registerReceiver in onStart; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(onLocationTrackingUpdated)
    }

    override fun onResume() {
        super.onResume()

        // Tracking restarts on every resume; the fresh callback replaces the previous one.
        startTrackingLocation()

    }

}
