/*
 * Reacts to the high-risk notification's intents by action string, and does nothing for any other
 * action. Ignore and Take action both cancel the notification by the id in the intent and log an
 * analytics event with the centre id. Ignore stops the looping alarm; Take action opens the screen
 * built by HighRiskNotificationActivity.tabIntent, then stops the alarm. SHOW_FULL_SCREEN starts
 * HighRiskNotificationActivity with the intent's extras and leaves the sound and the notification
 * as they are.
 */
package com.norvatra.cardionet.callbacks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import com.norvatra.cardionet.activity.HighRiskNotificationActivity
import com.norvatra.cardionet.utils.FirebaseAnalyticsManager
import com.norvatra.cardionet.utils.NotificationEvents
import com.norvatra.cardionet.utils.NotificationSoundController
import com.norvatra.cardionet.utils.Utils

/**
 * Handles the high-risk notification's Ignore, Take action and tap (show full screen) actions.
 */
class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Defaults to 0 when the extra is absent.
        val notificationId = intent.getIntExtra(Utils.NOTIFICATION_ID, 0)
        val analyticsData = Bundle()
        analyticsData.putString("center_id", intent.getStringExtra(Utils.KEY_CENTER_ID))
        when (intent.action) {
            Utils.NOTIFICATION_ACTION_IGNORE -> {
                NotificationManagerCompat.from(context).cancel(null, notificationId)
                NotificationSoundController.stopSound()
                FirebaseAnalyticsManager.publishEvents(NotificationEvents.IGNORE_CLICK_DEFAULT.value, analyticsData)
            }
            Utils.NOTIFICATION_ACTION_TAKE_ACTION -> {
                NotificationManagerCompat.from(context).cancel(null, notificationId)
                FirebaseAnalyticsManager.publishEvents(NotificationEvents.TAKE_ACTION_CLICK_DEFAULT.value, analyticsData)
                // A missing case id arrives as -1.
                val tabIntent = HighRiskNotificationActivity.tabIntent(context, intent.getStringExtra(Utils.NOTIFICATION_TYPE),
                    intent.getStringExtra(Utils.KEY_ECG_ID), intent.getIntExtra(Utils.KEY_CASE_ID, -1))
                // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP
                // closes activities above an existing instance of the target.
                tabIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(tabIntent)
                NotificationSoundController.stopSound()
            }
            "SHOW_FULL_SCREEN" -> {
                val fullScreenIntent = Intent(context, HighRiskNotificationActivity::class.java)
                // Copies every extra, so the full-screen activity sees the same ids and type.
                fullScreenIntent.putExtras(intent)
                fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(fullScreenIntent)
            }
        }
    }
}
