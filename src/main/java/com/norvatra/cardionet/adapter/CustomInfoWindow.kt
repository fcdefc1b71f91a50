package com.norvatra.cardionet.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.Case

/**
 * Fills the marker info window from case data. case may be null.
 */
class CustomInfoWindow(private val context: Context, private val case: Case?) : GoogleMap.InfoWindowAdapter {

    var mContext: Context = context
    /**
     * One view is inflated once and reused for every marker shown.
     */
    var mWindow = LayoutInflater.from(context).inflate(R.layout.snippet_layout, null)

    // Labels the marker as the center or shows the participant's live-tracking state
    private fun rendowWindow(marker: Marker, view: View) {
        val title = view.findViewById<TextView>(R.id.title)
        val snippet = view.findViewById<TextView>(R.id.snippet)
        snippet.gravity = 4
        title.text = marker.title
        // The view is reused, so a marker that is neither the center nor a location shows no
        // status.
        snippet.text = null

        // Only the first participant's center location counts. If any part of the chain is null or
        // there is no participant, centerLatLng stays null and no marker is labelled as the center.
        val latitude = case?.participants?.firstOrNull()?.centerLocation?.latitude?.toDouble()
        val longitude = case?.participants?.firstOrNull()?.centerLocation?.longitude?.toDouble()
        val centerLatLng = if (latitude != null && longitude != null) {
            LatLng(latitude, longitude)
        } else {
            null
        }
        // Exact LatLng equality is used, so the center marker must be placed at exactly these
        // coordinates.
        if (marker.position == centerLatLng) {
            snippet.text = context.getText(R.string.center)
            snippet.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        }


        // A null case or location list labels no marker by location.
        for (location in case?.locations.orEmpty()) {
            val latitude = location.lat
            val longitude = location.lng
            val userLatLng = if (latitude != null && longitude != null) {
                LatLng(latitude, longitude)
            } else {
                null
            }
            // The first location whose coordinates equal the marker's wins. The break skips the
            // rest.
            if (marker.position == userLatLng) {
                if (location.livetracking) {
                    snippet.text = context.getText(R.string.active)
                    snippet.setTextColor(ContextCompat.getColor(context, R.color.green))
                } else {
                    snippet.text = context.getText(R.string.inactive)
                    snippet.setTextColor(ContextCompat.getColor(context, R.color.warm_grey))
                }
                break
            }
        }



    }

    override fun getInfoContents(marker: Marker): View {
        rendowWindow(marker, mWindow)
        return mWindow
    }

    /**
     * Returning null keeps the default window frame and uses getInfoContents for the body.
     */
    override fun getInfoWindow(marker: Marker): View? {
        return null
    }
}
