/*
 * Drives FilterActivity as the tabs open it, with the choreographer paused so frames run only when
 * the test advances the main looper. Signed in as Anil, a tab's filter icon starts the screen, and
 * options are ticked in the category and option lists. close() then hands the result to
 * TabsActivity before onResume. The tests compare FilterUtils.getFilterParams, the request logged
 * under the app's tag, and the rows shown. direct() starts the screen without the tabs to test the
 * date-picker limits and the centre list's errors, search and paging.
 */
package com.norvatra.cardionet.ui.filter

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.R as M
import com.norvatra.cardionet.signIn
import com.norvatra.cardionet.R
import com.norvatra.cardionet.StubServer
import com.norvatra.cardionet.activity.TabTypes
import com.norvatra.cardionet.activity.TabsActivity
import com.norvatra.cardionet.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

/** The filter screen from each tab's filter icon, signed in as Anil (hub coordinator, City Heart Hospital). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class FilterActivityTest {
    /**
     * The Intent the tabs started, kept so close() can deliver the result for it.
     */
    private lateinit var request: Intent
    private lateinit var tabs: ActivityController<TabsActivity>

    // The filter bindings re-bind every frame, so frames run only when the test advances the clock.
    @Before fun setUp() { StubServer.start(); ShadowChoreographer.setPaused(true) }
    /**
     * FilterUtils.getInstance() is shared, so the filters are cleared after each test.
     */
    @After fun tearDown() { FilterUtils.getInstance()?.clearFilter() }

    /**
     * Advances the main looper 100 ms, which runs the paused choreographer's frames and any posted
     * work.
     */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    /**
     * Each poll runs frames first, since nothing re-binds while the clock stands still.
     */
    private fun until(done: () -> Boolean) = waitUntil { frames(); done() }
    /**
     * Searches a view tree for a TextView whose text contains the given text.
     */
    private fun has(v: View, text: String): Boolean = (v is TextView && v.text.contains(text)) || (v is ViewGroup && (0 until v.childCount).any { has(v.getChildAt(it), text) })
    /**
     * Only attached children are searched, so a row off screen counts as not shown.
     */
    private fun row(list: RecyclerView, text: String) = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { has(it, text) }
    private fun shows(list: RecyclerView, vararg names: String) = names.all { row(list, it) != null }
    /**
     * The date offset days from today in yyyy-MM-dd, as the query string carries it; day(0) is
     * today.
     */
    private fun day(offset: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().apply { add(Calendar.DATE, offset) }.time)
    private fun params(tab: TabTypes) = FilterUtils.getInstance()!!.getFilterParams(tab)

    /**
     * Opens the tabs on the page at index and waits until the row named first is shown.
     */
    private fun tab(index: Int, first: String): View {
        signIn("anil.rao@cardionet.test")
        tabs = Robolectric.buildActivity(TabsActivity::class.java).setup()
        frames()
        tabs.get().findViewById<ViewPager>(R.id.container).currentItem = index
        frames()
        // The fragment list is taken to follow the pager's page order.
        val page = tabs.get().supportFragmentManager.fragments[index].requireView()
        until { shows(list(page), first) }
        return page
    }

    /**
     * Case pages hold casesRV and ECG pages hold ecgRV.
     */
    private fun list(page: View): RecyclerView = page.findViewById(R.id.casesRV) ?: page.findViewById(R.id.ecgRV)

    /** Opens the filter screen from the tab's icon, as Android starts it. */
    private fun open(page: View): FilterActivity {
        page.findViewById<View>(R.id.filterIv).performClick()
        request = checkNotNull(shadowOf(tabs.get()).nextStartedActivity)
        // The tabs are paused and stopped, as when a new screen covers them.
        tabs.pause().stop()
        return start(request)
    }

    private fun start(intent: Intent) = Robolectric.buildActivity(FilterActivity::class.java, intent).setup().get().also { frames() }

    /** The filter icon's Intent without the tabs; FilterUtils is made as TabsActivity makes it. */
    private fun direct(tab: TabTypes, beforeStart: () -> Unit = {}): FilterActivity {
        signIn("anil.rao@cardionet.test")
        // FilterUtils must exist before the screen starts.
        FilterUtils.newInstance(RuntimeEnvironment.getApplication())
        // beforeStart runs after sign-in and FilterUtils but before the screen is created, for
        // example to cut the network.
        beforeStart()
        return start(Intent(RuntimeEnvironment.getApplication(), FilterActivity::class.java).putExtra("tabType", tab))
    }

    /** Taps a category, then (if given) an option's radio button or checkbox. */
    private fun pick(filter: FilterActivity, category: String, option: String? = null) {
        val categories = filter.findViewById<RecyclerView>(R.id.filterCategoryRv)
        until { row(categories, category) != null }
        row(categories, category)!!.performClick()
        val options = filter.findViewById<RecyclerView>(R.id.filterTypeOptionsRv)
        // The option row's first child is its radio button or checkbox.
        option?.let { until { row(options, it) != null }; ((row(options, it) as ViewGroup).getChildAt(0) as CompoundButton).performClick() }
        frames()
    }

    /** Back on the tabs, the result arrives before onResume, as on Android. */
    private fun close(filter: FilterActivity, button: Int): Int {
        filter.findViewById<View>(button).performClick()
        assertTrue(filter.isFinishing)
        // restart runs onRestart and onStart; the result is then delivered before resume, the
        // order Android uses.
        tabs.restart()
        shadowOf(tabs.get()).receiveResult(request, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
        tabs.resume()
        return shadowOf(filter).resultCode
    }

    /**
     * Requests are matched by the end of their logged URL.
     */
    private fun requested(path: String) = ShadowLog.getLogsForTag("<<CardioNet>>").any { it.msg.endsWith(path) }

    @Test fun caseFiltersChangeTheRequestAndReloadTheList() {
        val page = tab(0, "Mohan Pawar")
        var filter = open(page)
        pick(filter, "Unattended cases", "Show unattended cases")
        pick(filter, "Date Range")
        filter.findViewById<View>(R.id.rbLast7Days).performClick()
        assertEquals(Activity.RESULT_OK, close(filter, R.id.apply_filter_btn))
        // Last 7 days runs from day(-6) at 00:00 to today at 23:59, seven dates in all.
        val week = "&startdate=${day(-6)}T00:00:00.000Z&enddate=${day(0)}T23:59:00.000Z"
        assertEquals("$week&userParticipationStatus=PENDING", params(TabTypes.CASES))
        until { shows(list(page), "Sunita Deshmukh") && !shows(list(page), "Ramesh Kulkarni") && !shows(list(page), "Mohan Pawar") }
        // The list was reloaded with offset 0 and exactly these parameters.
        assertTrue(requested("cases?limit=30&offset=0$week&userParticipationStatus=PENDING"))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.filtersActiveIndicator).visibility)

        filter = open(page)
        // Picking it again unticks it, so the PENDING parameter goes away while the date range
        // stays.
        pick(filter, "Unattended cases", "Show unattended cases")
        pick(filter, "Tag", "STEMI")
        pick(filter, "Severity", "Abnormal")
        close(filter, R.id.apply_filter_btn)
        // The STEMI tag is sent as STEMI_CRITICAL inside a JSON array, after the dates and
        // severity.
        assertEquals("$week&severity=ABNORMAL&tags=[\"STEMI_CRITICAL\"]", params(TabTypes.CASES))
        until { shows(list(page), "Ramesh Kulkarni") && !shows(list(page), "Sunita Deshmukh") && !shows(list(page), "Mohan Pawar") }
    }

    @Test fun ecgFiltersChangeTheRequestAndReloadTheList() {
        val page = tab(1, "Kavita More")
        val filter = open(page)
        pick(filter, "Centers", "City Heart Hospital")
        pick(filter, "ECG Status", "Abnormal")
        pick(filter, "Tag", "STEMI")
        pick(filter, "Date Range")
        filter.findViewById<View>(R.id.rbLast15Days).performClick()
        close(filter, R.id.apply_filter_btn)
        // Last 15 days starts at day(-14), and City Heart Hospital is sent as centerid=1 after the
        // status and tags.
        val expected = "&startdate=${day(-14)}T00:00:00.000Z&enddate=${day(0)}T23:59:00.000Z&status=ABNORMAL&tags=[\"STEMI_CRITICAL\"]&centerid=1"
        assertEquals(expected, params(TabTypes.ECGs))
        until { shows(list(page), "Ramesh Kulkarni", "Arjun Nair") && !shows(list(page), "Kavita More") }
        assertTrue(requested("ecgs?offset=0&limit=30$expected"))

        // Reopened with City ticked, a search keeps Lakeside's own row (not City's row rebound to it).
        val again = open(page)
        val hubs = again.findViewById<RecyclerView>(R.id.filterTypeOptionsRv)
        until { shows(hubs, "Lakeside Cardiac Institute") }
        val lakeside = row(hubs, "Lakeside Cardiac Institute")
        again.findViewById<EditText>(R.id.hubSearch).setText("lake")
        until { hubs.childCount == 1 }
        // The same view object must still hold Lakeside's row after the search.
        assertSame(lakeside, hubs.getChildAt(0))
    }

    @Test fun closeKeepsTheFiltersAndClearEmptiesThem() {
        val page = tab(0, "Mohan Pawar")
        var filter = open(page)
        pick(filter, "Unattended cases", "Show unattended cases")
        close(filter, R.id.apply_filter_btn)
        until { shows(list(page), "Sunita Deshmukh") && !shows(list(page), "Mohan Pawar") }

        filter = open(page)
        pick(filter, "Severity", "Critical")
        // Closing without applying returns RESULT_CANCELED and keeps the earlier filter, not the
        // Critical pick.
        assertEquals(Activity.RESULT_CANCELED, close(filter, R.id.close_btn))
        assertEquals("&userParticipationStatus=PENDING", params(TabTypes.CASES))

        filter = open(page)
        // Clearing returns RESULT_OK with empty parameters, and then the full list comes back and
        // the indicator is hidden.
        assertEquals(Activity.RESULT_OK, close(filter, R.id.clear_filter_btn))
        assertEquals("", params(TabTypes.CASES))
        until { shows(list(page), "Mohan Pawar", "Sunita Deshmukh") }
        assertEquals(View.GONE, page.findViewById<View>(R.id.filtersActiveIndicator).visibility)
    }

    /**
     * The custom range opens a MaterialDatePicker under this tag; its dialog holds the fields used
     * below.
     */
    private fun picker(filter: FilterActivity) = (filter.supportFragmentManager.findFragmentByTag("DATE RANGE PICKER") as MaterialDatePicker<*>).requireDialog()

    /** Types a date into the picker's text field; returns whether the picker takes it. */
    private fun type(filter: FilterActivity, offset: Int): Boolean {
        val dialog = picker(filter)
        // Switches the picker to text input if it opened on the calendar.
        if (dialog.findViewById<TextInputLayout>(M.id.mtrl_picker_text_input_date) == null) dialog.findViewById<View>(M.id.mtrl_picker_header_toggle).performClick()
        frames()
        dialog.findViewById<TextInputLayout>(M.id.mtrl_picker_text_input_date).editText!!
            .setText(SimpleDateFormat("MM/dd/yyyy", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DATE, offset) }.time))
        frames()
        // Confirm stays disabled while the typed date is one the picker refuses.
        return dialog.findViewById<View>(M.id.confirm_button).isEnabled
    }

    @Test fun customDatesStayWithin183DaysBackAndA30DaySpan() {
        val filter = direct(TabTypes.CASES)
        pick(filter, "Date Range")
        filter.findViewById<View>(R.id.rbCustom).performClick()
        frames()
        val range = filter.findViewById<View>(R.id.dateTimeViewContainer)
        range.findViewById<View>(R.id.from_view).performClick()
        frames()
        // 184 days back and tomorrow are refused, and 183 days back is the earliest start
        // accepted.
        assertFalse(type(filter, -184))
        assertFalse(type(filter, 1))
        assertTrue(type(filter, -183))
        picker(filter).findViewById<View>(M.id.confirm_button).performClick()
        frames()
        val from = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(Calendar.getInstance().apply { add(Calendar.DATE, -183) }.time)
        assertTrue(has(range.findViewById(R.id.from_view), from))
        range.findViewById<View>(R.id.to_view).performClick()
        frames()
        // The end may be at most 30 days after the start: day -153 is taken and day -152 is
        // refused.
        assertFalse(type(filter, -183 + 31))
        assertTrue(type(filter, -183 + 30))
        picker(filter).findViewById<View>(M.id.confirm_button).performClick()
        frames()
        filter.findViewById<View>(R.id.apply_filter_btn).performClick()
        // A custom start begins at 00:01, not at the 00:00 of the preset ranges.
        assertEquals("&startdate=${day(-183)}T00:01:00.000Z&enddate=${day(-153)}T23:59:00.000Z", params(TabTypes.CASES))
    }

    @Test fun centerListReloadsAfterAnErrorAndItsSearchFallsBackToTheServer() {
        val network = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        // The network is off before the screen starts, so the first centre load fails.
        val filter = direct(TabTypes.ECGs) { network.setDefaultNetworkActive(false) }
        val reload = filter.findViewById<View>(R.id.reloadBtn)
        assertTrue(reload.isShown && has(filter.findViewById(R.id.emptyView), filter.getString(R.string.text_hub_list_fetch_error)))
        network.setDefaultNetworkActive(true)
        reload.performClick()
        val hubs = filter.findViewById<RecyclerView>(R.id.filterTypeOptionsRv)
        until { shows(hubs, "City Heart Hospital", "Lakeside Cardiac Institute") }
        val search = filter.findViewById<EditText>(R.id.hubSearch)
        search.setText("city")
        // A keyword matching loaded centres narrows the shown list.
        until { shows(hubs, "City Heart Hospital") && !shows(hubs, "Lakeside Cardiac Institute") }
        search.setText("Riverside")
        until { hubs.childCount == 0 && filter.findViewById<View>(R.id.emptyView).visibility == View.VISIBLE }
        // A keyword matching no loaded centre is sent to the server with limit 30 and offset 0,
        // and the empty view shows.
        assertTrue(requested("users/centers?keyword=Riverside&limit=30&offset=0"))
        search.setText("Lakeside")
        until { shows(hubs, "Lakeside Cardiac Institute") }
        // The Lakeside keyword is also sent to the server, and the centre is shown again.
        assertTrue(requested("users/centers?keyword=Lakeside&limit=30&offset=0"))
    }

    /** A next page of centres that fails (offline) is asked for again by the next scroll; the screen is short enough to scroll. */
    @Test @Config(qualifiers = "w411dp-h800dp") fun failedCenterPageIsFetchedOnTheNextScroll() {
        val network = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        val filter = direct(TabTypes.ECGs)
        val hubs = filter.findViewById<RecyclerView>(R.id.filterTypeOptionsRv)
        // The first page holds 30 centres.
        until { hubs.adapter!!.itemCount == 30 }
        network.setDefaultNetworkActive(false)
        hubs.scrollBy(0, 100000)
        // Scrolling to the end while offline leaves no progress shown at the bottom.
        assertEquals(View.GONE, filter.findViewById<View>(R.id.bottomProgress).visibility)
        network.setDefaultNetworkActive(true)
        // Scrolling back and down again asks for the failed page once more, which adds 3 centres
        // for 33 in all.
        hubs.scrollBy(0, -100)
        hubs.scrollBy(0, 100000)
        until { hubs.adapter!!.itemCount == 33 }
    }
}
