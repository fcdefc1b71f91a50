/*
 * Drives push handling the way Android delivers it. FCM messages go straight to
 * FcmMessagingService.onMessageReceived, and Baidu pushes arrive as broadcasts carrying Baidu push
 * actions. Each test reads the notification posted to the shadowed NotificationManager, the app
 * broadcast that went out, and the Intent behind the notification's PendingIntent. It then follows
 * that Intent into TabsActivity, EcgActivity or HighRiskNotificationActivity. High-risk messages
 * either start the alert screen or post a full-screen notification with sound, and new push tokens
 * are stored and then uploaded.
 */
package com.norvatra.cardionet.service

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.norvatra.cardionet.R
import com.norvatra.cardionet.StubServer
import com.norvatra.cardionet.signIn
import com.norvatra.cardionet.activity.EcgActivity
import com.norvatra.cardionet.activity.HighRiskNotificationActivity
import com.norvatra.cardionet.activity.TabsActivity
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.Utils
import com.norvatra.cardionet.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/** FcmMessagingService and BaiduPushReceiver as Android calls them, HighRiskNotificationActivity, NotificationReceiver. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read sees the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Every MediaPlayer created during a test, filled by the create listener set in setUp.
     */
    private val players = mutableListOf<MediaPlayer>()

    @Before fun setUp() {
        StubServer.start()
        signIn("meera.shah@cardionet.test")
        // Gives every data source media info 5000 ms long, which ShadowMediaPlayer needs before a
        // player can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    private fun receive(vararg data: Pair<String, String>) {
        // A fresh service is called directly, as Firebase would; idling the main looper then runs
        // whatever the handler posted.
        val service = Robolectric.setupService(FcmMessagingService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("cardionet@fcm.googleapis.com").setData(mapOf(*data)).build())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun baidu(action: String, vararg extras: Pair<String, String>) {
        // Setting the package sends the broadcast to the app's own receivers for the Baidu action.
        val intent = Intent("com.baidu.android.pushservice.action.$action").setPackage(app.packageName)
        extras.forEach { intent.putExtra(it.first, it.second) }
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * The Intent the notification's content PendingIntent was made with, read from the shadow
     * without sending it.
     */
    private fun opens(n: Notification): Intent = shadowOf(n.contentIntent).savedIntent
    /**
     * The last app broadcast with that action; last throws when none was sent, so the call itself
     * acts as an assertion.
     */
    private fun broadcast(action: String) = shadowOf(app).broadcastIntents.last { it.action == action }
    /**
     * Sends the PendingIntent and runs what that posts on the main thread.
     */
    private fun send(intent: PendingIntent) { intent.send(); shadowOf(Looper.getMainLooper()).idle() }

    @Test fun ecgNotificationOpensTheEcgThroughTheTabs() {
        receive("action" to "ecg", "ecgid" to "1003", "centername" to "Riverside Clinic")
        // ECG notifications are posted under id 0.
        val posted = notifications.getNotification(0)
        assertEquals("New ECG from Riverside Clinic", text(posted))
        // Asserts that the new-ECG broadcast went out.
        broadcast(Utils.KEY_NEW_ECG_ARRIVED)
        val tabs = Robolectric.buildActivity(TabsActivity::class.java, opens(posted)).setup().get()
        // TabsActivity may start other screens first, so started activities are read until
        // EcgActivity appears.
        val ecg = generateSequence { shadowOf(tabs).nextStartedActivity }.first { it.component?.className == EcgActivity::class.java.name }
        assertEquals("1003", ecg.getStringExtra(Utils.KEY_ECG_ID))
        Robolectric.buildActivity(EcgActivity::class.java, ecg).setup()
        // Opening the ECG clears its notification.
        assertNull(notifications.getNotification(0))
    }

    @Test fun invitationNotifiesAndRefreshesTheCases() {
        receive("action" to "action", "caseid" to "102", "centername" to "Hilltop Health Centre", "patientname" to "Sunita Deshmukh")
        // An invitation is posted under its case id, 102.
        val posted = notifications.getNotification(102)
        assertEquals("New case invitation from Hilltop Health Centre for patient Sunita Deshmukh", text(posted))
        broadcast(Utils.KEY_NEW_CASE)
        assertTrue(opens(posted).getBooleanExtra(Utils.KEY_CASE_ACTION, false))
        // The default is true, so this passes only if the extra is set to false.
        assertFalse(opens(posted).getBooleanExtra(Utils.KEY_OPEN_CASE_ACTIVITY, true))
    }

    @Test fun chatMessagesNotifyAndOpenTheCase() {
        // Chat and action messages show the content; location and attachment messages say what was
        // shared instead.
        val expected = mapOf(
            "chat" to "Ramesh Kulkarni : Dr. Meera Shah: Vitals stable",
            "location" to "Ramesh Kulkarni : Dr. Meera Shah shared a location",
            "attachment" to "Ramesh Kulkarni : Dr. Meera Shah An attachment was shared",
            "action" to "Ramesh Kulkarni : Vitals stable")
        for ((type, message) in expected) {
            receive("action" to "chat", "type" to type, "caseid" to "101", "patientname" to "Ramesh Kulkarni",
                "username" to "Dr. Meera Shah", "content" to "Vitals stable")
            // All four messages use id 101, so each one replaces the previous notification.
            val posted = notifications.getNotification(101)
            assertEquals(message, text(posted))
            assertTrue(opens(posted).getBooleanExtra(Utils.KEY_OPEN_CASE_ACTIVITY, false))
            assertEquals(101, Gson().fromJson(opens(posted).getStringExtra(Utils.KEY_CASE), Case::class.java).caseid)
            assertEquals(101, broadcast(Utils.KEY_NEW_ACTIVITY_RECEIVED).getIntExtra(Utils.KEY_CASE_ID, 0))
        }
    }

    @Test fun removalShowsTheAlertOnTheTabs() {
        receive("action" to "REMOVED", "caseid" to "101", "content" to "You were removed from the case")
        broadcast(Utils.KEY_NEW_CASE)
        Robolectric.buildActivity(TabsActivity::class.java, opens(notifications.getNotification(101))).setup()
        val alert = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()
        assertEquals("You were removed from the case", alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test fun highRiskOpensTheAlertInFrontElseAFullScreenNotificationThatIgnoreClears() {
        receive("action" to "ecg", "ecgid" to "1004", "centername" to "City Heart Hospital", "isHighRisk" to "true")
        // Before the process list is emptied, a high-risk message starts the alert screen at once
        // instead of posting a notification.
        val direct = shadowOf(app).nextStartedActivity
        assertEquals(HighRiskNotificationActivity::class.java.name, direct.component!!.className)
        assertEquals("ecg", direct.getStringExtra("NOTIFICATION_TYPE"))

        // An empty process list means the app is not in front, so the next high-risk message
        // becomes a full-screen notification.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        receive("action" to "chat", "type" to "action", "caseid" to "101", "patientname" to "Ramesh Kulkarni",
            "content" to "Patient collapsed", "isHighRisk" to "1")
        val posted = notifications.getNotification(101)
        assertEquals("case", shadowOf(posted.fullScreenIntent).savedIntent.getStringExtra("NOTIFICATION_TYPE"))
        assertEquals(listOf("IGNORE", "TAKE ACTION"), posted.actions.map { it.title.toString() })
        // The alert sound starts with the notification, and its player is the only one created.
        assertTrue(players.single().isPlaying)
        // IGNORE cancels the notification and ends the sound.
        send(posted.actions[0].actionIntent)
        assertNull(notifications.getNotification(101))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
    }

    @Test fun highRiskScreenTakeActionOpensTheCaseAndBackStopsTheSound() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // Notification 101 is posted first, so Take Action can be seen to cancel it.
        app.getSystemService(NotificationManager::class.java)
            .notify(101, Notification.Builder(app, "cardionet-notification").setSmallIcon(R.drawable.favion).build())
        fun open(type: String) = Robolectric.buildActivity(HighRiskNotificationActivity::class.java, Intent().putExtra("NOTIFICATION_ID", 101)
            .putExtra("NOTIFICATION_TYPE", type).putExtra("TEXT_TO_DISPLAY", "Patient collapsed").putExtra(Utils.KEY_CASE_ID, 101)).setup().get()
        val screen = open("case")
        // The case type shows the critical-case title, and the text extra is shown as given.
        assertEquals(screen.getString(R.string.critical_case_arrived), screen.findViewById<TextView>(R.id.text_notification_type).text.toString())
        assertEquals("Patient collapsed", screen.findViewById<TextView>(R.id.textView_notifcation_text).text.toString())
        assertTrue(players.single().isPlaying)
        screen.findViewById<View>(R.id.button_take_action).performClick()
        assertNull(notifications.getNotification(101))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        val tabs = shadowOf(screen).nextStartedActivity
        assertEquals(TabsActivity::class.java.name, tabs.component!!.className)
        assertEquals(101, Gson().fromJson(tabs.getStringExtra(Utils.KEY_CASE), Case::class.java).caseid)
        // Take Action opens the tabs on case 101 with the open-case flag and finishes the alert
        // screen.
        assertTrue(tabs.getBooleanExtra(Utils.KEY_OPEN_CASE_ACTIVITY, false) && screen.isFinishing)

        val ecg = open("ecg")
        // Back on the ECG alert also ends its own sound, which is the newest player.
        ecg.onBackPressed()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state)
        assertTrue(ecg.isFinishing)
    }

    @Test fun baiduHighRiskMessageGoesThroughNotificationReceiver() {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        // Baidu carries the payload as JSON under custom_content, with the same keys as the FCM
        // data.
        baidu("MESSAGE", "message_string" to """{"custom_content":{"action":"action","caseid":"102","isHighRisk":"true",
            "centername":"Hilltop Health Centre","patientname":"Sunita Deshmukh"}}""")
        val posted = notifications.getNotification(102)
        broadcast(Utils.KEY_NEW_CASE)
        // Opening the notification starts the alert screen with the invitation text.
        send(posted.contentIntent)
        val alert = shadowOf(app).nextStartedActivity
        assertEquals(HighRiskNotificationActivity::class.java.name, alert.component!!.className)
        assertEquals("New case invitation from Hilltop Health Centre for patient Sunita Deshmukh", alert.getStringExtra("TEXT_TO_DISPLAY"))

        // The Baidu notification's action is matched by the title TAKE_ACTION. It cancels
        // notification 102 and opens the tabs on that case id.
        send(posted.actions.single { it.title == "TAKE_ACTION" }.actionIntent)
        assertNull(notifications.getNotification(102))
        val tabs = shadowOf(app).nextStartedActivity
        assertEquals(TabsActivity::class.java.name, tabs.component!!.className)
        assertEquals(102, tabs.getIntExtra(Utils.KEY_CASE_ID, 0))
    }

    @Test fun newFcmTokenIsStoredAndUploaded() {
        // The token is saved at once; the synced flag is awaited separately because it appears
        // only after the upload.
        Robolectric.setupService(FcmMessagingService::class.java).onNewToken("fcm-token-meera")
        assertEquals("fcm-token-meera", AppPreference.getPreference(AppPreference.FCM_ID))
        waitUntil { AppPreference.getPreference(AppPreference.FCM_ID_SYNCED) != null }
    }

    @Test fun baiduBindStoresTheChannelAndItsJobUploadsIt() {
        // A bind result stores the channel id and schedules BaiduTokenSyncJobService.
        baidu("RECEIVE", "method" to "method_bind", "channel_id" to "baidu-channel-meera")
        assertEquals("baidu-channel-meera", AppPreference.getPreference(AppPreference.BAIDU_CHANNEL_ID))
        val job = app.getSystemService(JobScheduler::class.java).getPendingJob(BaiduTokenSyncJobService.JOB_ID)!!
        assertEquals(BaiduTokenSyncJobService::class.java.name, job.service.className)
        // The job's work is run by hand with the channel id, and its upload sets the synced flag.
        Robolectric.buildService(BaiduTokenSyncJobService::class.java).create().get()
            .onHandleWork(Intent(BaiduTokenSyncJobService.ACTION).putExtra("channelId", "baidu-channel-meera"))
        waitUntil { AppPreference.getPreference(AppPreference.BAIDU_ID_SYNCED) != null }
    }
}
