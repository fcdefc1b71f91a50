/*
 * Tests the case creation form under Robolectric against the stub server, opening it either the
 * way the case tab does, with the user's centres as JSON, or from the intent the ECG screen
 * starts. The shared create step taps create, waits for the form to finish with RESULT_OK and
 * takes the new case id from the result. It then checks the attachment count on the server and
 * looks the case up in the user's case list. The server is started before each test and the stored
 * preferences are cleared after it.
 */
package com.norvatra.cardionet.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.google.gson.Gson
import com.norvatra.cardionet.R
import com.norvatra.cardionet.StubServer
import com.norvatra.cardionet.bean.Attachments
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.bean.Cases
import com.norvatra.cardionet.bean.Centers
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.details.*
import com.norvatra.cardionet.signIn
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.Utils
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CreateCaseActivityTest {
    @Before fun server() = StubServer.start()
    @After fun signOut() = AppPreference.clearPreference()

    /** The form as the case tab opens it, with the user's centres. */
    private fun fromTab(user: UserBean) = Robolectric.buildActivity(CreateCaseActivity::class.java,
        Intent(app, CreateCaseActivity::class.java).putExtra(Utils.KEY_CENTERS, Gson().toJson(get(user, "users/centers", Centers::class.java))))
        .setup().get()

    /** Creates the case and checks it is in the user's case list with [attachments] images; returns it. */
    private fun create(c: CreateCaseActivity, user: UserBean, attachments: Int): Case {
        settle()
        c.v(R.id.actionCreateCase).performClick()
        waitUntil { c.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(c).resultCode)
        // If the extra is missing the id is -1, and the lookup below then finds no case and fails
        // the test.
        val id = shadowOf(c).resultIntent.getIntExtra(Utils.KEY_CASE_ID, -1)
        assertEquals(attachments, get(user, "cases/$id/attachments", Attachments::class.java).attachments.size)
        // A limit of 500 from offset 0 fetches the list in one page; first throws when the new id
        // is not in it.
        return get(user, "cases?limit=500&offset=0", Cases::class.java).cases.first { it.caseid == id }
    }

    /**
     * Spinner selections are by index, filling every field the form needs before two images are
     * attached and one is removed again.
     */
    @Test fun createsFromTheCaseTabWithUploadedImages() {
        val anil = signIn("anil.rao@cardionet.test")
        val c = fromTab(anil)
        c.select(R.id.centerSpinner, 1)
        c.type(R.id.patientNameTV, "Asha Menon")
        c.type(R.id.patientAgeTV, "47")
        c.select(R.id.genderSpinner, 2)
        c.select(R.id.severitySpinner, 1)
        c.select(R.id.tagSpinner, 1)
        c.type(R.id.bpTV, "140/90")
        val strip = c.list(R.id.attachmentRV)
        // The strip starts with only the add tile at row 0, and each pass adds one image, so after
        // pass i it holds i + 1 rows: 2, then 3.
        for (i in 1..2) {
            row(strip, 0).findViewById<View>(R.id.addNewAttachmentIV).performClick()
            val uri = Uri.parse("content://media/external/images/$i")
            // Each fake gallery uri is backed by the stub server's xray.png, then returned to the
            // form as if the picker had answered with RESULT_OK.
            shadowOf(c.contentResolver).registerInputStream(uri, File("stubs/server/images/xray.png").inputStream())
            shadowOf(c).receiveResult(shadowOf(c).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            waitUntil { strip.adapter!!.itemCount == i + 1 }
        }
        // Removing row 1 leaves the add tile and one image, 2 rows, so the created case is
        // expected to have 1 attachment on the server.
        row(strip, 1).findViewById<View>(R.id.removeAttachmentIV).performClick()
        assertEquals(2, strip.adapter!!.itemCount)
        val case = create(c, anil, 1)
        assertEquals("Asha Menon" to listOf("STEMI_CRITICAL", "CRITICAL"), case.patientname to case.tags)
    }

    /** Anil works at City Heart Hospital, the hub of Riverside Clinic, whose ECG 1003 he is shown. */
    @Test fun createsFromAHubUsersSpokeEcgPrefilledAndTheEcgOpensTheCase() {
        // The ECG screen's start-case button opens the form for result with that intent, prefilled
        // from ECG 1003. An age of 49 and a strip of 2 rows mean one image plus the add tile.
        val anil = signIn("anil.rao@cardionet.test")
        val ecg = Robolectric.buildActivity(EcgActivity::class.java, Intent(app, EcgActivity::class.java).putExtra(Utils.KEY_ECG_ID, "1003")).setup().get()
        waitUntil { ecg.shown(R.id.actionStartCase) }
        ecg.v(R.id.actionStartCase).performClick()
        waitUntil { shadowOf(ecg).peekNextStartedActivityForResult() != null }
        val request = shadowOf(ecg).nextStartedActivityForResult
        val c = Robolectric.buildActivity(CreateCaseActivity::class.java, request.intent).setup().get()
        settle()
        assertEquals("49" to 2, c.text(R.id.patientAgeTV) to c.list(R.id.attachmentRV).adapter!!.itemCount)
        // The created case is expected to keep the ECG id and to show an ACCEPTED participation
        // status.
        val id = create(c, anil, 1).also { assertEquals("1003" to "ACCEPTED", it.ecgid to it.participationstatus) }.caseid
        // Handing the form's result back to the ECG screen is what makes it open CaseActivity for
        // the new case id.
        shadowOf(ecg).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(c).resultIntent)
        waitUntil { shadowOf(ecg).peekNextStartedActivityForResult() != null }
        val opened = shadowOf(ecg).nextStartedActivityForResult.intent
        assertEquals(CaseActivity::class.java.name, opened.component!!.className)
        assertEquals(id, Gson().fromJson(opened.getStringExtra(Utils.KEY_CASE), Case::class.java).caseid)
    }

    /**
     * Only the age is filled and no centre is picked, so create is refused with the origin-centre
     * error and the form stays open.
     */
    @Test fun missingCentreIsRefused() {
        val c = fromTab(signIn("anil.rao@cardionet.test"))
        c.type(R.id.patientAgeTV, "47")
        c.v(R.id.actionCreateCase).performClick()
        c.snack(R.string.error_origin_center_required)
        assertFalse(c.isFinishing)
    }
}
