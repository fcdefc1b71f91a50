/*
 * Tests the case edit screen, reached from the details page of a case newly created for the
 * signed-in user. The open helper taps edit on the details page and builds EditCaseDetails from
 * the intent the details page started for result, returning both screens. A successful save
 * finishes the edit screen with RESULT_OK, and the details page reloads only once that result is
 * handed back to it. The server is started before each test and preferences are cleared after.
 */
package com.norvatra.cardionet.activity

import android.app.Activity
import android.view.View
import android.widget.Spinner
import com.norvatra.cardionet.R
import com.norvatra.cardionet.StubServer
import com.norvatra.cardionet.details.*
import com.norvatra.cardionet.signIn
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EditCaseDetailsTest {
    @Before fun server() = StubServer.start()
    @After fun signOut() = AppPreference.clearPreference()

    /** The details page of a new case of anil's, and the edit screen its edit action opens. */
    private fun open(): Pair<CaseDetailsActivity, EditCaseDetails> {
        val d = details(newCase(signIn("anil.rao@cardionet.test"), 1))
        waitUntil { d.shown(R.id.actionEdit) }
        d.v(R.id.actionEdit).performClick()
        // peek leaves the request queued, so the save test can take it later with
        // nextStartedActivityForResult and deliver the edit screen's result back.
        val e = Robolectric.buildActivity(EditCaseDetails::class.java, shadowOf(d).peekNextStartedActivityForResult().intent).setup().get()
        settle()
        return d to e
    }

    @Test fun savedEditReloadsDetailsAndBackAsksFirst() {
        val (d, e) = open()
        // The form opens prefilled from the case: age 58 and gender at spinner index 1.
        assertEquals("58" to 1, e.text(R.id.patientAgeTV) to e.findViewById<Spinner>(R.id.genderSpinner).selectedItemPosition)
        // Back first asks for confirmation, and choosing cancel in that dialog keeps the edit
        // screen open.
        e.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.actionCancel).performClick()
        assertFalse(e.isFinishing)
        e.type(R.id.patientAgeTV, "61")
        e.type(R.id.bpTV, "130/85")
        e.v(R.id.actionEditCreateCase).performClick()
        waitUntil { e.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(e).resultCode)
        // The result is handed back with no data, and the details page is expected to reload, so
        // the age part of age/gender starts with 61.
        shadowOf(d).receiveResult(shadowOf(d).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitUntil { d.text(R.id.ageGenderTV).startsWith("61/") }
        assertEquals("130/85", d.text(R.id.bpTV))
    }

    /**
     * Each round breaks one field while the ones before it are already valid, so every tap must
     * report that field's own error. Index 0 of a spinner counts as no choice, and a pressure of
     * "130" without a second value is refused.
     */
    @Test fun missingFieldsAreRefusedOneByOne() {
        val e = open().second
        fun refused(error: Int) {
            e.snackbarGone()
            e.v(R.id.actionEditCreateCase).performClick()
            e.snack(error)
        }
        e.type(R.id.patientAgeTV, "")
        refused(R.string.error_patient_age_required)
        e.type(R.id.patientAgeTV, "61")
        e.select(R.id.genderSpinner, 0)
        refused(R.string.error_patient_gender_required)
        e.select(R.id.genderSpinner, 2)
        e.select(R.id.severitySpinner, 0)
        refused(R.string.error_patient_severity_required)
        e.select(R.id.severitySpinner, 2)
        e.select(R.id.tagSpinner, 0)
        refused(R.string.error_case_tag_required)
        e.select(R.id.tagSpinner, 1)
        e.type(R.id.bpTV, "130")
        refused(R.string.error_enter_valid_bp)
        assertFalse(e.isFinishing)
    }
}
