package com.norvatra.cardionet.service

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import com.norvatra.cardionet.EcgPush
import com.norvatra.cardionet.StubServer
import com.norvatra.cardionet.activity.HighRiskNotificationActivity
import com.norvatra.cardionet.activity.TabsActivity
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.Utils
import com.norvatra.cardionet.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class BaiduPushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun push(action: String, vararg extras: Pair<String, String>) {
        val intent = Intent("com.baidu.android.pushservice.action.$action").setPackage(app.packageName)
        extras.forEach { intent.putExtra(it.first, it.second) }
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test fun bindStoresTheChannelAndItsJobUploadsIt() {
        StubServer.start()
        EcgPush.signIn("rohan.iyer@cardionet.test")
        push("RECEIVE", "method" to "method_bind", "channel_id" to "baidu-channel-rohan")
        assertEquals("baidu-channel-rohan", AppPreference.getPreference(AppPreference.BAIDU_CHANNEL_ID))
        val job = app.getSystemService(JobScheduler::class.java).getPendingJob(BaiduTokenSyncJobService.JOB_ID)!!
        assertEquals(BaiduTokenSyncJobService::class.java.name, job.service.className)

        Robolectric.buildService(BaiduTokenSyncJobService::class.java).create().get()
            .onHandleWork(Intent(BaiduTokenSyncJobService.ACTION).putExtra("channelId", "baidu-channel-rohan"))
        waitUntil { AppPreference.getPreference(AppPreference.BAIDU_ID_SYNCED) != null }
    }

    @Test fun messagesNotifyAndAHighRiskOneGoesThroughNotificationReceiver() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        push("MESSAGE", "message_string" to """{"custom_content":{"action":"ecg","ecgid":"1004","centername":"City Heart Hospital"}}""")
        assertEquals("New ECG from City Heart Hospital", text(notifications.getNotification(0)))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Utils.KEY_NEW_ECG_ARRIVED })

        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        push("MESSAGE", "message_string" to """{"custom_content":{"action":"action","caseid":"102","isHighRisk":"true",
            "centername":"Hilltop Health Centre","patientname":"Sunita Deshmukh"}}""")
        val posted = notifications.getNotification(102)
        posted.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val alert = shadowOf(app).nextStartedActivity
        assertEquals(HighRiskNotificationActivity::class.java.name, alert.component!!.className)
        assertEquals("New case invitation from Hilltop Health Centre for patient Sunita Deshmukh", alert.getStringExtra("TEXT_TO_DISPLAY"))

        posted.actions.single { it.title == "TAKE_ACTION" }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(notifications.getNotification(102))
        val tabs = shadowOf(app).nextStartedActivity
        assertEquals(TabsActivity::class.java.name, tabs.component!!.className)
        assertEquals(102, tabs.getIntExtra(Utils.KEY_CASE_ID, 0))
        assertFalse(tabs.getBooleanExtra(Utils.KEY_OPEN_CASE_ACTIVITY, true))
    }
}
