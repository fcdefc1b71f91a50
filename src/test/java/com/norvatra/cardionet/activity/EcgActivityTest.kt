/*
 * Exercises the ECG screen under Robolectric with the same user signed in before every test. The
 * open helper starts the screen for an ECG id and waits until its content is visible. Tests tap
 * controls and follow the intents the screen starts: the measurement dialog, the report screen,
 * the case screen and the create form. Messages the screen shows are collected with
 * EcgPush.messages on the content view, and the main looper is advanced by hand so delayed work
 * such as countdowns and message timeouts runs.
 */
package com.norvatra.cardionet.activity

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.gson.Gson
import com.norvatra.cardionet.EcgPush
import com.norvatra.cardionet.R
import com.norvatra.cardionet.StubServer
import com.norvatra.cardionet.signIn
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.utils.Utils
import com.norvatra.cardionet.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EcgActivityTest {
    @Before fun setUp() { signIn("anil.rao@cardionet.test") }

    private fun open(ecgId: String): EcgActivity {
        val intent = Intent(Intent.ACTION_VIEW).putExtra(Utils.KEY_ECG_ID, ecgId)
        val activity = Robolectric.buildActivity(EcgActivity::class.java, intent).setup().get()
        waitUntil { activity.findViewById<View>(R.id.ecgContainerSV).visibility == View.VISIBLE }
        return activity
    }

    /**
     * Converts the CharSequence to a String so assertEquals compares it with expected strings.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * ECG 1001 already has case 101, so the start-case button is labelled go-to-case. Age and
     * gender render as "58y | M", and the measurement dialog shows a value of 104.
     */
    @Test fun detailsMeasurementsReportAndItsCase() {
        val activity = open("1001")
        assertEquals("Riverside Clinic", text(activity, R.id.centreName))
        assertEquals("Ramesh Kulkarni", text(activity, R.id.patient_name))
        assertEquals("58y | M", text(activity, R.id.ageGender))
        assertEquals("Inferior wall STEMI", text(activity, R.id.diagnosis))
        assertEquals(activity.getString(R.string.text_go_to_case), text(activity, R.id.actionStartCase))

        activity.findViewById<View>(R.id.measurementIV).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("104", dialog.findViewById<TextView>(R.id.vr).text.toString())
        dialog.findViewById<View>(R.id.close).performClick()
        assertFalse(dialog.isShowing)

        // Expanding the report passes the full-size and thumbnail URLs as extras; building the
        // report screen from that intent should load the image and hide its progress bar.
        activity.findViewById<View>(R.id.expandReport).performClick()
        val report = shadowOf(activity).nextStartedActivity
        assertTrue(report.getStringExtra(Utils.KEY_IMAGE_URL)!!.endsWith("/images/ecg.png"))
        assertTrue(report.getStringExtra(Utils.KEY_THUMB__IMAGE_URL)!!.endsWith("/images/ecg_thumb.png"))
        val screen = Robolectric.buildActivity(EcgReportActivity::class.java, report).setup().get()
        waitUntil { screen.findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE }
        assertNotNull(screen.findViewById<ImageView>(R.id.ecgImageView).drawable)
        screen.findViewById<View>(R.id.back).performClick()
        assertTrue(screen.isFinishing)

        // With a case present, the button opens CaseActivity with case 101 and the
        // started-from-ECG flag instead of the create form.
        activity.findViewById<Button>(R.id.actionStartCase).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(CaseActivity::class.java.name, opened.component!!.className)
        assertEquals(101, Gson().fromJson(opened.getStringExtra(Utils.KEY_CASE), Case::class.java).caseid)
        assertTrue(opened.getBooleanExtra(Utils.KEY_STARTED_FROM_ECG, false))
    }

    /**
     * ECG 1007 fails to load, so the retry button shows. A tap hides it at once, and it comes back
     * when the repeated load fails too.
     */
    @Test fun aFailedLoadOffersRetryWhichRepeatsIt() {
        val activity = Robolectric.buildActivity(EcgActivity::class.java, Intent().putExtra(Utils.KEY_ECG_ID, "1007")).setup().get()
        val retry = activity.findViewById<View>(R.id.retryButton)
        waitUntil { retry.visibility == View.VISIBLE }
        // The collector is attached after the first failure is already showing, and after the
        // retry exactly one message, the not-found text, is expected in it.
        val shown = EcgPush.messages(activity.findViewById(android.R.id.content))
        retry.performClick()
        assertEquals(View.GONE, retry.visibility)
        waitUntil { retry.visibility == View.VISIBLE }
        // Two seconds of looper time pass so any further message would be recorded before the
        // count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf("ECG not found"), shown)
    }

    /**
     * Both screens load ECG 1002 before either prioritises it. The first request succeeds and
     * relabels the control; the second screen still offers the action, and the server answers with
     * the already-prioritised message.
     */
    @Test fun prioritiseSucceedsAndAStaleScreenGetsOneRefusal() {
        val first = open("1002")
        val stale = open("1002")
        for (screen in listOf(first, stale)) {
            screen.findViewById<View>(R.id.priorityOption).performClick()
            val shown = EcgPush.messages(screen.findViewById(android.R.id.content))
            screen.findViewById<View>(R.id.prioritizeEcgTv).performClick()
            waitUntil { shown.isNotEmpty() }
            // Idling two seconds before checking size 1 makes sure each tap produced a single
            // message, not one followed by a duplicate.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(1, shown.size)
            if (screen === first) {
                assertEquals("ECG prioritised", shown[0])
                assertEquals(screen.getString(R.string.ecg_prioritized), text(screen, R.id.prioritizeEcgTv))
            } else assertEquals("This ECG is already prioritised", shown[0])
        }
    }

    /**
     * ECG 1003 opens with the countdown showing and the request control disabled; two hours of
     * main-looper time runs the countdown out, hides the timer and enables the request.
     */
    @Test fun countdownRunsThenTheRequestIsOpen() {
        val activity = open("1003")
        val request = activity.findViewById<TextView>(R.id.prioritizeEcgTv)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.prioritizeEcgTimerLay).visibility)
        assertFalse(request.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.prioritizeEcgTimerLay).visibility)
        assertTrue(request.isEnabled)
    }

    /**
     * ECG 1005 has no case, so the button starts the create form. It passes a case as JSON
     * carrying the ECG id, with the ECG image as its first attachment.
     */
    @Test fun startCaseWithoutACaseCreatesOneAndOpensIt() {
        val activity = open("1005")
        activity.findViewById<Button>(R.id.actionStartCase).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val create = shadowOf(activity).nextStartedActivity
        assertEquals(CreateCaseActivity::class.java.name, create.component!!.className)
        val case = Gson().fromJson(create.getStringExtra(Utils.KEY_CREATE_CASE), Case::class.java)
        assertEquals("1005", case.ecgid)
        assertTrue(case.attachments!![0].fullsizeurl!!.endsWith("/images/ecg.png"))

        // Returning RESULT_OK with case id 101 makes the screen fetch that case and open
        // CaseActivity with the open-details flag.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, Intent().putExtra(Utils.KEY_CASE_ID, 101))
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(CaseActivity::class.java.name, opened.component!!.className)
        assertEquals(101, Gson().fromJson(opened.getStringExtra(Utils.KEY_CASE), Case::class.java).caseid)
        assertTrue(opened.getBooleanExtra(Utils.KEY_OPEN_CASE_DETAILS_PAGE, false))
    }

    /**
     * The network is off when the form's result arrives, so fetching the new case fails and
     * nothing is started. A later tap then opens CaseActivity directly rather than the create
     * form, so the case is not created a second time.
     */
    @Test fun aFailedFetchOfTheNewCaseLeavesTheButtonToOpenItAndNoSecondCreation() {
        val activity = open("1005")
        activity.findViewById<Button>(R.id.actionStartCase).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val create = shadowOf(activity).nextStartedActivity
        val network = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        network.setDefaultNetworkActive(false)
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, Intent().putExtra(Utils.KEY_CASE_ID, 101))
        // Draining the main looper while offline lets the failed fetch finish before the network
        // comes back.
        shadowOf(Looper.getMainLooper()).idle()
        network.setDefaultNetworkActive(true)
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.findViewById<Button>(R.id.actionStartCase).performClick()
        assertEquals(CaseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
