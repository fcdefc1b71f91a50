/*
 * Turns a device location fix into a single live-tracking entry on the open case and saves it for
 * tracking. It broadcasts a location-tracking intent and sends the position over the socket.
 */
package com.norvatra.cardionet.activity

import android.content.Intent
import android.location.Location
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.Utils
import com.norvatra.cardionet.bean.Location as LocationBean

internal class ShowEventsLocationHandler(private val caseActivity: CaseActivity) : (Location) -> Unit {

        override fun invoke(deviceLocation: Location) {
            var location = LocationBean()
            location.lat = deviceLocation.latitude
            location.lng = deviceLocation.longitude
            location.userid = caseActivity.userBean!!.userid
            // Joins title, first name and last name with single spaces.
            location.username =
                caseActivity.userBean.title + " " + caseActivity.userBean.firstname + " " + caseActivity.userBean.lastname
            location.livetracking = true
            var locations = ArrayList<LocationBean>()
            locations.add(location)
            // Replaces the case's locations with a list holding only this user's entry.
            caseActivity.caseDetails!!.locations = locations
            AppPreference.saveCaseIdForTracking(location, caseActivity.caseDetails!!.caseid!!)

            // The broadcast is sent after the preference is saved, so receivers can read the new
            // tracking data.
            caseActivity.sendBroadcast(Intent(Utils.KEY_LOCATION_TRACKING))
            // The socket update is sent only when both ids are non-null and the socket connection
            // exists.
            caseActivity.caseDetails?.caseid?.let {
                caseActivity.userBean.userid?.let { userId ->
                    caseActivity.socketConnection?.sendLiveLocation(
                        it.toInt(), userId.toInt(),
                    )
                }
            }
        }
    }
