/*
 * Robolectric tests that sign in real accounts against a local stub server, then build
 * TabsActivity and drive its case and ECG lists, search, accept and reject, pull-to-refresh and
 * socket-driven reloads. Server data is set up first through call, which turns NetworkClient's
 * callback into a blocking return value. The activity is built only after that, either with a
 * saved profile (tabsController) or through the sign-in screen (signInToTabs). Assertions find
 * rows by recursively matching TextView text among attached list children, and poll with waitUntil
 * because replies arrive off the main thread.
 */
package com.norvatra.cardionet.activity

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.loopj.android.http.RequestParams
import com.norvatra.cardionet.R
import com.norvatra.cardionet.StubServer
import com.norvatra.cardionet.adapter.ActivityAdapter
import com.norvatra.cardionet.adapter.CasesAdapter
import com.norvatra.cardionet.details.clickMenu
import com.norvatra.cardionet.details.list
import com.norvatra.cardionet.details.newCase
import com.norvatra.cardionet.details.row
import com.norvatra.cardionet.details.snackbarGone
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.network.CallBack
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.ui.filter.FilterActivity
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.Utils
import com.norvatra.cardionet.chatUntil
import com.norvatra.cardionet.forgetSocketConnection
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
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** The tabs screen (cases, ECGs, search, add, filter, profile) driven from TabsActivity after a real sign-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class TabsActivityTest {
    /** Each test starts as a new app process: with no socket connection yet. */
    @Before fun server() {
        StubServer.start()
        forgetSocketConnection()
    }

    /**
     * Sends one request with a CallBack that stores either the parsed success object or the raw
     * failure JSON string, then polls until one of them is set. Callers therefore get a bean on
     * success and a String on failure. The wait ends only once a non-null value has arrived.
     */
    private fun call(send: (CallBack) -> Unit): Any? {
        var result: Any? = null
        send(object : CallBack {
            override fun <T> successResponse(responseObject: T, apiId: Int, statusCode: Int) { result = responseObject }
            override fun failureResponse(jsonResponse: String, apiId: Int, statusCode: Int) { result = jsonResponse }
        })
        waitUntil { result != null }
        return result
    }

    /**
     * Every account shares the password "heart123". A failed sign-in returns the failure String,
     * so the cast to UserBean throws ClassCastException at once instead of the test going on
     * unsigned.
     */
    private fun login(email: String) = call {
        NetworkClient.postMethod(RuntimeEnvironment.getApplication(), it, RequestParams("email", email, "password", "heart123"), "login", 5601, null, UserBean::class.java)
    } as UserBean

    /**
     * The result is typed Any?: a Case on success or the failure JSON. Callers that need the id
     * cast it, as anAcceptedCaseOpensCaseActivity does.
     */
    private fun createCase(by: UserBean, center: Int, patient: String) = call {
        NetworkClient.postMethod(RuntimeEnvironment.getApplication(), it, RequestParams("case", """{"centerid":$center,"patientname":"$patient","age":60,"gender":"M"}"""),
            "cases/", 5607, by, Case::class.java)
    }

    /** Sana starts the case at Valley Primary Care; it waits for Vikram, the coordinator of its hub. */
    private fun pendingCaseForVikram(patient: String) = createCase(login("sana.joshi@cardionet.test"), 5, patient)

    /**
     * The profile is saved before the activity is built, so setup already runs as the signed-in
     * user. Started activities recorded during setup are then discarded, so started() sees only
     * intents caused by the test's own clicks.
     */
    private fun tabsController(email: String, intent: Intent? = null): ActivityController<TabsActivity> {
        AppPreference.saveUserProfile(login(email))
        return Robolectric.buildActivity(TabsActivity::class.java, intent).setup().also { shadowOf(it.get()).clearNextStartedActivities() }
    }
    private fun tabs(email: String, intent: Intent? = null) = tabsController(email, intent).get()

    /**
     * Depth-first search for a TextView whose whole text equals the given text. For example, a row
     * with a LinearLayout holding a TextView "Tabs Accept" matches "Tabs Accept", but it does not
     * match "Tabs".
     */
    private fun has(v: View, text: String): Boolean = (v is TextView && v.text.toString() == text) || (v is ViewGroup && (0 until v.childCount).any { has(v.getChildAt(it), text) })
    /**
     * Looks only at children currently attached to the RecyclerView. A row scrolled out of view is
     * not found, which is why the paging test scrolls back up before looking for the pending case.
     */
    private fun row(list: RecyclerView, text: String): View? = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { has(it, text) }
    private fun waitRow(list: RecyclerView, text: String): View { waitUntil { row(list, text) != null }; return row(list, text)!! }
    /**
     * Uses the fragment manager's order; the tests treat index 0 as the cases page and index 1 as
     * the ECG page.
     */
    private fun page(tabs: TabsActivity, index: Int) = tabs.supportFragmentManager.fragments[index].requireView()
    /**
     * nextStartedActivity removes the intent it returns, so each call yields the next unseen
     * start.
     */
    private fun started(a: Activity): Intent { var i: Intent? = null; waitUntil { i = shadowOf(a).nextStartedActivity; i != null }; return i!! }
    /**
     * Advances the main looper 200 ms on each poll, so posted work such as a snackbar's appearance
     * runs before the view tree is searched.
     */
    private fun waitShown(a: Activity, text: String) = waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); has(a.window.decorView, text) }
    /**
     * Simulates a swipe without a gesture. It sets the refreshing flag and invokes the layout's
     * private listener by reflection, which calls the same onRefresh the screen registered.
     */
    private fun pull(view: View) {
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).apply { isRefreshing = true }
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * The coordinator gets 32 cases: 31 of its own named "Tabs Page 0" to "Tabs Page 30", plus one
     * pending case. The list therefore needs at least two pages. The suggestions use the same 31
     * matching names: 30 on the first page and the 31st only on the page that is retried.
     */
    @Test fun caseListLoadsTheNextPageOnScrollAndARejectThereReloadsFromTheStart() {
        val vikram = login("vikram.patil@cardionet.test")
        repeat(31) { createCase(vikram, 4, "Tabs Page $it") }
        pendingCaseForVikram("Tabs Late Reject")
        val tabs = tabs("vikram.patil@cardionet.test")
        val list = tabs.findViewById<RecyclerView>(R.id.casesRV)
        // The first page holds exactly 30, so the list has not yet asked for more.
        waitUntil { list.adapter!!.itemCount == 30 }
        failTheNextPage(tabs, list)
        // A count above 30 proves the failed page was requested again after the network returned.
        waitUntil { list.adapter!!.itemCount > 30 }
        // With the app's socket closed, only the reject's own reload runs.
        forgetSocketConnection()
        // Brings the top rows back into the RecyclerView, because row() only sees attached
        // children.
        list.scrollBy(0, -100000)
        waitRow(list, "Tabs Late Reject").findViewById<Button>(R.id.actionReject).performClick()
        ShadowDialog.getLatestDialog().run { findViewById<EditText>(R.id.caseRejectionTV).setText("Transferred"); findViewById<Button>(R.id.actionReject).performClick() }
        // Dropping back to exactly 30 shows the reject replaced the list with a fresh first page
        // instead of appending to the two loaded pages.
        waitUntil { list.adapter!!.itemCount == 30 }
        val cases = (list.adapter as CasesAdapter).cases
        // A reload that kept items from the earlier second page would leave duplicate case ids
        // here.
        assertEquals(30, cases.distinctBy { it.caseid }.size)
        assertEquals("REJECTED", cases.first { it.patientname == "Tabs Late Reject" }.participationstatus)

        // The name suggestions page the same way.
        val page = page(tabs, 0)
        page.findViewById<EditText>(R.id.searchEd).performClick()
        search(page, "Tabs Page")
        val suggestions = page.findViewById<RecyclerView>(R.id.suggestionsRV)
        // Thirty suggestions is the first page of the 31 "Tabs Page" names; the 31st arrives only
        // after the retried page.
        waitUntil { suggestions.adapter!!.itemCount == 30 }
        failTheNextPage(tabs, suggestions)
        waitUntil { suggestions.adapter!!.itemCount == 31 }
    }

    /** Scrolls [list] to its end with the network off, so that its next page fails, then with it back. */
    private fun failTheNextPage(tabs: TabsActivity, list: RecyclerView) {
        // The page load is made to fail by marking the default network inactive while the list is
        // at its end.
        val network = shadowOf(tabs.getSystemService(ConnectivityManager::class.java))
        network.setDefaultNetworkActive(false)
        list.scrollBy(0, 100000)
        network.setDefaultNetworkActive(true)
        // Moving up 100 px and back to the end makes the scroll reach the end a second time, which
        // is what should trigger the retry with the network active.
        list.scrollBy(0, -100)
        list.scrollBy(0, 100000)
    }

    /** On a short screen the 6 ECGs scroll, and their end asks for the page after them (empty). */
    @Test @Config(qualifiers = "w411dp-h400dp")
    fun ecgListAsksAgainForTheNextPageThatFailed() {
        // The h400dp qualifier makes the 6 ECG rows taller than the screen, so scrolling has an
        // end to reach.
        val tabs = tabs("anil.rao@cardionet.test")
        tabs.findViewById<ViewPager>(R.id.container).currentItem = 1
        val list = tabs.findViewById<RecyclerView>(R.id.ecgRV)
        waitUntil { list.adapter!!.itemCount == 6 }
        failTheNextPage(tabs, list)
        // The check reads the request log instead of the item count, because the page after the 6
        // ECGs is empty and changes nothing visible. offset=30 with limit=30 is the request for
        // the second page.
        waitUntil { ShadowLog.getLogsForTag("<<CardioNet>>").any { it.msg.contains("ecgs?offset=30&limit=30") } }
    }

    @Test fun leavingAnOpenedCaseDropsItFromTheList() {
        // Creates a case at centre 5 with user 1 at centre 1 added, so the signed-in user is a
        // participant who can open it.
        val case = newCase(login("sana.joshi@cardionet.test"), 5, 1 to 1)
        val controller = tabsController("anil.rao@cardionet.test")
        val tabs = controller.get()
        val list = tabs.findViewById<RecyclerView>(R.id.casesRV)
        waitRow(list, "Kiran Rao").findViewById<View>(R.id.caseContainer).performClick()
        // The tabs are paused before the case screen exists, as the system would do when another
        // activity comes to the front. The paused tabs' listeners are the ones that must stay
        // quiet.
        controller.pause()
        val opened = shadowOf(tabs).nextStartedActivityForResult.intent
        val caseScreen = Robolectric.buildActivity(CaseActivity::class.java, opened).setup().get()
        caseScreen.findViewById<View>(R.id.caseHeaderLayout).performClick()
        val detailsRequest = shadowOf(caseScreen).nextStartedActivityForResult.intent
        val details = Robolectric.buildActivity(CaseDetailsActivity::class.java, detailsRequest).setup().get()
        waitUntil { details.list(R.id.participantsRV).adapter!!.itemCount == 3 }
        // Opens the action menu on participant row 2 and picks the leave entry from its popup.
        row(details.list(R.id.participantsRV), 2).findViewById<View>(R.id.participantsActionItem).performClick()
        details.clickMenu(R.string.text_leave_case)
        waitUntil { details.isFinishing }
        // The socket's USER_LEFT reaches the case screen while the tabs are paused and hear nothing.
        waitUntil { (caseScreen.findViewById<RecyclerView>(R.id.activityRV).adapter as ActivityAdapter).getActivity(0).eventName == "USER_LEFT" }
        // Hands the details screen's result to the case screen, which then finishes itself.
        shadowOf(caseScreen).receiveResult(detailsRequest, shadowOf(details).resultCode, shadowOf(details).resultIntent)
        assertTrue(caseScreen.isFinishing)
        controller.resume()
        // The tabs receive the case screen's result only after resuming, matching the real return
        // order. The reload that follows must drop the case.
        shadowOf(tabs).receiveResult(opened, shadowOf(caseScreen).resultCode, shadowOf(caseScreen).resultIntent)
        // Checking for itemCount > 0 as well rules out passing on a list that is only momentarily
        // empty during the reload.
        waitUntil { list.adapter!!.itemCount > 0 && (list.adapter as CasesAdapter).cases.none { it.caseid == case.caseid } }
        // The case screen reported the USER_LEFT as read, and the server answers a non-participant's report quietly.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowToast.showedToast("on_error Not a participant of case ${case.caseid}"))
    }

    /** Signs in on [login], the sign-in screen, and opens the tabs that it starts. */
    private fun signInToTabs(email: String, login: LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()): ActivityController<TabsActivity> {
        // Signs in through the LoginActivity form, so the app's own sign-in path runs instead of a
        // profile saved by the test.
        login.findViewById<EditText>(R.id.emailET).setText(email)
        login.findViewById<EditText>(R.id.passwordET).setText("heart123")
        login.findViewById<Button>(R.id.actionLogin).performClick()
        // The returned controller is already set up with the intent the sign-in screen started.
        return Robolectric.buildActivity(TabsActivity::class.java, started(login)).setup()
    }

    /** [email] writes in case 101 over a socket of its own, once a second until [list] shows it in the row of 101. */
    private fun chatInCase101(email: String, list: RecyclerView) {
        // System.nanoTime makes the message unique, so an earlier identical last message cannot
        // satisfy the check.
        val message = "Socket news ${System.nanoTime()}"
        // The chat is sent with the other user's own token on a separate socket, and is repeated
        // until the row of case 101 shows it.
        chatUntil(login(email).token, 101 to message) { row(list, "Ramesh Kulkarni")?.findViewById<TextView>(R.id.lastMessageTV)?.text.toString() == message }
    }

    /** As [chatInCase101], and each chat that the tabs heard reloaded the list once. */
    private fun chatInCase101ReloadsTheListOnce(list: RecyclerView) {
        // Old broadcasts are cleared first, so only those caused by this chat are counted.
        val app = shadowOf(RuntimeEnvironment.getApplication()).apply { clearBroadcastIntents() }
        chatInCase101("meera.shah@cardionet.test", list)
        val heard = app.broadcastIntents.filter { it.action == Utils.KEY_NEW_ACTIVITY_RECEIVED }
        val chats = heard.map { Gson().fromJson(it.getStringExtra(Utils.KEY_ACTIVITY), com.norvatra.cardionet.bean.Activity::class.java).activityid }
        // Every activity id must appear once. A second registered receiver would deliver each chat
        // twice.
        assertEquals(chats.distinct(), chats)
        // Exactly one KEY_NEW_CASE broadcast, and thus one list reload, must follow each chat that
        // was heard.
        assertEquals(chats.size, app.broadcastIntents.count { it.action == Utils.KEY_NEW_CASE })
    }

    @Test fun afterHomeAndBackAChatReloadsTheListOnce() {
        val tabs = signInToTabs("anil.rao@cardionet.test")
        val list = tabs.get().findViewById<RecyclerView>(R.id.casesRV)
        waitRow(list, "Ramesh Kulkarni")
        // Runs the full home-and-back lifecycle sequence. If resuming added listeners without
        // removing the old ones, the chat check would see duplicates.
        tabs.pause().stop().restart().start().resume()
        chatInCase101ReloadsTheListOnce(list)
    }

    @Test fun afterACaseWasOpenedAndClosedTwiceAChatReloadsTheListOnce() {
        val tabs = signInToTabs("anil.rao@cardionet.test")
        val list = tabs.get().findViewById<RecyclerView>(R.id.casesRV)
        // Each round runs the lifecycle calls in the system's order: tabs paused, case screen
        // created, tabs stopped, case finished and paused, tabs restarted and resumed, then the
        // case screen stopped and destroyed.
        repeat(2) {
            waitRow(list, "Ramesh Kulkarni").findViewById<View>(R.id.caseContainer).performClick()
            tabs.pause()
            val case = Robolectric.buildActivity(CaseActivity::class.java, shadowOf(tabs.get()).nextStartedActivityForResult.intent).setup()
            tabs.stop()
            case.get().finish()
            case.pause()
            tabs.restart().start().resume()
            case.stop().destroy()
        }
        chatInCase101ReloadsTheListOnce(list)
    }

    @Test fun aSecondUserSignedInAfterLogOutHearsTheirCases() {
        val first = signInToTabs("meera.shah@cardionet.test")
        first.get().findViewById<View>(R.id.actionMenuLogout).performClick()
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, started(first.get())).setup().get()
        // The first tabs screen is destroyed before the logout is confirmed, so nothing from the
        // first session stays alive.
        first.pause().stop().destroy()
        profile.findViewById<View>(R.id.logoutBtn).performClick()
        // Confirms the logout dialog, after which the profile screen starts the sign-in screen
        // that the second user uses.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.viewLL).performClick()
        val login = Robolectric.buildActivity(LoginActivity::class.java, started(profile)).setup().get()
        val list = signInToTabs("anil.rao@cardionet.test", login).get().findViewById<RecyclerView>(R.id.casesRV)
        waitRow(list, "Ramesh Kulkarni")
        chatInCase101("rohan.iyer@cardionet.test", list)
        // A socket still holding the first user's token would raise this error toast.
        assertFalse(ShadowToast.showedToast("on_error Invalid token"))
    }

    @Test fun caseListReloadsOnPullAndOnNewCaseBroadcast() {
        val tabs = tabs("vikram.patil@cardionet.test")
        val list = tabs.findViewById<RecyclerView>(R.id.casesRV)
        waitUntil { list.childCount > 0 }
        // The pending case is created after the first load, so it can appear only through a
        // reload.
        pendingCaseForVikram("Tabs Refresh")
        pull(page(tabs, 0))
        waitRow(list, "Tabs Refresh")
        pendingCaseForVikram("Tabs Broadcast")
        // The broadcast alone, with no pull, must trigger a reload that shows the second case.
        tabs.sendBroadcast(Intent(Utils.KEY_NEW_CASE))
        waitRow(list, "Tabs Broadcast")
    }

    @Test fun acceptingAPendingCaseOpensIt() {
        pendingCaseForVikram("Tabs Accept")
        val tabs = tabs("vikram.patil@cardionet.test")
        waitRow(tabs.findViewById(R.id.casesRV), "Tabs Accept").findViewById<Button>(R.id.actionAccept).performClick()
        val intent = started(tabs)
        assertEquals(CaseActivity::class.java.name, intent.component!!.className)
        // Accepting starts CaseActivity directly, flagged as just accepted, and carries the case
        // with its updated status.
        assertTrue(intent.getBooleanExtra(Utils.KEY_CASE_ACCEPTED, false))
        val case = Gson().fromJson(intent.getStringExtra(Utils.KEY_CASE), Case::class.java)
        assertEquals("Tabs Accept" to "ACCEPTED", case.patientname to case.participationstatus)
    }

    @Test fun rejectNeedsAReason() {
        pendingCaseForVikram("Tabs Reject")
        val tabs = tabs("vikram.patil@cardionet.test")
        val list = tabs.findViewById<RecyclerView>(R.id.casesRV)
        waitRow(list, "Tabs Reject").findViewById<Button>(R.id.actionReject).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // With an empty reason the dialog stays open, as the next assertion checks.
        dialog.findViewById<Button>(R.id.actionReject).performClick()
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.caseRejectionTV).setText("No cath lab bed free")
        dialog.findViewById<Button>(R.id.actionReject).performClick()
        // With a reason the dialog closes, and the row later shows the REJECTED status from the
        // server.
        assertFalse(dialog.isShowing)
        waitUntil { row(list, "Tabs Reject")?.findViewById<TextView>(R.id.participantStatusTV)?.text == "REJECTED" }
    }

    @Test fun anAcceptedCaseOpensCaseActivity() {
        // The coordinator creates this case itself at its own centre 4, so the row opens on a tap
        // instead of offering accept and reject.
        val id = (createCase(login("vikram.patil@cardionet.test"), 4, "Tabs Open") as Case).caseid
        val tabs = tabs("vikram.patil@cardionet.test")
        waitRow(tabs.findViewById(R.id.casesRV), "Tabs Open").findViewById<View>(R.id.caseContainer).performClick()
        val intent = started(tabs)
        assertEquals(CaseActivity::class.java.name, intent.component!!.className)
        assertEquals(id, Gson().fromJson(intent.getStringExtra(Utils.KEY_CASE), Case::class.java).caseid)
    }

    @Test fun ecgTabRefreshesOpensAnEcgAndOnlyToastsSkippedOrErroredOnes() {
        val tabs = tabs("anil.rao@cardionet.test")
        tabs.findViewById<ViewPager>(R.id.container).currentItem = 1
        val list = tabs.findViewById<RecyclerView>(R.id.ecgRV)
        waitRow(list, "P-5506, Farhan Sheikh")
        pull(page(tabs, 1))
        // Waiting for the spinner to stop ensures the clicks below hit rows from the refreshed
        // list.
        waitUntil { !page(tabs, 1).findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing }
        row(list, "P-5505, Leela Gokhale")!!.findViewById<View>(R.id.container).performClick()
        waitShown(tabs, tabs.getString(R.string.desc_skipped_ecg))
        // Waits for the first snackbar to leave, so the errored message is checked on its own
        // snackbar and not while queued behind the first.
        tabs.snackbarGone()
        row(list, "P-5506, Farhan Sheikh")!!.findViewById<View>(R.id.container).performClick()
        waitShown(tabs, tabs.getString(R.string.desc_errored_ecg))
        // Neither the skipped nor the errored ECG may start an activity.
        assertNull(shadowOf(tabs).nextStartedActivity)
        row(list, "P-5504, Arjun Nair")!!.findViewById<View>(R.id.container).performClick()
        val intent = started(tabs)
        // A normal ECG opens EcgActivity with its id "1004" as a string extra.
        assertEquals(EcgActivity::class.java.name to "1004", intent.component!!.className to intent.getStringExtra(Utils.KEY_ECG_ID))
    }

    /**
     * Sets the text and fires IME_ACTION_SEARCH directly on the field, the same path as the
     * keyboard's search key.
     */
    private fun search(view: View, text: String) = view.findViewById<EditText>(R.id.searchEd).run { setText(text); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }

    @Test fun caseSearchNeedsThreeCharactersFindsNonLatinNamesThenAPickedNameFiltersTheList() {
        createCase(login("anil.rao@cardionet.test"), 1, "Zoë Śarmā")
        val tabs = tabs("anil.rao@cardionet.test")
        val list = tabs.findViewById<RecyclerView>(R.id.casesRV)
        waitRow(list, "Ramesh Kulkarni")
        val page = page(tabs, 0)
        page.findViewById<EditText>(R.id.searchEd).performClick()
        // Two characters are below the three-character minimum, so an error message is shown
        // instead of a search.
        search(page, "Su")
        waitShown(tabs, tabs.getString(R.string.invalid_search_input_error_text))
        search(page, "zzz")
        waitUntil { page.findViewById<View>(R.id.noSuggestionView).isShown }
        // The lowercase query "śarmā" must match the stored name "Zoë Śarmā", so matching ignores
        // case in non-Latin letters.
        search(page, "śarmā")
        waitRow(page.findViewById(R.id.suggestionsRV), "Zoë Śarmā")
        search(page, "sunita")
        waitRow(page.findViewById(R.id.suggestionsRV), "Sunita Deshmukh").performClick()
        // Picking a suggestion filters the list to that name: the picked row is present and the
        // row of case 101 is gone.
        waitUntil { row(list, "Sunita Deshmukh") != null && row(list, "Ramesh Kulkarni") == null }
        // Back leaves the filtered state and restores the full list.
        tabs.onBackPressed()
        waitRow(list, "Ramesh Kulkarni")
    }

    @Test fun ecgSearchByPatientIdFiltersTheList() {
        val tabs = tabs("anil.rao@cardionet.test")
        tabs.findViewById<ViewPager>(R.id.container).currentItem = 1
        val list = tabs.findViewById<RecyclerView>(R.id.ecgRV)
        waitRow(list, "P-5503, Kavita More")
        val page = page(tabs, 1)
        page.findViewById<EditText>(R.id.searchEd).performClick()
        // Switches the search to patient id before typing, so "5504" matches the "P-5504" entry.
        page.findViewById<View>(R.id.patientID).performClick()
        search(page, "5504")
        waitRow(page.findViewById(R.id.suggestionsRV), "P-5504").performClick()
        // A child count of exactly 1 shows the list was narrowed to the picked patient.
        waitUntil { row(list, "P-5504, Arjun Nair") != null && list.childCount == 1 }
        tabs.onBackPressed()
        waitRow(list, "P-5503, Kavita More")
    }

    @Test fun addButtonOpensCreateCaseWithCentersAndFilterIconOpensFilters() {
        val tabs = tabs("meera.shah@cardionet.test")
        waitRow(tabs.findViewById(R.id.casesRV), "Ramesh Kulkarni")
        tabs.findViewById<View>(R.id.addCaseFab).performClick()
        val create = started(tabs)
        assertEquals(CreateCaseActivity::class.java.name, create.component!!.className)
        // The create screen receives the user's centres as a JSON string extra.
        assertTrue(create.getStringExtra(Utils.KEY_CENTERS)!!.contains("Riverside Clinic"))
        page(tabs, 0).findViewById<View>(R.id.filterIv).performClick()
        val filter = started(tabs)
        // The filter screen is told which tab opened it through the serializable "tabType" extra.
        assertEquals(FilterActivity::class.java.name to TabTypes.CASES, filter.component!!.className to filter.getSerializableExtra("tabType"))
    }

    @Test fun profileShowsTheUserAndLogOutReturnsToSignIn() {
        val tabs = tabs("meera.shah@cardionet.test")
        tabs.findViewById<View>(R.id.actionMenuLogout).performClick()
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, started(tabs)).setup().get()
        listOf("Meera Shah", "9800000003", "meera.shah@cardionet.test", "App Version: 2.10.0").forEach { assertTrue(it, has(profile.window.decorView, it)) }
        profile.findViewById<View>(R.id.logoutBtn).performClick()
        // The token is read before confirming, because the confirm clears the saved profile.
        val token = AppPreference.getUserProfile()!!.token
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.viewLL).performClick()
        assertNull(AppPreference.getUserProfile())
        assertEquals(LoginActivity::class.java.name, started(profile).component!!.className)
        assertTrue(profile.isFinishing)
        // Reuses the old token on a plain HTTP request. The 401 shows logout also ended the
        // session on the server.
        val again = URL(StubServer.url + "users/centers").openConnection() as HttpURLConnection
        again.setRequestProperty(profile.getString(R.string.text_token_header_key), token)
        assertEquals(401, again.responseCode)
    }

    @Test fun removedFromCaseAlertShowsItsMessage() {
        // With these two extras in its starting intent, the tabs screen shows an alert carrying
        // the given message when it opens.
        val intent = Intent(RuntimeEnvironment.getApplication(), TabsActivity::class.java)
            .putExtra(Utils.KEY_USER_REMOVED_CASE, true).putExtra(Utils.KEY_USER_REMOVED_CASE_MESSAGE, "You were removed from case 101")
        tabs("meera.shah@cardionet.test", intent)
        val alert = ShadowDialog.getLatestDialog()
        assertTrue(alert.isShowing && has(alert.window!!.decorView, "You were removed from case 101"))
    }
}
