/*
 * Uploads the stored FCM token and Baidu channel id only when each is non-empty and its synced
 * preference is still empty. Nothing is sent while no user profile is stored.
 */
package com.norvatra.cardionet.utils

import android.app.Activity

object NotificationUtils {
    /**
     * Sends each stored FCM token or Baidu channel id that is not yet marked synced.
     */
    fun checkForNotificationTokenUpdates(activity: Activity) {
        val userBean = AppPreference.getUserProfile() ?: return
        val fcmToken = AppPreference.getPreference(AppPreference.FCM_ID)
        if (!fcmToken.isNullOrEmpty() && AppPreference.getPreference(AppPreference.FCM_ID_SYNCED).isNullOrEmpty())
            Utils.uploadNotificationToken(fcmToken, activity, userBean, null)
        val baiduChannelId = AppPreference.getPreference(AppPreference.BAIDU_CHANNEL_ID)
        // This check runs whatever happened to the FCM check, so one call can upload two ids. Only
        // the Baidu upload passes the "BAIDU" tag; the FCM upload passes null.
        if (!baiduChannelId.isNullOrEmpty() && AppPreference.getPreference(AppPreference.BAIDU_ID_SYNCED).isNullOrEmpty())
            Utils.uploadNotificationToken(baiduChannelId, activity, userBean, "BAIDU")
    }
}
