/*
 * Exercises CaseActivity under Robolectric against StubServer. Each test logs in as Dr. Anil Rao,
 * saves that profile and opens the screen with a case. The tests cover the feed, sending, socket
 * chat, attachments, picked and live locations, results from the details screen, paging and error
 * reporting. Requests go through NetworkClient via the private call helper, which idles the main
 * looper until an answer lands. setUp and @After both drop the app's socket and preferences, so
 * every test begins like a new process.
 */
package com.norvatra.cardionet.activity

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.loopj.android.http.RequestParams
import com.norvatra.cardionet.BaiduLocationPickerActivity
import com.norvatra.cardionet.R
import com.norvatra.cardionet.StubServer
import com.norvatra.cardionet.adapter.ActivityAdapter
import com.norvatra.cardionet.adapter.LiveLocationParticipantsAdapter
import com.norvatra.cardionet.bean.Activities
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.bean.ChatMessageCollection
import com.norvatra.cardionet.bean.Locations
import com.norvatra.cardionet.bean.Response
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.network.CallBack
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.Utils
import com.norvatra.cardionet.chatUntil
import com.norvatra.cardionet.forgetSocketConnection
import com.norvatra.cardionet.sendEverySecondUntil
import com.norvatra.cardionet.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.ref.WeakReference
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CaseActivityTest {
    /**
     * A getter rather than a stored value, so it always returns the application of the test that
     * is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Logged in during setUp. It is the default auth for call and the default owner for newCase.
     */
    private lateinit var user: UserBean

    @Before fun setUp() {
        StubServer.start()
        // resetSocket runs before login to clear anything an earlier test left. saveUserProfile
        // comes after it so that clearing cannot wipe the new profile.
        resetSocket()
        // auth is null because nobody is signed in yet.
        user = call("login", UserBean::class.java, RequestParams("email", "anil.rao@cardionet.test", "password", "heart123"), null)
        AppPreference.saveUserProfile(user)
    }

    @After fun resetSocket() {
        forgetSocketConnection()
        AppPreference.clearPreference()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> call(url: String, type: Class<T>, params: RequestParams? = null, auth: UserBean? = user, put: Boolean = false): T {
        var result: T? = null
        val callBack = object : CallBack {
            override fun <R> successResponse(responseObject: R, apiId: Int, statusCode: Int) { result = responseObject as T }
            override fun failureResponse(jsonResponse: String, apiId: Int, statusCode: Int) = error(jsonResponse)
        }
        if (params == null) NetworkClient.getMethod(app, callBack, url, 0, auth, type)
        else if (put) NetworkClient.putMethod(app, callBack, params, url, 0, auth, type)
        else NetworkClient.postMethod(app, callBack, params, url, 0, auth, type)
        waitUntil { result != null }
        return result!!
    }

    /**
     * Creates a new case owned by owner at centre "1" by default, so a test can change it without
     * touching the shared case 101.
     */
    private fun newCase(owner: UserBean = user, center: String = "1") = call("cases/", Case::class.java, RequestParams("case",
        Gson().toJson(Case().apply { centerid = center; patientname = "Asha Nair"; age = 61; gender = "Female" })), owner)

    /**
     * By default opens case 101 fetched from the server. Position 3 is passed in, and
     * caseDetailsResultsRefreshOrCloseTheCase expects it back in the result intent.
     */
    private fun open(case: Case = call("cases/101", Case::class.java), loads: Boolean = true, extras: Intent.() -> Unit = {}): CaseActivity {
        val intent = Intent(app, CaseActivity::class.java).putExtra(Utils.KEY_CASE, Gson().toJson(case))
            .putExtra(Utils.KEY_OPENED_CASE_POSITION, 3).apply(extras)
        // setup() brings the activity to resumed. Unless loads is false, the method then waits
        // until the feed shows at least one row.
        return Robolectric.buildActivity(CaseActivity::class.java, intent).setup().get().also { a -> waitUntil { !loads || rows(a).isNotEmpty() } }
    }

    /** A case screen that was the first to use the socket (restored after the process died) and has ended; no local of the test holds it. */
    private fun endedCaseScreen() = Robolectric.buildActivity(CaseActivity::class.java, Intent(app, CaseActivity::class.java)
        .putExtra(Utils.KEY_CASE, Gson().toJson(call("cases/101", Case::class.java)))).setup().run { pause().stop().destroy(); WeakReference(get()) }

    @Test fun theSocketHoldsNoCaseScreenThatEnded() {
        val ended = endedCaseScreen()
        // Runs GC repeatedly until the weak reference clears. While anything, such as the socket
        // connection, still holds the destroyed activity, the loop continues until waitUntil's
        // 30-second limit fails the test.
        waitUntil { System.gc(); ended.get() == null }
    }

    /**
     * Idling the main looper for 100 ms lets the RecyclerView lay out after a scroll, before
     * holders are looked up.
     */
    private fun laidOut(a: CaseActivity) = a.findViewById<RecyclerView>(R.id.activityRV)
        .also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    private val image = File("stubs/server/images/xray.png").absoluteFile

    /**
     * Skips the last adapter position, which is not read through getActivity. Index 0 is the
     * newest activity, where sent and received rows appear.
     */
    private fun rows(a: CaseActivity) = (a.findViewById<RecyclerView>(R.id.activityRV).adapter as ActivityAdapter)
        .let { ad -> (0 until ad.itemCount - 1).map { ad.getActivity(it) } }

    /**
     * which is the index in the attach dialog. In these tests 0 is the camera, 1 the gallery, 2
     * the location picker and 3 live location sharing.
     */
    private fun chooseAttachOption(a: CaseActivity, which: Int) {
        a.findViewById<View>(R.id.attachIV).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, which, which.toLong())
    }

    @Test fun feedLoadsFromServerAndMarksItRead() {
        val a = open()
        val page = call("cases/101/activity?limit=30&offset=0", Activities::class.java).activities
        // Rows other than "time" must match the server's first page, limit 30 and offset 0, in the
        // same order. "time" rows are not in that page.
        assertEquals(page.map { it.activityid }, rows(a).filter { it.type != "time" }.map { it.activityid })
        assertTrue(rows(a).any { it.type == "time" })
        val rv = laidOut(a)
        (0..rows(a).size).forEach { rv.scrollToPosition(it); laidOut(a); assertNotNull(rv.findViewHolderForAdapterPosition(it)) }
        assertEquals("Ramesh Kulkarni", a.findViewById<TextView>(R.id.caseTitleTV).text.toString())
        // Opening the feed must mark the case read on the server, so the test polls until
        // unreadmessage drops to 0.
        waitUntil { call("cases/101", Case::class.java).unreadmessage == 0 }
    }

    @Test fun sentMessageComesBackThroughTheSocket() {
        val a = open { putExtra(Utils.KEY_CASE_ACCEPTED, true) }
        val text = "Loading dose given at ${System.nanoTime()}"
        a.findViewById<EditText>(R.id.messageET).setText(text)
        a.findViewById<View>(R.id.sendIV).performClick()
        // The text must come back as the newest row, from this user, and the input must be
        // cleared.
        waitUntil { rows(a)[0].message == text }
        assertEquals(user.userid, rows(a)[0].userid)
        assertEquals("", a.findViewById<EditText>(R.id.messageET).text.toString())
    }

    @Test fun anotherCasesChatStaysOutOfTheFeed() {
        val a = open()
        // In each round 102's note is emitted before 101's. Once 101's note is newest, 102's has
        // therefore already arrived and must have been kept out of this feed.
        chatUntil(user.token, 102 to "Note for 102", 101 to "Note for 101") { rows(a)[0].message == "Note for 101" }
        assertTrue(rows(a).none { it.message == "Note for 102" })
    }

    @Test fun blankMessageIsNotSent() {
        val a = open()
        val before = rows(a).size
        a.findViewById<EditText>(R.id.messageET).setText("   ")
        a.findViewById<View>(R.id.sendIV).performClick()
        // There is nothing to wait for, so the test sleeps and idles to give any sent message time
        // to come back.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, rows(a).size)
        // Whitespace-only input is left in the field.
        assertEquals("   ", a.findViewById<EditText>(R.id.messageET).text.toString())
    }

    @Test fun caseActionsAreSentAndShown() {
        val a = open()
        listOf(R.id.medicationTV, R.id.ambulanceTV, R.id.cathLabTV).forEach { a.findViewById<View>(it).performClick() }
        // A set comparison, because the three actions may come back in any order.
        waitUntil { rows(a).take(3).mapNotNull { it.message }.toSet() == setOf(ChatMessageCollection.textMedication,
            ChatMessageCollection.textAmbulanceDispatch, ChatMessageCollection.textCathLabReady) }
        assertTrue(rows(a).take(3).all { it.type == "action" && it.userid == user.userid })
    }

    @Test fun galleryAndCameraImagesUploadAndAreSentAsAttachments() {
        val a = open()
        chooseAttachOption(a, 1)
        // The gallery first asks for READ_MEDIA_IMAGES with request code 345. The test grants it
        // and delivers the permission result itself.
        assertEquals(345, shadowOf(a).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        a.onRequestPermissionsResult(345, arrayOf(Manifest.permission.READ_MEDIA_IMAGES), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val gallery = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        shadowOf(a).receiveResult(gallery, RESULT_OK, Intent().setData(Uri.fromFile(image)))
        waitUntil { rows(a)[0].type == "attachment" && rows(a)[0].userid == user.userid }
        // After upload, the attachment's full-size URL must point at the stub server.
        assertTrue(rows(a)[0].attachment!!.fullsizeurl!!.startsWith(StubServer.url))
        // Tapping the user's own attachment opens a dialog showing the full image.
        laidOut(a).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.myAttachmentIV).performClick()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogReceivedAttachmentIV).isShown)

        chooseAttachOption(a, 0)
        val camera = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Camera capture is simulated: xray.png is copied into the cache file named by
        // EXTRA_OUTPUT's last path segment before the OK result is delivered.
        image.copyTo(File(a.cacheDir, output.lastPathSegment!!), true)
        // Remembering the current newest id lets the wait tell the camera upload apart from the
        // earlier gallery one.
        val first = rows(a)[0].activityid
        shadowOf(a).receiveResult(camera, RESULT_OK, null)
        waitUntil { rows(a)[0].activityid != first && rows(a)[0].type == "attachment" }
    }

    @Test fun pickedLocationIsSent() {
        val a = open()
        chooseAttachOption(a, 2)
        val picker = shadowOf(a).nextStartedActivityForResult
        assertEquals(BaiduLocationPickerActivity::class.java.name, picker.intent.component!!.className)
        assertEquals(778, picker.requestCode)
        // The picker's latitude and longitude extras become a "location" row, so 18.52 is expected
        // back as lat.
        shadowOf(a).receiveResult(picker.intent, RESULT_OK, Intent().putExtra("latitude", 18.52).putExtra("longitude", 73.85))
        waitUntil { rows(a)[0].type == "location" && rows(a)[0].userid == user.userid }
        assertEquals(18.52, rows(a)[0].location!!.lat!!, 0.0)
    }

    @Test fun liveLocationSharedShownAndOpensMap() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val a = open()
        val banner = a.findViewById<RecyclerView>(R.id.liveLocationRV)
        val names = { (0 until banner.childCount).map { banner.getChildAt(it).findViewById<TextView>(R.id.participants_name).text.toString() } }
        val shared = call("cases/101/location", Locations::class.java).locations.map { it.username }
        // The banner first lists exactly the server's sharers for case 101, in server order.
        waitUntil { names() == shared }
        chooseAttachOption(a, 3)
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        // A simulated GPS fix starts sharing. The banner then holds only this user, and case 101
        // is stored in listOfCaseWithLocationSharing.
        gps.simulateLocation(android.location.Location(LocationManager.GPS_PROVIDER).apply { latitude = 18.5; longitude = 73.8 })
        waitUntil { (banner.adapter as LiveLocationParticipantsAdapter).locationList.map { it.userid } == listOf(user.userid) }
        waitUntil { names() == listOf("Dr. Anil Rao") }
        assertTrue(AppPreference.listOfCaseWithLocationSharing.liveLocation.any { it.caseid == 101 })
        // Advancing the looper clock by 6 seconds runs delayed work; afterwards the banner must
        // match the server's list again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitUntil { names() == shared }
        // Tapping the first banner row opens MapActivity with request code 789, that sharer's user
        // id and the case JSON.
        banner.getChildAt(0).findViewById<View>(R.id.participants_lay).performClick()
        val map = shadowOf(a).nextStartedActivityForResult
        assertEquals(MapActivity::class.java.name, map.intent.component!!.className)
        assertEquals(789, map.requestCode)
        assertEquals(call("cases/101/location", Locations::class.java).locations[0].userid, map.intent.getIntExtra(Utils.KEY_USER_ID, -1))
        assertEquals(101, Gson().fromJson(map.intent.getStringExtra(Utils.KEY_CASE), Case::class.java).caseid)
    }

    @Test fun aParticipantWhoSharesAgainShowsActiveWithoutTheGreyDot() {
        val priya = call("login", UserBean::class.java, RequestParams("email", "priya.kale@cardionet.test", "password", "pulse123"), null)
        // Priya stops sharing first, so her banner row starts as inactive.
        call("cases/101/location/remove", Response::class.java, RequestParams(), priya)
        val banner = open().findViewById<RecyclerView>(R.id.liveLocationRV)
        val priyaRow = { (0 until banner.childCount).map { banner.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.participants_name).text == "Ms. Priya Kale" } }
        val status = { priyaRow()?.findViewById<TextView>(R.id.live_location_status)?.text?.toString() }
        waitUntil { status() == app.getString(R.string.inactive) }
        // Her location PUT is repeated every second until the update reaches the screen and her
        // row reads active.
        sendEverySecondUntil({ call("cases/101/location", Response::class.java, RequestParams("location", """{"lat":18.54,"lng":73.81}"""), priya, put = true) }) {
            status() == app.getString(R.string.active) }
        // An active row's status icon has no colour filter.
        assertNull(priyaRow()!!.findViewById<ImageView>(R.id.status_IV).colorFilter)
    }

    /**
     * Tapping the header starts the details screen; the test gets back the record of that
     * started-for-result intent.
     */
    private fun openDetails(a: CaseActivity) = a.findViewById<View>(R.id.caseHeaderLayout).performClick()
        .let { shadowOf(a).nextStartedActivityForResult }

    @Test fun caseDetailsResultsRefreshOrCloseTheCase() {
        val case = newCase()
        val a = open(case)
        val details = openDetails(a)
        assertEquals(CaseDetailsActivity::class.java.name, details.intent.component!!.className)
        assertEquals(555, details.requestCode)
        assertEquals(case.caseid, Gson().fromJson(details.intent.getStringExtra(Utils.KEY_CASE_DETAILS), Case::class.java).caseid)
        // The case is renamed on the server before the OK result, so the refreshed title proves a
        // reload happened.
        call("cases/${case.caseid}/update", Response::class.java, RequestParams("case", Gson().toJson(case.apply { patientname = "Asha R. Nair" })), put = true)
        shadowOf(a).receiveResult(details.intent, RESULT_OK, null)
        waitUntil { a.findViewById<TextView>(R.id.caseTitleTV).text.toString() == "Asha R. Nair" }
        // A KEY_LEFT_GROUP result makes the case screen finish with RESULT_OK and return position
        // 3, the value open passed in.
        shadowOf(a).receiveResult(openDetails(a).intent, RESULT_OK, Intent().putExtra(Utils.KEY_LEFT_GROUP, true))
        assertTrue(a.isFinishing)
        assertEquals(RESULT_OK, shadowOf(a).resultCode)
        assertEquals(3, shadowOf(a).resultIntent.getIntExtra(Utils.KEY_OPENED_CASE_POSITION, -1))
    }

    @Test fun newCaseFromEcgOpensDetailsAtOnceAndReportsOk() {
        // With both extras set, the details screen starts straight away and RESULT_OK is already
        // set.
        val a = open(newCase()) { putExtra(Utils.KEY_OPEN_CASE_DETAILS_PAGE, true); putExtra(Utils.KEY_STARTED_FROM_ECG, true) }
        val details = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(CaseDetailsActivity::class.java.name, details.component!!.className)
        assertTrue(details.getBooleanExtra(Utils.KEY_STARTED_FROM_ECG, false))
        assertEquals(RESULT_OK, shadowOf(a).resultCode)
    }

    @Test fun olderPagesLoadOnScrollWithoutRepeats() {
        val case = newCase()
        val first = open(case)
        // 31 chats plus the CASE_STARTED event make 32 activities, two more than the 30-row page,
        // so a second page is needed.
        repeat(31) {
            first.findViewById<EditText>(R.id.messageET).setText("Update $it")
            first.findViewById<View>(R.id.sendIV).performClick()
        }
        waitUntil { rows(first).count { it.type == "chat" } == 31 }
        val a = open(case)
        assertEquals(30, rows(a).count { it.type != "time" })
        laidOut(a).scrollToPosition(rows(a).size)
        // Scrolling to the end loads the offset-30 page. Its 2 older activities join with no
        // repeats (32 distinct ids), and CASE_STARTED is the oldest row.
        waitUntil { laidOut(a); rows(a).count { it.type != "time" } == 32 }
        assertEquals(32, rows(a).mapNotNull { it.activityid }.toSet().size)
        assertEquals("CASE_STARTED", rows(a).last { it.type != "time" }.eventName)
    }

    @Test fun caseOfWhichUserIsNoLongerParticipantReportsSocketError() {
        val vikram = call("login", UserBean::class.java, RequestParams("email", "vikram.patil@cardionet.test", "password", "heart123"), null)
        // Vikram creates a case at centre 4, which the test user is not part of. It is opened with
        // loads false because the feed never fills.
        val case = newCase(vikram, "4")
        val a = open(case, false)
        // The socket's error arrives as a toast with the server's text, and the screen must also
        // show the unauthorized-access message.
        waitUntil { ShadowToast.showedToast("on_error Not a participant of case ${case.caseid}") }
        waitUntil { a.window.decorView.hasText(a.getString(R.string.error_unauthorized_case_access)) }
    }

    /**
     * Depth-first search of the view tree for a TextView whose whole text equals t.
     */
    private fun View.hasText(t: String): Boolean =
        this is TextView && text.toString() == t || this is ViewGroup && (0 until childCount).any { getChildAt(it).hasText(t) }
}
