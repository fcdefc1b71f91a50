/*
 * Binds a location shared by another user into a list row. It shows the sender's username, an
 * embedded Baidu MapView with a marker at the shared spot, and the message time. The location is
 * read twice: the raw lat/lng places the in-row map, and a WGS-84 conversion is kept for the tap
 * handler, which opens an external map app. Each bind replaces any MapView left from the row's
 * previous use.
 */
package com.norvatra.cardionet.viewholder

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.OverlayOptions
import com.baidu.mapapi.model.LatLng
import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.Activity
import com.norvatra.cardionet.location.CoordinateTransformUtils
import com.norvatra.cardionet.utils.Utils

public class ReceivedLocationBaiduViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    /**
     * This method throws NullPointerException through the !! operators if the activity has no
     * location or a null coordinate. That happens only after the username is set and the old map
     * is destroyed.
     */
    public fun bind(position: Int, activity: Activity, context: Context) {
        // A recycled holder may still hold the MapView from its last bind; destroying and clearing
        // it stops maps from piling up in the container.
        if (itemView.findViewById<FrameLayout>(R.id.mapContainer).childCount > 0) {
            (itemView.findViewById<FrameLayout>(R.id.mapContainer).getChildAt(0) as MapView).onDestroy()
            itemView.findViewById<FrameLayout>(R.id.mapContainer).removeAllViews()
        }
        itemView.findViewById<TextView>(R.id.locationOwnerTV).text = activity.username
        // WGS-84 point used for the external map intent
        val point = CoordinateTransformUtils.gcj02ToWgs84Exactly(
            activity.location?.lng!!,
            activity.location?.lat!!
        )
        // The in-row map uses the unconverted coordinates in (latitude, longitude) order, while
        // the transform above is called with longitude first.
        val latLng = LatLng(
            activity.location?.lat!!,
            activity.location?.lng!!
        )
        // A failure anywhere in the map setup is printed and ignored. The timestamp and tap
        // handler are still bound, though a MapView that was already added may stay in the
        // container.
        try {
            val mMapView = MapView(context)
            itemView.findViewById<FrameLayout>(R.id.mapContainer).addView(mMapView)
            val bitmap = BitmapDescriptorFactory
                .fromResource(R.drawable.ic_map_marker_enabled)
            val markerOptions: OverlayOptions =
                MarkerOptions().position(latLng).icon(bitmap).zIndex(0)
                    .period(20)
            mMapView.map.addOverlay(markerOptions)
            mMapView.showZoomControls(false)
            val builder = MapStatus.Builder()
            builder.target(latLng).zoom(18.0f)
            // The camera is animated to the marker at zoom level 18.
            mMapView.map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        itemView.findViewById<TextView>(R.id.receivedLocationTimeStampTV)
            .text = Utils.getTimeToShow(
                activity.timestamp
            )

        itemView.findViewById<View>(R.id.mOverlayView)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    try {
                        val uri =
                            Uri.parse("geo:" + point.lat + "," + point.lng)
                        val mapIntent = Intent(Intent.ACTION_VIEW, uri)
                        // If no app can take the geo intent, or startActivity fails for any other
                        // reason, the empty catch leaves the tap with no effect.
                        context.startActivity(mapIntent)
                    } catch (e: Exception) {

                    }
                }
            })
    }
}
