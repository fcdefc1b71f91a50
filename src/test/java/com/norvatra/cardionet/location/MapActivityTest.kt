/*
 * Exercises MapActivity for case 102 without a real map. Every Google Maps delegate is a dynamic
 * proxy that records the names of the calls made on it, keeps the last route's PolylineOptions and
 * collects the marker positions. open() shares Sana's location and starts the activity. mapReady()
 * hands the proxies to the map so the first route is drawn. The tests then count addPolyline calls
 * to follow the five-second polling and check the route's ends and markers. They also cover
 * stopping the share, a case without participants and a cancelled permission request.
 */
package com.norvatra.cardionet.location

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.maps.zzi
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.Gson
import com.loopj.android.http.RequestParams
import com.norvatra.cardionet.signIn
import com.norvatra.cardionet.R
import com.norvatra.cardionet.activity.MapActivity
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.bean.Location
import com.norvatra.cardionet.bean.Locations
import com.norvatra.cardionet.bean.Response
import com.norvatra.cardionet.bean.UserBean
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MapActivityTest {
    /**
     * Names of every method called on any proxy, in call order; tests clear it so later checks see
     * only later calls.
     */
    private val mapCalls = mutableListOf<String>()
    /**
     * The PolylineOptions from the latest addPolyline call; the tests read its first and last
     * points.
     */
    private var route: PolylineOptions? = null
    private val markers = mutableListOf<LatLng>()

    /** Google Play services' side of the map, which this host lacks: answers every call with a blank. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> playServices(type: Class<T>): T = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        mapCalls += method.name
        // Only polyline and marker calls are captured; every other call is just named.
        if (method.name == "addPolyline") route = args[0] as PolylineOptions
        if (method.name == "addMarker") markers += (args[0] as MarkerOptions).position
        // The reply depends only on the return type. An IObjectWrapper gets a wrapped new object,
        // and an interface gets another recording proxy. A primitive gets its zero or false, and
        // any other type gets null because the map has no entry for it.
        val r = method.returnType
        if (r == IObjectWrapper::class.java) ObjectWrapper.wrap(Any())
        else if (r.isInterface) playServices(r as Class<Any>) else mapOf(java.lang.Boolean.TYPE to false, Integer.TYPE to 0,
            java.lang.Float.TYPE to 0f, java.lang.Long.TYPE to 0L, java.lang.Double.TYPE to 0.0)[r]
    } as T

    /**
     * All four are set by open() before each test.
     */
    private lateinit var sana: UserBean
    private lateinit var case: Case
    private lateinit var controller: ActivityController<MapActivity>
    private lateinit var activity: MapActivity

    /** Sana shares her location on case 102 and opens its map from the case screen's banner. */
    @Before fun open() {
        sana = signIn("sana.joshi@cardionet.test")
        // Stores Sana's share at 18.45, 73.85, which must come back as the route's first point.
        call("cases/102/location", Response::class.java, sana, RequestParams("location", """{"lat":18.45,"lng":73.85}"""), put = true)
        case = call("cases/102", Case::class.java, sana)
        grantLocation()
        // The case travels as Gson JSON, together with Sana's user id.
        val intent = Intent().putExtra(Utils.KEY_CASE, Gson().toJson(case)).putExtra(Utils.KEY_USER_ID, sana.userid!!)
        controller = Robolectric.buildActivity(MapActivity::class.java, intent).setup()
        activity = controller.get()
    }

    /**
     * Each drawn route is one addPolyline call, so this counts the routes drawn so far.
     */
    private fun routes() = mapCalls.count { it == "addPolyline" }

    /** The map is ready and its first route is drawn. */
    private fun mapReady() {
        // The descriptor and camera-update factories get proxy delegates before onMapReady, so the
        // marker icons and camera moves the activity makes are answered by proxies.
        BitmapDescriptorFactory.zza(playServices(zzi::class.java))
        CameraUpdateFactory.zza(playServices(ICameraUpdateFactoryDelegate::class.java))
        activity.onMapReady(GoogleMap(playServices(IGoogleMapDelegate::class.java)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5)) // the markers' short post
        // The first route must be drawn before any test counts further ones.
        waitUntil { routes() == 1 }
    }

    @Test fun routeAndEtaFromTheDirectionsServiceOnceTheMapIsReadyThenPolling() {
        mapReady()
        waitUntil { activity.findViewById<TextView>(R.id.mDistanceTv).text.isNotEmpty() }
        assertTrue(activity.findViewById<TextView>(R.id.mDistanceTv).text.endsWith(" km"))
        assertTrue(activity.findViewById<TextView>(R.id.mDurationTv).text.contains("min"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.etaLL).visibility)
        val centre = case.participants[0].centerLocation!!
        // The route runs from Sana's shared point to the first participant's centre location.
        assertEquals(listOf(18.45, 73.85, centre.latitude!!.toDouble(), centre.longitude!!.toDouble()),
            route!!.points.let { listOf(it.first().latitude, it.first().longitude, it.last().latitude, it.last().longitude) })
        assertTrue(mapCalls.count { it == "addMarker" } >= 3)

        // Five seconds of main-looper time triggers the next poll, which draws a second route.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { routes() == 2 }
        // Cleared so that a recorded moveCamera can only come from the zoom-out tap.
        mapCalls.clear()
        activity.findViewById<View>(R.id.clickToZoomOut).performClick()
        assertTrue(mapCalls.contains("moveCamera"))
    }

    @Test fun afterAStopAndStartANewLocationMovesTheMarkerAndTheRoute() {
        mapReady()
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // the poll that finds the screen stopped
        // While the screen is stopped, the server gets a new location for Sana.
        call("cases/102/location", Response::class.java, sana, RequestParams("location", """{"lat":18.5,"lng":73.9}"""), put = true)
        controller.restart().start().resume()
        // After the restart the route starts at the new point, so polling resumed and read fresh
        // data.
        waitUntil { route!!.points.first() == LatLng(18.5, 73.9) }
        assertTrue(markers.contains(LatLng(18.5, 73.9)))
    }

    @Test fun tapsOnFitToRouteKeepOnePollingLoop() {
        mapReady()
        // Each tap redraws at once, so four taps plus the first route make five.
        repeat(4) { activity.findViewById<View>(R.id.clickToFitUserRoute).performClick() }
        waitUntil { routes() == 5 }
        mapCalls.clear()
        // After clearing, one five-second period passes; a single polling loop yields exactly one
        // route in it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { routes() >= 1 }
        // The pause lets a reply from any second loop arrive, so a duplicate loop would push the
        // count above one.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, routes())
    }

    @Test fun aCaseWithoutParticipantsHasNoCentreToRouteTo() {
        // Without participants there is no centre; this intent also carries no user id.
        case.participants.clear()
        val bare = Robolectric.buildActivity(MapActivity::class.java, Intent().putExtra(Utils.KEY_CASE, Gson().toJson(case))).setup().get()
        bare.onMapReady(GoogleMap(playServices(IGoogleMapDelegate::class.java)))
        // The zoom-out control stays disabled.
        assertFalse(bare.findViewById<View>(R.id.clickToZoomOut).isEnabled)
    }

    @Test fun anInterruptedPermissionRequestIsACancellation() {
        activity.findViewById<View>(R.id.noLocationPermission).performClick()
        // Answering the screen's own request with empty arrays, as Android does for an interrupted
        // request, must show no alert.
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, arrayOf(), intArrayOf())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun stopSharingRemovesTheShareAndReturnsOk() {
        // Marks case 102 as shared locally, which makes the remove control visible.
        AppPreference.saveCaseIdForTracking(Location().apply { livetracking = true }, 102)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.actionMenuRemove).visibility)
        activity.findViewById<View>(R.id.actionMenuRemove).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Choosing remove from the popup ends the share.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_remove))
        // Once RESULT_OK is set, both the saved list and the server must show the share ended.
        waitUntil { shadowOf(activity).resultCode == Activity.RESULT_OK }
        assertTrue(AppPreference.listOfCaseWithLocationSharing.liveLocation.none { it.caseid == 102 })
        assertFalse(call("cases/102/location", Locations::class.java, sana).locations.first { it.userid == sana.userid }.livetracking)
    }
}
