/*
 * Binds one location message into a list row. It rebuilds a Baidu MapView inside mapContainer,
 * marks and zooms onto the activity's location, then fills in the timestamp and a delivery-status
 * icon. The one location yields two coordinates: an unconverted LatLng for the in-row map, and a
 * WGS-84 point that the click listener keeps for an external geo intent. bind must run on every
 * reuse, because it tears down the previous MapView before it adds a new one.
 */
package com.norvatra.cardionet.viewholder

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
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

public class MyLocationBaiduViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    /**
     * activity.location and its lat and lng must be non-null. Otherwise the !! operators throw
     * NullPointerException after the old map is cleared and before a new one is added.
     */
    public fun bind(position: Int, activity: Activity, context: Context) {
        // Holders are recycled, so a map left from an earlier bind is destroyed and removed before
        // a new MapView is added; without this, maps would stack in the container.
        if (itemView.findViewById<FrameLayout>(R.id.mapContainer).childCount > 0) {
            (itemView.findViewById<FrameLayout>(R.id.mapContainer).getChildAt(0) as MapView).onDestroy()
            itemView.findViewById<FrameLayout>(R.id.mapContainer).removeAllViews()
        }
        // Both drawables are loaded on every bind, and the deliverystatus check below uses only
        // one of them.
        val receivedIcon = ContextCompat.getDrawable(context, R.drawable.ic_check)
        val unreadIcon = ContextCompat.getDrawable(context, R.drawable.ic_watch_later)
        // WGS-84 point used for the external map intent
        val point = CoordinateTransformUtils.gcj02ToWgs84Exactly(
            activity.location?.lng!!,
            activity.location?.lat!!
        )
        // The marker and camera use the stored coordinates without conversion, unlike the point
        // above. Note that LatLng takes latitude first, while the transform takes longitude first.
        val latLng = LatLng(
            activity.location?.lat!!,
            activity.location?.lng!!
        )
        // If creating or configuring the map fails, the exception is only printed. The timestamp,
        // status icon and click listener below are still bound, so the row stays usable without a
        // map.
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
            // The camera centres on the marker at a fixed zoom of 18 and moves there with an
            // animation instead of jumping.
            builder.target(latLng).zoom(18.0f)
            mMapView.map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        itemView.findViewById<TextView>(R.id.myLocationTimeStampTV).text = Utils.getTimeToShow(
            activity.timestamp
        )


        itemView.findViewById<ImageView>(R.id.myLocationDeliveryStatusIV)
            .setImageDrawable(
                when (
                    activity.deliverystatus) {
                    // Only true shows the check icon; any other value falls to else and shows the
                    // clock icon.
                    true -> receivedIcon
                    else -> unreadIcon
                }
            )
        itemView.findViewById<View>(R.id.mOverlayView)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    try {
                        // The URI is built as geo:latitude,longitude from the WGS-84 point, which
                        // was computed at bind time and captured by this listener.
                        val uri =
                            Uri.parse("geo:" + point.lat + "," + point.lng)
                        val mapIntent = Intent(Intent.ACTION_VIEW, uri)
                        // Any exception from startActivity is caught, so the tap does nothing.
                        // This includes ActivityNotFoundException when no installed app handles
                        // geo URIs.
                        context.startActivity(mapIntent)
                    } catch (e: Exception) {

                    }
                }
            })
    }
}
