/*
 * Application class that, at process start, initializes preferences, Firebase and its analytics
 * client, then registers one AppLifecycleHandler as both activity and component callbacks; when
 * that handler reports the app returning to the foreground, an APP_REOPEN analytics event is
 * published.
 */
package com.norvatra.cardionet

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.norvatra.cardionet.utils.AppEvents
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.FirebaseAnalyticsManager

class Cardionet : Application(), LifeCycleDelegate {

    override fun onCreate() {
        super.onCreate()
        // Reading instance before this assignment throws, because it is lateinit.
        instance = this

        AppPreference.initPreferences(this)
        FirebaseApp.initializeApp(this)
        FirebaseAnalyticsManager.firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        registerLifeCycleCallBacks()
    }

    override fun onAppForegrounded() {
        FirebaseAnalyticsManager.publishEvents(AppEvents.APP_REOPEN.value)
    }

    override fun onAppBackgrounded() {
    }

    private fun registerLifeCycleCallBacks() {
        val appLifecycleObserver = AppLifecycleHandler(this)
        registerActivityLifecycleCallbacks(appLifecycleObserver)
        registerComponentCallbacks(appLifecycleObserver)
    }

    companion object {
        lateinit var instance: Cardionet

        var isAppUpdateProgressShowing = false
        var canShowFlexibleUpdatePopup = true
    }
}
