/*
 * Checks how InAppUpdateViewModel turns the releases in the android_releases store into an update
 * type, and that TabsActivity stays usable when the update check fails. decide() replaces the
 * releases, asks the view model for them, and runs the main looper before reading updateType.
 */
package com.norvatra.cardionet.ui.appUpdate

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.firebase.firestore.FirebaseFirestore
import com.norvatra.cardionet.R
import com.norvatra.cardionet.StubServer
import com.norvatra.cardionet.signIn
import com.norvatra.cardionet.activity.TabsActivity
import com.norvatra.cardionet.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InAppUpdateTest {
    private val store = FirebaseFirestore.getInstance()

    /**
     * Without this reset, readError and the releases would carry over into the next test.
     */
    @After fun clear() { store.readError = null; store.clear("android_releases") }

    private fun decide(vararg releases: Pair<Any, String>): AppUpdateType? {
        store.clear("android_releases")
        store.addDocument("android_releases", mapOf("appId" to "com.norvatra.cardionet", "releases" to ArrayList(releases.map {
            hashMapOf("versionNumber" to it.first, "releasedOn" to "2024-05-01", "updateType" to it.second) })))
        val viewModel = InAppUpdateViewModel()
        viewModel.getReleaseVersions()
        shadowOf(Looper.getMainLooper()).idle()
        return viewModel.updateType.value
    }

    @Test fun releaseListDecidesTheUpdateType() {
        // With 220000 Flexible as the highest version, the older 200000 Immediate release still
        // gives FLEXIBLE.
        assertEquals(AppUpdateType.FLEXIBLE, decide(220000L to "Flexible", 200000L to "Immediate", 210000L to "Flexible"))
        // Version numbers may be strings, and update types match regardless of case.
        assertEquals(AppUpdateType.IMMEDIATE, decide("210000" to "Flexible", "220000" to "immediate"))
        assertEquals(AppUpdateType.IMMEDIATE, decide(200000L to "Flexible", 220000L to "Flexible"))
        // When the read fails, the result is FLEXIBLE.
        store.readError = IllegalStateException("offline")
        assertEquals(AppUpdateType.FLEXIBLE, decide(200000L to "Flexible"))
    }

    @Test fun failedUpdateCheckLeavesTheTabsUsable() {
        StubServer.start()
        signIn("priya.kale@cardionet.test", "pulse123")
        val tabs = Robolectric.buildActivity(TabsActivity::class.java).setup().get()
        tabs.findViewById<ViewPager>(R.id.container).currentItem = 1
        val ecgs = tabs.findViewById<ViewPager>(R.id.container).getChildAt(1).findViewById<RecyclerView>(R.id.ecgRV)
        waitUntil { (ecgs.adapter?.itemCount ?: 0) > 0 }
        // After the ECG list has loaded, the install check logs error -9 under the Error tag, and
        // updateType stays unset.
        waitUntil { ShadowLog.getLogsForTag("Error").any { it.msg.contains("Install Error(-9)") } }
        assertNull(tabs.appUpdateViewModel.updateType.value)
        assertFalse(tabs.isFinishing)
    }
}
