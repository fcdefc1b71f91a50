/*
 * Drives live location sharing under Robolectric in three tests. First, TabsActivity trims the
 * saved tracking cases to the one the server still tracks, sends a GPS fix to that case, and stops
 * GPS updates once nothing is shared. Second, LocationListingActivity shows a row per fix and
 * keeps a single receiver across restarts. Third, LocationManagerImpl asks for location
 * permissions and starts tracking only when all are granted. Fixes are injected with fix(), and
 * tracking is observed through the requests held by the shadowed LocationManager.
 */
package com.norvatra.cardionet.location

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.loopj.android.http.RequestParams
import com.lorverel.module.locationmanager.impl.LocationManagerImpl
import com.lorverel.module.locationmanager.models.LocationTrackerConfig
import com.norvatra.cardionet.signIn
import com.norvatra.cardionet.R
import com.norvatra.cardionet.activity.LocationListingActivity
import com.norvatra.cardionet.activity.TabsActivity
import com.norvatra.cardionet.bean.Location
import com.norvatra.cardionet.bean.Locations
import com.norvatra.cardionet.bean.Response
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.Utils
import com.norvatra.cardionet.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveTrackingTest {
    /**
     * A getter, so each use looks up the shadow of the application's LocationManager; the tests
     * use it to see whether GPS updates are still requested.
     */
    private val gps get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))

    @Test fun tabsSendEachFixForSharedCasesDropUntrackedOnesAndStopWhenNothingIsShared() {
        val sana = signIn("sana.joshi@cardionet.test")
        // The server tracks Sana on open case 102 (an earlier share); case 103 is closed.
        call("cases/102/location", Response::class.java, sana, RequestParams("location", """{"lat":18.4,"lng":73.8}"""), put = true)
        // Clearing first keeps entries from earlier runs out of the saved list, so the wait below
        // sees only what this test saved.
        listOf(102, 103).forEach { AppPreference.removeTracking(it) }
        listOf(102, 103).forEach { AppPreference.saveCaseIdForTracking(Location().apply { userid = sana.userid; livetracking = true }, it) }
        grantLocation()
        val tabs = Robolectric.buildActivity(TabsActivity::class.java).setup().get()
        // Closed case 103 must drop out of the saved list once TabsActivity has checked it,
        // leaving only 102.
        waitUntil { AppPreference.listOfCaseWithLocationSharing.liveLocation.map { it.caseid } == listOf(102) }

        fix(18.61, 73.91)
        waitUntil { call("cases/102/location", Locations::class.java, sana).locations.any { it.userid == sana.userid && it.lat == 18.61 } }
        // The fix reaches only the case still tracked, so closed case 103 holds no location from
        // Sana.
        assertTrue(call("cases/103/location", Locations::class.java, sana).locations.none { it.userid == sana.userid })

        AppPreference.removeTracking(102)
        // With nothing left to share, the tracking broadcast makes the tabs stop listening, which
        // shows as no GPS requests remaining.
        tabs.sendBroadcast(Intent(Utils.KEY_LOCATION_TRACKING))
        waitUntil { gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty() }
    }

    @Test fun locationListingAddsARowPerFixAndListensOnceAfterBeingLeft() {
        grantLocation()
        val controller = Robolectric.buildActivity(LocationListingActivity::class.java).setup()
        repeat(2) { controller.pause().stop().restart().resume() } // restart() runs onRestart and onStart
        val receivers = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
        // Two full stop and restart rounds must still leave exactly one registered receiver whose
        // class is nested in LocationListingActivity.
        assertEquals(1, receivers.count { it.broadcastReceiver.javaClass.enclosingClass == LocationListingActivity::class.java })
        val activity = controller.get()
        fix(18.52, 73.85)
        waitUntil { activity.findViewById<RecyclerView>(R.id.locationsRv).adapter!!.itemCount == 1 }
        // Measuring and laying out the list makes the RecyclerView create its rows, so the first
        // row's text can be read.
        val list = activity.findViewById<RecyclerView>(R.id.locationsRv).apply { measure(1080, 1920); layout(0, 0, 1080, 1920) }
        assertEquals("Latitude 18.52 Longitude 73.85", list.getChildAt(0).findViewById<TextView>(R.id.locationDetails).text)
    }

    @Test fun trackerAsksPermissionsStartsOnlyWhenAllAreGrantedAndIgnoresForeignRequests() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val tracker = LocationManagerImpl()
        val fixes = mutableListOf<android.location.Location>()
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        tracker.startLocationTracker(activity, LocationTrackerConfig()) { fixes += it }
        // The tracker asks for permissions with request code 4711; a result under any other code
        // is not its own.
        assertEquals(4711, shadowOf(activity).lastRequestedPermission.requestCode)
        // A result for another request code is ignored and returns null.
        assertNull(tracker.onRequestPermissionsResult(1, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0)))

        val granted = PackageManager.PERMISSION_GRANTED
        val denied = PackageManager.PERMISSION_DENIED
        // With coarse location denied, the result lists just that permission as denied.
        assertEquals(listOf(permissions[1]), tracker.onRequestPermissionsResult(4711, permissions, intArrayOf(granted, denied))!!.getDenied())
        tracker.startLocationTracker(activity, LocationTrackerConfig()) { fixes += it }
        // Empty arrays are what Android delivers for a cancelled request, and tracking must not
        // start from it.
        tracker.onRequestPermissionsResult(4711, arrayOf(), intArrayOf()) // a cancelled request
        assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())

        tracker.startLocationTracker(activity, LocationTrackerConfig()) { fixes += it }
        // The permissions are granted in the shadow before the result arrives, so the tracker can
        // register for GPS and receive the fix.
        grantLocation()
        tracker.onRequestPermissionsResult(4711, permissions, intArrayOf(granted, granted))
        fix(18.52, 73.85)
        waitUntil { fixes.size == 1 }
    }
}
