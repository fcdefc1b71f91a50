/*
 * Full-screen alert for a critical ECG or case notification that wakes the device, shows over the
 * lock screen and plays an alarm sound until it is dismissed. onCreate reads the notification id,
 * type, ECG id, case id, center id and display text from the intent. It sets the heading from the
 * type and wires the Take action button. That button cancels the posted notification, logs an
 * analytics event with the center id, opens TabsActivity through tabIntent, stops the sound and
 * closes. Back only stops the sound and closes.
 */
package com.norvatra.cardionet.activity

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import com.google.gson.Gson
import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.utils.FirebaseAnalyticsManager
import com.norvatra.cardionet.utils.LocalizationUtil
import com.norvatra.cardionet.utils.NotificationEvents
import com.norvatra.cardionet.utils.NotificationSoundController
import com.norvatra.cardionet.utils.Utils

class HighRiskNotificationActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocalizationUtil.applyLocalSelLanguage(this)
        setContentView(R.layout.activity_high_risk_notification)

        // From API 27 the activity methods replace the window flags. Only the older path also adds
        // FLAG_KEEP_SCREEN_ON.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The controller needs this context before playSound is called.
        NotificationSoundController.setContext(this)

        // The music stream is used, so media volume rather than the ringer setting governs how
        // loud the alarm is.
        NotificationSoundController.playSound(AudioManager.STREAM_MUSIC)
        // A missing id gives 0, and a missing case id below gives -1; both are passed on
        // unchecked.
        val notificationId = intent?.getIntExtra("NOTIFICATION_ID", 0)
        val notificationType = intent.getStringExtra("NOTIFICATION_TYPE")
        val ecgId = intent.getStringExtra(Utils.KEY_ECG_ID)
        val caseId = intent.getIntExtra(Utils.KEY_CASE_ID, -1)
        val centerId = intent.getStringExtra(Utils.KEY_CENTER_ID)


        // Find the TextView by its ID
        val textViewNotificationType = findViewById<TextView>(R.id.text_notification_type)

        // Set the text based on notificationType
        textViewNotificationType.text = when (notificationType) {
            "ecg" -> resources.getString(R.string.critical_ecg_arrived)
            "case" -> resources.getString(R.string.critical_case_arrived)
            "caseExternal" -> resources.getString(R.string.critical_case_invitation_arrived)
            else -> ""
        }

        // Set the notification message text
        val textViewNotification = findViewById<TextView>(R.id.textView_notifcation_text)
        textViewNotification.text = intent.getStringExtra("TEXT_TO_DISPLAY")

        findViewById<Button>(R.id.button_take_action).setOnClickListener {

            // The notification is cancelled before navigating, so it does not stay in the shade
            // after the user acts.
            cancelNotification(notificationId!!)
            val analyticsData = Bundle()
            analyticsData.putString("center_id", centerId)
            FirebaseAnalyticsManager.publishEvents(
                NotificationEvents.TAKE_ACTION_CLICK_FULLSCREEN.value, analyticsData
            )

            val tabIntent = tabIntent(this, notificationType, ecgId, caseId)

            // CLEAR_TOP reuses an existing TabsActivity in the task and removes activities above
            // it instead of stacking a new copy.
            tabIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(tabIntent)
            // The sound is stopped only after the new activity is started, so the alarm continues
            // until navigation has begun.
            NotificationSoundController.stopSound()
            finish()
        }
    }

    override fun onBackPressed() {
        NotificationSoundController.stopSound()
        finish()
    }

    private fun cancelNotification(notificationId: Int) {
        val notificationManager = NotificationManagerCompat.from(this)
        // A null tag matches only a notification posted without a tag under this id.
        notificationManager.cancel(null, notificationId)
    }

    companion object {
        /**
         * The TabsActivity intent that leads to the notification's ECG or case; Take action here and in
         * NotificationReceiver starts it.
         */
        fun tabIntent(context: Context, notificationType: String?, ecgId: String?, caseId: Int): Intent {
            val tabIntent = Intent(context, TabsActivity::class.java)
            // Any type other than "case" or "caseExternal", including null, is handled as an ECG
            // notification.
            if (notificationType != "case" && notificationType != "caseExternal") {
                tabIntent.putExtra(Utils.KEY_ECG_ID, ecgId)
                tabIntent.putExtra(Utils.KEY_OPEN_ECG_ACTIVITY, true)
            } else {
                val caseBean = Case()
                caseBean.caseid = caseId
                // "caseExternal" passes false here, so an invitation opens the tabs with the case
                // data but not the case screen.
                tabIntent.putExtra(Utils.KEY_OPEN_CASE_ACTIVITY, notificationType == "case")
                tabIntent.putExtra(Utils.KEY_OPEN_ECG_ACTIVITY, false)
                // The serialized Case carries only the case id; other fields stay at their
                // defaults.
                tabIntent.putExtra(Utils.KEY_CASE, Gson().toJson(caseBean))
                tabIntent.putExtra(Utils.KEY_CASE_ACTION, true)
                tabIntent.putExtra(Utils.KEY_CASE_ID, caseId)
                tabIntent.putExtra(Utils.KEY_USER_REMOVED_CASE, false)
                tabIntent.putExtra(Utils.KEY_USER_REMOVED_CASE_MESSAGE, "")
            }
            return tabIntent
        }
    }
}
