package com.norvatra.cardionet.activity

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class HighRiskNotificationActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val players = mutableListOf<MediaPlayer>()

    @Before fun lockedWithSound() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    private fun open(type: String, text: String) = Robolectric.buildActivity(HighRiskNotificationActivity::class.java,
        Intent().putExtra("NOTIFICATION_ID", 101).putExtra("NOTIFICATION_TYPE", type).putExtra("TEXT_TO_DISPLAY", text)
            .putExtra(Utils.KEY_CASE_ID, 101).putExtra(Utils.KEY_ECG_ID, "1004")).setup().get()

    private fun HighRiskNotificationActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun takeActionCancelsTheNotificationStopsTheSoundAndOpensTheCase() {
        val manager = app.getSystemService(NotificationManager::class.java)
        manager.notify(101, Notification.Builder(app, "cardionet-notification").setSmallIcon(R.drawable.favion).build())
        val screen = open("case", "Ramesh Kulkarni : Patient collapsed!!")
        assertEquals(screen.getString(R.string.critical_case_arrived), screen.text(R.id.text_notification_type))
        assertEquals("Ramesh Kulkarni : Patient collapsed!!", screen.text(R.id.textView_notifcation_text))
        assertTrue(players.single().isPlaying)

        screen.findViewById<View>(R.id.button_take_action).performClick()
        assertNull(shadowOf(manager).getNotification(101))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        val tabs = shadowOf(screen).nextStartedActivity
        assertEquals(TabsActivity::class.java.name, tabs.component!!.className)
        assertTrue(tabs.getBooleanExtra(Utils.KEY_OPEN_CASE_ACTIVITY, false))
        assertEquals(101, Gson().fromJson(tabs.getStringExtra(Utils.KEY_CASE), Case::class.java).caseid)
        assertTrue(screen.isFinishing)
    }

    @Test fun backStopsTheSound() {
        val screen = open("ecg", "New ECG from City Heart Hospital")
        assertEquals(screen.getString(R.string.critical_ecg_arrived), screen.text(R.id.text_notification_type))
        screen.onBackPressed()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        assertTrue(screen.isFinishing)
    }
}
