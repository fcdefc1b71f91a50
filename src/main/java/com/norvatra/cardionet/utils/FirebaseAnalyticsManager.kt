/*
 * Logs a named event through a shared FirebaseAnalytics instance, with a parameter bundle.
 * publishEvents copies four known string keys and an int offset out of metaData and adds the
 * current user's id from AppPreference. firebaseAnalytics must be set before events are logged;
 * while it is null, publishEvents logs nothing.
 */
package com.norvatra.cardionet.utils

import android.annotation.SuppressLint
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

@SuppressLint("StaticFieldLeak")
object FirebaseAnalyticsManager {
  var firebaseAnalytics: FirebaseAnalytics? = null

  fun publishEvents(eventName: String? = null, metaData: Bundle? = null) {
    val bundle = Bundle()
    val userId = AppPreference.getUserProfile()?.userid
    var centerId: String? = null
    var memberType: String? = null
    var hostMemberType: String? = null
    var notificationType: String? = null
    var offset = 0

    if (metaData != null) {
      centerId = metaData.getString("center_id")
      memberType = metaData.getString("member_type")
      hostMemberType = metaData.getString("host_member_type")
      notificationType = metaData.getString("notification_type")
      // getInt yields 0 for a missing key, so an absent offset looks the same as 0.
      offset = metaData.getInt("offset")
    }

    bundle.apply {
      centerId?.let { putString("center_id", it) }
      memberType?.let { putString("member_type", it) }
      hostMemberType?.let { putString("host_member_type", it) }
      notificationType?.let { putString("notification_type", it) }
      userId?.let { putInt("user_id", it) }
      // Only a positive offset is sent; for example, 0 or -5 leaves the key out.
      if (offset > 0) {
        putInt("offset", offset)
      }
    }

    // A null eventName builds the bundle but logs nothing.
    eventName?.let {
      firebaseAnalytics?.logEvent(it, bundle)
    }
  }
}
