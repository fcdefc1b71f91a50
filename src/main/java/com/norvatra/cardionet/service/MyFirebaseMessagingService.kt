/*
 * Keeps the stored push token current. A nonempty token that differs from the saved one is saved,
 * the synced marker is removed, and the token is uploaded when a user profile exists.
 */
package com.norvatra.cardionet.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.Utils

open class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        if(token.isNotEmpty()){
            val fcmToken = AppPreference.getPreference("FCM_ID")
            if (fcmToken.isNullOrEmpty() || fcmToken != token){
                AppPreference.setPreference("FCM_ID", token)
                AppPreference.removePreference("FCM_ID_SYNCED")
                val userProfile = AppPreference.getUserProfileFromService(this)
                if (userProfile != null)
                    // With no profile, the new token stays only in preferences.
                    Utils.uploadNotificationToken(token, this, userProfile, null)
            }
        }
    }

}
