/*
 * Binds one chat row that shows a shared location. It starts the row's MapView, then, once the map
 * is ready, centres it on the activity's coordinates and places a marker there. Because the map
 * work runs in the getMapAsync callback, the timestamp text and the delivery-status icon are set
 * before the marker appears.
 */
package com.norvatra.cardionet.viewholder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.Activity
import com.norvatra.cardionet.utils.Utils

class MyLocationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(position: Int, activity: Activity, context: Context) {
        // MapView needs onCreate before getMapAsync will deliver a map; passing null gives it no
        // saved state to restore.
        itemView.findViewById<MapView>(R.id.myMapView).onCreate(null)

        val checkImage = ContextCompat.getDrawable(context, R.drawable.ic_check)
        val watchLater = ContextCompat.getDrawable(context, R.drawable.ic_watch_later)

        itemView.findViewById<MapView>(R.id.myMapView).getMapAsync { googleMap ->

            itemView.findViewById<MapView>(R.id.myMapView).tag = activity
            // The activity is stored as the map's tag and read straight back, so myActivity is the
            // same object this bind call captured.
            val myActivity = itemView.findViewById<MapView>(R.id.myMapView).tag as Activity
            var latLng: LatLng
            // A marker is drawn only when type is non-null, and then location, lat and lng must
            // all be non-null or the !! calls throw; when type is null the map is left as it was.
            if (myActivity.type != null) {
                val lat = myActivity.location?.lat!!
                val lng = myActivity.location?.lng!!
                latLng = LatLng(lat, lng)
                // The map is the recycled row's own, so the last location's marker goes first.
                googleMap.clear()
                // Zoom level 13 centred on the point.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13f))
                googleMap.addMarker(MarkerOptions().position(latLng))
            }
        }
        itemView.findViewById<TextView>(R.id.myLocationTimeStampTV).text = Utils.getTimeToShow(activity.timestamp)

        // deliverystatus false shows the clock icon and true shows the check mark.
        itemView.findViewById<ImageView>(R.id.myLocationDeliveryStatusIV).setImageDrawable(if (!activity.deliverystatus) watchLater else checkImage)
    }
}
