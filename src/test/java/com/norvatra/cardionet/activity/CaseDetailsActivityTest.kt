/*
 * Drives the case details screen under Robolectric against the stub server, which is started
 * before every test. Each test creates or fetches a case through the server, opens the details
 * screen for it and waits until server data shows before acting. Participant actions go through a
 * row's action item and then a popup menu entry, and closing goes through the action menu into a
 * dialog. Outcomes are checked on the finishing activity's result code and intent, and again by
 * reading the case back from the server.
 */
package com.norvatra.cardionet.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.google.gson.Gson
import com.norvatra.cardionet.R
import com.norvatra.cardionet.StubServer
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.details.*
import com.norvatra.cardionet.login
import com.norvatra.cardionet.signIn
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.Utils
import com.norvatra.cardionet.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CaseDetailsActivityTest {
    @Before fun server() = StubServer.start()
    @After fun signOut() = AppPreference.clearPreference() // the stored profile outlives the test

    /**
     * The page counts as loaded once the patient name matches the one the cases made through
     * newCase carry; the test on case 101 waits on its own name instead.
     */
    private fun loaded(a: Activity) = waitUntil { a.text(R.id.patientNameTV) == "Kiran Rao" }
    /**
     * Positions are zero-based adapter positions in the participants list, and item is a string
     * resource id naming the menu entry to pick after the row's action item opens the menu.
     */
    private fun rowMenu(a: Activity, position: Int, item: Int) {
        row(a.list(R.id.participantsRV), position).findViewById<View>(R.id.participantsActionItem).performClick()
        a.clickMenu(item)
    }

    /**
     * The case is created by sana at centre 5 while anil is the signed-in user, so the first load
     * shows only the retry button. Once anil is added as a participant the retry loads the page,
     * and the edit, menu and add-participant actions are all expected to show for him.
     */
    @Test fun detailsLoadOnRetryAfterFailureWithCoordinatorControls() {
        val sana = login("sana.joshi@cardionet.test")
        val case = newCase(sana, 5)
        val anil = signIn("anil.rao@cardionet.test")
        val a = details(case)
        waitUntil { a.shown(R.id.caseDetailsRetryButton) }
        assertFalse(a.shown(R.id.caseDetailsPage))
        // The trailing arguments alternate field name and value: centerid 5, addeduserid anil's
        // id, addedusercenterid 1.
        post(sana, "cases/${case.caseid}/participants", "centerid", 5, "addeduserid", anil.userid!!, "addedusercenterid", 1)
        a.v(R.id.caseDetailsRetryButton).performClick()
        loaded(a)
        // Each expected string lines up by position with the view id in the list below, so
        // reordering one list without the other breaks the check.
        assertEquals(listOf("Valley Primary Care", "120/80", "ABNORMAL", "Sinus rhythm"),
            listOf(R.id.centerNameTV, R.id.bpTV, R.id.ecgStatusTV, R.id.norvatraDiagnosisTV).map { a.text(it) })
        assertTrue(listOf(R.id.caseDetailsPage, R.id.actionEdit, R.id.actionMenu, R.id.actionAddParticipants).all { a.shown(it) })
    }

    /**
     * Case 101 is fetched as the signed-in user and opened directly, and its status is expected to
     * read CRITICAL.
     */
    @Test fun theCriticalTagWinsOverTheSeverity() {
        val a = details(get(signIn("anil.rao@cardionet.test"), "cases/101", Case::class.java))
        waitUntil { a.text(R.id.patientNameTV) == "Ramesh Kulkarni" }
        assertEquals("CRITICAL", a.text(R.id.ecgStatusTV))
    }

    @Test fun attachmentOpensFullSizeAndCloses() {
        val a = details(newCase(signIn("anil.rao@cardionet.test"), 1))
        // The case made at centre 1 is expected to carry exactly one attachment, so the first row
        // is the image to open.
        waitUntil { a.list(R.id.attachmentRV).adapter!!.itemCount == 1 }
        row(a.list(R.id.attachmentRV), 0).findViewById<View>(R.id.attachmentIV).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Picasso's dispatcher batches on a delay, so the clock must move.
        waitUntil { settle(); dialog.findViewById<View>(R.id.dialogReceivedAttachmentProgressbar).visibility == View.GONE }
        val image = dialog.findViewById<ImageView>(R.id.dialogReceivedAttachmentIV).drawable as BitmapDrawable
        assertEquals(64, image.bitmap.width) // xray.png itself, not the 48px broken-image icon
        dialog.findViewById<View>(R.id.dialogClose).performClick()
        assertFalse(dialog.isShowing)
    }

    /**
     * newCase gets extra participants as (user id to centre id) pairs, here anil and user 6, both
     * at centre 1.
     */
    @Test fun participantsCallRemoveAndLeave() {
        val sana = login("sana.joshi@cardionet.test")
        val a = details(newCase(sana, 5, signIn("anil.rao@cardionet.test").userid!! to 1, 6 to 1))
        loaded(a)
        assertEquals(4, a.list(R.id.participantsRV).adapter!!.itemCount) // the hub's coordinator, sana, anil, rohan
        // Row 1 is sana, so Call is expected to start a dial intent for that participant's number
        // without placing the call.
        rowMenu(a, 1, R.string.call)
        val dial = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to Uri.parse("tel:9800000005"), dial.action to dial.data)
        // Row 3, user 6, is removed, which drops the list to 3; anil then sits at row 2 and
        // leaves, which finishes the screen with RESULT_OK and the left-group flag set.
        rowMenu(a, 3, R.string.action_remove)
        waitUntil { a.list(R.id.participantsRV).adapter!!.itemCount == 3 }
        rowMenu(a, 2, R.string.text_leave_case)
        waitUntil { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(shadowOf(a).resultIntent.getBooleanExtra(Utils.KEY_LEFT_GROUP, false))
    }

    /**
     * User 6 is signed in as a plain member, so the coordinator actions are hidden, yet the row
     * menu still offers Remove. The server refuses the request, the error snackbar shows and the
     * list keeps its three rows.
     */
    @Test fun memberWithoutCoordinatorRightsGetsServerErrorOnRemove() {
        val sana = login("sana.joshi@cardionet.test")
        signIn("rohan.iyer@cardionet.test")
        val a = details(newCase(sana, 5, 6 to 1))
        loaded(a)
        assertFalse(a.shown(R.id.actionEdit) || a.shown(R.id.actionMenu))
        rowMenu(a, 0, R.string.action_remove)
        a.snack(R.string.error_no_coordinator)
        assertEquals(3, a.list(R.id.participantsRV).adapter!!.itemCount)
    }

    /**
     * Waits for the page first, because the action menu is only tapped once the case has loaded;
     * the dialog returned is the most recent one shown.
     */
    private fun closeDialog(a: Activity): Dialog {
        loaded(a)
        a.v(R.id.actionMenu).performClick()
        a.clickMenu(R.string.action_close_case)
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Choosing the No radio button and typing a reason lets Close succeed. The result intent then
     * carries the case as JSON with status Closed, and a KEY_NEW_CASE broadcast is sent.
     */
    @Test fun closingSendsReasonAndArrivalThenReturnsOk() {
        val anil = signIn("anil.rao@cardionet.test")
        val case = newCase(anil, 1)
        val a = details(case)
        val dialog = closeDialog(a)
        dialog.findViewById<View>(R.id.noRadioButton).performClick()
        dialog.findViewById<EditText>(R.id.caseCloseTV).setText("Referred to Lakeside")
        dialog.findViewById<View>(R.id.actionClose).performClick()
        waitUntil { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("Closed", Gson().fromJson(shadowOf(a).resultIntent.getStringExtra(Utils.KEY_CASE_DETAILS), Case::class.java).status)
        assertTrue(shadowOf(a.application).broadcastIntents.any { it.action == Utils.KEY_NEW_CASE })
        // The case is read straight from the server with the token header so the stored status and
        // arrival answer are checked in the raw JSON.
        val raw = URL(StubServer.url + "cases/${case.caseid}").openConnection()
            .apply { setRequestProperty(a.getString(R.string.text_token_header_key), anil.token) }.getInputStream().reader().readText()
        assertTrue(raw, raw.contains("\"status\":\"Closed\"") && raw.contains("\"ispatientarrived\":\"no\""))
    }

    /**
     * Neither a reason nor an arrival answer is given. Close then leaves the dialog open and the
     * screen running, and the server still holds the case as Open.
     */
    @Test fun emptyCloseReasonIsRefused() {
        val anil = signIn("anil.rao@cardionet.test")
        val case = newCase(anil, 1)
        val a = details(case)
        val dialog = closeDialog(a)
        dialog.findViewById<View>(R.id.actionClose).performClick()
        settle()
        assertTrue(dialog.isShowing && !a.isFinishing)
        assertEquals("Open", get(anil, "cases/${case.caseid}", Case::class.java).status)
    }
}
