/*
 * Drives the add-participants screen under Robolectric against StubServer, signed in as one user
 * whose preferences are cleared after each test. Tests open it from the case details screen or
 * straight from an intent holding a new case's JSON. They check the state each row shows after
 * Add, the refusal of a repeat add, the labels of recycled rows on a short screen, and that
 * answers arriving while a screen is stopped still take effect.
 */
package com.norvatra.cardionet.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.gson.Gson
import com.norvatra.cardionet.R
import com.norvatra.cardionet.StubServer
import com.norvatra.cardionet.details.*
import com.norvatra.cardionet.signIn
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.Utils
import com.norvatra.cardionet.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AddParticipantsListActivityTest {
    /**
     * Points the app's URLs at the stub server and resets the snackbar manager before any screen
     * starts.
     */
    @Before fun server() = StubServer.start()
    /**
     * Clearing preferences drops the stored profile, so every test signs in afresh.
     */
    @After fun signOut() = AppPreference.clearPreference()

    @Test fun addedRowsShowTheirStateAndDuplicatesAreRefused() {
        val d = details(newCase(signIn("anil.rao@cardionet.test"), 1))
        waitUntil { d.shown(R.id.actionAddParticipants) }
        d.v(R.id.actionAddParticipants).performClick()
        val request = shadowOf(d).nextStartedActivityForResult
        // Both copies are built from the same intent before anything is added, so stale still
        // lists Rohan as addable when its Add is pressed later.
        val (a, stale) = List(2) { Robolectric.buildActivity(AddParticipantsListActivity::class.java, request.intent).setup().get() }
        val list = a.list(R.id.userRV)
        // Internal: header, rohan; external: header and the five teams of other centres.
        waitUntil { list.adapter!!.itemCount == 8 && stale.list(R.id.userRV).adapter!!.itemCount == 8 }
        assertEquals("Dr. Rohan Iyer (Interventional Cardiologist )", row(list, 1).findViewById<TextView>(R.id.nameTV).text)
        // An internal user becomes a member at once: memberTV shows and the Add button turns
        // INVISIBLE rather than GONE.
        row(list, 1).findViewById<Button>(R.id.actionAdd).performClick()
        waitUntil { row(list, 1).findViewById<View>(R.id.memberTV).visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, row(list, 1).findViewById<View>(R.id.actionAdd).visibility)
        assertEquals("Lakeside Cardiac Team", row(list, 3).findViewById<TextView>(R.id.nameTV).text)
        // Position 3 is the first external team; adding it does not make it a member, it only
        // changes its button text to PENDING.
        row(list, 3).findViewById<Button>(R.id.actionAdd).performClick()
        waitUntil { row(list, 3).findViewById<Button>(R.id.actionAdd).text == "PENDING" }
        // The successful adds set RESULT_OK, and the details screen is later handed that same
        // result so it reloads.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)

        // The stale copy never saw Rohan added, so the attempt must end in the
        // error_already_present snackbar rather than a second add.
        row(stale.list(R.id.userRV), 1).findViewById<Button>(R.id.actionAdd).performClick()
        stale.snack(R.string.error_already_present)
        shadowOf(d).receiveResult(request.intent, Activity.RESULT_OK, null)
        // Feeding the OK result to the details screen makes it reload its participants, which must
        // then show 3 rows.
        waitUntil { d.list(R.id.participantsRV).adapter!!.itemCount == 3 }
    }

    /** On a short screen the rows are recycled as the list scrolls: one that showed PENDING, bound to anyone not yet added, offers Add. */
    @Test @Config(qualifiers = "w411dp-h200dp") fun recycledRowsOfAddedTeamsOfferAddToTheOthers() {
        // Built straight from a case-JSON intent, without going through the details screen.
        val a = Robolectric.buildActivity(AddParticipantsListActivity::class.java, Intent(app, AddParticipantsListActivity::class.java)
            .putExtra(Utils.KEY_CASE_DETAILS, Gson().toJson(newCase(signIn("anil.rao@cardionet.test"), 1)))).setup().get()
        val list = a.list(R.id.userRV)
        waitUntil { list.adapter!!.itemCount == 8 }
        // Adapter positions of the addable rows: 0 and 2 are the two headers, so Rohan is at 1 and
        // the five teams are at 3 to 7.
        val others = mutableListOf(1, 3, 4, 5, 6, 7)
        // A team near the top is added, then the list scrolls down; one near the end, then it scrolls up.
        for ((team, step) in listOf(3 to 50, 6 to -50)) {
            // Scrolls 50 px at a time until the target row is bound; the 200dp-high screen keeps
            // only a few rows bound at once, so holders are reused.
            while (list.findViewHolderForAdapterPosition(team) == null) list.scrollBy(0, step)
            row(list, team).findViewById<Button>(R.id.actionAdd).performClick()
            waitUntil { row(list, team).findViewById<Button>(R.id.actionAdd).text == "PENDING" }
            others -= team
            // Scrolls on in the same direction to the end. Every bound row not yet added must read
            // Add, and its adapter position is the failure message, so a recycled PENDING label
            // would fail here.
            while (list.canScrollVertically(step)) {
                list.scrollBy(0, step)
                others.mapNotNull { list.findViewHolderForAdapterPosition(it) }
                    .forEach { assertEquals("${it.adapterPosition}", a.getString(R.string.action_add), it.itemView.findViewById<Button>(R.id.actionAdd).text) }
            }
        }
    }

    /** As when Edit, the dialer or Home is opened while a request runs: its answer lands while the screen is stopped. */
    @Test fun answersThatLandWhileTheDetailsOrTheAddScreenIsStoppedTakeEffect() {
        val case = newCase(signIn("anil.rao@cardionet.test"), 1)
        val details = Robolectric.buildActivity(CaseDetailsActivity::class.java,
            Intent(app, CaseDetailsActivity::class.java).putExtra(Utils.KEY_CASE_DETAILS, Gson().toJson(case))).setup()
        val d = details.get()
        waitUntil { d.shown(R.id.caseDetailsPage) }
        d.v(R.id.actionEdit).performClick()
        // Returning OK from Edit makes the details screen load again. The screen is then stopped
        // before that answer can arrive.
        shadowOf(d).receiveResult(shadowOf(d).nextStartedActivityForResult.intent, Activity.RESULT_OK, null) // the details load again
        details.pause().stop()
        // The progress bar hiding while the activity is stopped shows the reload answer was
        // applied without waiting for onStart.
        waitUntil { !d.shown(R.id.caseDetailsProgressBar) }
        details.restart().start().resume()
        // After the restart, the loaded page and the add button must both be visible.
        assertTrue(d.shown(R.id.caseDetailsPage) && d.shown(R.id.actionAddParticipants))

        d.v(R.id.actionAddParticipants).performClick()
        val add = Robolectric.buildActivity(AddParticipantsListActivity::class.java, shadowOf(d).nextStartedActivityForResult.intent).setup()
        val list = add.get().list(R.id.userRV)
        waitUntil { list.adapter!!.itemCount == 8 }
        row(list, 1).findViewById<Button>(R.id.actionAdd).performClick()
        // The dialog opened by the Add click is kept so the test can see it close while the screen
        // is stopped.
        val adding = ShadowDialog.getLatestDialog()
        add.pause().stop()
        // Both the dialog closing and RESULT_OK must happen while the add screen is stopped.
        waitUntil { !adding.isShowing && shadowOf(add.get()).resultCode == Activity.RESULT_OK }
        add.restart().start().resume()
        // After resuming, Rohan's row must still show the member label set while stopped.
        assertEquals(View.VISIBLE, row(list, 1).findViewById<View>(R.id.memberTV).visibility)
    }
}
