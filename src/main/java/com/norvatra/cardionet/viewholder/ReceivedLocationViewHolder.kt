/*
 * Binds a received location row. The sender and time text are set at once, while the marker and
 * camera are placed later, when getMapAsync hands back the GoogleMap.
 */
package com.norvatra.cardionet.viewholder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.Activity
import com.norvatra.cardionet.utils.Utils

/**
 * Binds one "received location" chat row: sender, a map centred on the shared point and the
 * timestamp.
 */
class ReceivedLocationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(position: Int, activity: Activity) {
        val mapView = itemView.findViewById<MapView>(R.id.receivedMapView)
        // MapView needs onCreate before getMapAsync; passing null restores no saved map state.
        mapView.onCreate(null)
        mapView.getMapAsync { googleMap ->
            val lat = activity.location?.lat ?: return@getMapAsync
            val lng = activity.location?.lng ?: return@getMapAsync
            val latLng = LatLng(lat, lng)
            // Clearing first removes any marker the map already holds, so a recycled row never
            // shows an earlier row's point beside this one.
            googleMap.clear()
            // Centres the camera on the shared point at zoom level 13, then pins it with a single
            // marker.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13f))
            googleMap.addMarker(MarkerOptions().position(latLng))
        }
        itemView.findViewById<TextView>(R.id.locationOwnerTV).text = activity.username
        itemView.findViewById<TextView>(R.id.receivedLocationTimeStampTV).text = Utils.getTimeToShow(activity.timestamp)
    }
}
