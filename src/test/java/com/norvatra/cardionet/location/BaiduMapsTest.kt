/*
 * Robolectric tests, run against the stub server, for the two Baidu map screens. BaiduMapActivity
 * draws a route from a tracked participant's location to the case's centre. Its datum radio
 * buttons re-run the route search with converted coordinates, replacing the old route and the
 * pending poll. BaiduLocationPickerActivity centres on the device fix and shows search suggestions
 * as the query changes. It returns the last picked place as result extras and unregisters its
 * location listeners when destroyed.
 */
package com.norvatra.cardionet.location

import android.app.Activity
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.search.route.DrivingRouteResult
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener
import com.google.gson.Gson
import com.norvatra.cardionet.signIn
import com.norvatra.cardionet.BaiduLocationPickerActivity
import com.norvatra.cardionet.BaiduMapActivity
import com.norvatra.cardionet.R
import com.norvatra.cardionet.StubServer
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.utils.Utils
import com.norvatra.cardionet.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BaiduMapsTest {
    @Before fun server() = StubServer.start()

    @Test fun baiduMapRoutesTheTrackedUserToTheCentreAndTheDatumButtonsRerunTheSearch() {
        val anil = signIn("anil.rao@cardionet.test")
        val case = call("cases/101", Case::class.java, anil)
        // The tracked user is user 2, the same id passed to the screen in KEY_USER_ID.
        val priya = case.locations.first { it.userid == 2 }
        val centre = case.participants[0].centerLocation!!
        grantLocation()
        val intent = Intent().putExtra(Utils.KEY_CASE, Gson().toJson(case)).putExtra(Utils.KEY_USER_ID, 2)
        val activity = Robolectric.buildActivity(BaiduMapActivity::class.java, intent).setup().get()
        val map = activity.findViewById<MapView>(R.id.mBaiduMapView).map
        // A function rather than a value, so each call reads the map's current overlays.
        val routes = { map.overlays.filterIsInstance<PolylineOptions>() }
        waitUntil { routes().size == 1 }
        assertTrue(map.overlays.filterIsInstance<MarkerOptions>().any { it.title == case.origincentername })
        val route = routes()[0].points
        // The first route runs from the participant's raw coordinates to the centre's, with no
        // datum conversion.
        assertEquals(listOf(priya.lat, priya.lng, centre.latitude!!.toDouble(), centre.longitude!!.toDouble()),
            listOf(route[0].latitude, route[0].longitude, route[1].latitude, route[1].longitude))
        assertTrue(routes()[0].isFocus && activity.findViewById<TextView>(R.id.mDistanceTv).text.endsWith(" kms"))

        var results = 0
        // Wraps the activity's own listener by delegation, so replies are handled as before while
        // each driving result is counted.
        activity.mSearch!!.setOnGetRoutePlanResultListener(object : OnGetRoutePlanResultListener by activity.listener {
            override fun onGetDrivingRouteResult(r: DrivingRouteResult?) = activity.listener.onGetDrivingRouteResult(r).also { results++ }
        })
        activity.findViewById<RadioButton>(R.id.rb1).performClick()
        // Takes longitude first, then latitude. The rerouted path must start at the converted
        // BD-09 latitude.
        val bd09 = CoordinateTransformUtils.gcj02ToBd09(priya.lng!!, priya.lat!!)
        waitUntil { routes().any { it.points[0].latitude == bd09.lat } }
        assertEquals(1, routes().size) // the new route replaces the old

        // The button's route replaced the pending poll: the next 5 s bring one poll and one route.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { results >= 2 }
        // The sleep and idle give any extra reply time to land. A count above 2 would mean a poll
        // ran beside the button's route.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, results)
    }

    @Test fun pickerCentresOnTheDeviceSuggestsAsTheUserTypesAndReturnsThePickedPlace() {
        grantLocation()
        val controller = Robolectric.buildActivity(BaiduLocationPickerActivity::class.java).setup()
        val activity = controller.get()
        val map = activity.findViewById<MapView>(R.id.mBaiduMapView).map
        fix(39.9, 116.4)
        waitUntil { map.mapStatus != null }
        // The description shows the fix as "lat , lng".
        assertEquals("39.9 , 116.4", activity.findViewById<TextView>(R.id.locationDescriptionTv).text.toString())

        val results = activity.findViewById<RecyclerView>(R.id.mSearchResultsRv)
        listOf("fuwai", "anzhen").forEach {
            activity.findViewById<SearchView>(R.id.mSearchView).setQuery(it, false)
            waitUntil { results.visibility == View.VISIBLE && results.adapter?.itemCount == 1 }
            // Measures and lays out the list by hand, so its first row exists as a child that can
            // be clicked.
            results.measure(1080, 1920); results.layout(0, 0, 1080, 1920)
            results.getChildAt(0).performClick()
            // Picking a suggestion hides the results list.
            assertEquals(View.GONE, results.visibility)
        }
        // Only one marker remains, at the second pick's latitude, so a later pick replaces the
        // earlier marker.
        assertEquals(listOf(39.9737), map.overlays.filterIsInstance<MarkerOptions>().map { it.position.latitude })

        activity.findViewById<ImageView>(R.id.sendLOcationBtn).performClick()
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result carries the picked place's coordinates as "latitude" and "longitude" double
        // extras.
        assertEquals(listOf(39.9737, 116.4032), listOf(result.getDoubleExtra("latitude", 0.0), result.getDoubleExtra("longitude", 0.0)))
        controller.pause().stop().destroy()
        // After destroy, no location listener may remain registered with LocationManager.
        assertEquals(emptyList<Any>(), shadowOf(activity.getSystemService(LocationManager::class.java)).locationUpdateListeners)
    }
}
