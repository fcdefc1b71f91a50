/*
 * Shows one ECG record, fetched from the server using the id passed in the intent, and lets the
 * user open or create a case for it and request urgent prioritization. onCreate reads the id and
 * sends the ECG request. Every network reply comes back through successResponse or
 * failureResponse, keyed by an api id, and each branch updates the views or starts another
 * activity. The loaded Ecg is kept in ecgDetails and read by the click handlers, the case flow and
 * the prioritization timer, so most actions expect the details request to have succeeded first.
 * Case screens report back through onActivityResult, and a broadcast receiver, active between
 * onStart and onStop, records a case id created elsewhere.
 */
package com.norvatra.cardionet.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.ApiResponse
import com.norvatra.cardionet.bean.Attachment
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.bean.Ecg
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.callbacks.CounterCallBack
import com.norvatra.cardionet.extention.Extensions.isNumeric
import com.norvatra.cardionet.network.CallBack
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.CounterClass
import com.norvatra.cardionet.utils.EcgDetailsEvents
import com.norvatra.cardionet.utils.EcgPrioritizeEvents
import com.norvatra.cardionet.utils.FirebaseAnalyticsManager
import com.norvatra.cardionet.utils.Utils

import java.text.ParseException
import java.util.ArrayList

/**
 * Serves as its own network CallBack and as the CounterCallBack for the prioritization countdown,
 * so the requests and the timer it starts report back into this same instance.
 */
class EcgActivity : AppCompatActivity(), CallBack, CounterCallBack {
    /**
     * Request codes that onActivityResult tells apart: the first is for the create-case screen and
     * the second for an opened case screen.
     */
    private val REQUEST_CREATE_NEW_CASE = 345
    private val REQUEST_OPEN_CASE = 456

    /**
     * Read once, when the activity is constructed, and passed with every request made here.
     */
    private var userBean: UserBean? = AppPreference.getUserProfile()
    /**
     * Set from the intent in getIntentDetails. It also serves to reject ECG replies whose ecgid
     * differs from it.
     */
    private var ecgId: String? = null
    private var progressDialog: Dialog? = null
    /**
     * The last Ecg reply. It is null until the details load, and the case-start paths read it with
     * !!, so they expect it to be loaded before they run.
     */
    private var ecgDetails: Ecg? = null
    /**
     * Copied from the displayed Ecg in populateEcgDetails and sent as center_id in the analytics
     * bundle. It is null before the details load.
     */
    private var centerId: String? = null
    /**
     * Set to true while an attachment or case request is pending, and back to false when its reply
     * or failure arrives.
     */
    private var isApiCallInProgress: Boolean = false
    /**
     * The countdown started by setRequestEcgPrioritize, kept so that onDestroy can cancel it.
     */
    private var counter: CountDownTimer? = null

    /**
     * Handles the case-created broadcast. When the intent carries a case id other than -1, it
     * stores the id on ecgDetails and relabels the start button, so the next tap opens that case
     * instead of creating a new one.
     */
    private val onNewActivityReceived = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val caseId = intent.getIntExtra(Utils.KEY_CASE_ID, -1)
            if (caseId != -1) {
                ecgDetails!!.caseid = caseId.toString()
                findViewById<Button>(R.id.actionStartCase).text = getString(R.string.text_go_to_case)
            }
        }
    }

    /**
     * Generic failure overload that only forwards to the interface default. Failures that carry a
     * status code are handled by the three-argument overload further down.
     */
    override fun <T> failureResponse(response: T, apiId: Int) {
        super.failureResponse(response, apiId)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The order matters: the progress dialog is built first, then ecgId is read from the
        // intent, and getEcgDetails depends on that ecgId to send its request.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ecg)
        initializeItems()
        getIntentDetails()
        setClickEventListener()
        getEcgDetails()
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter()
        filter.addAction(Utils.KEY_ECG_NEW_CASE_CREATED)
        // Registered in onStart and unregistered in onStop, so it is registered once, while started.
        ContextCompat.registerReceiver(
            this, onNewActivityReceived, filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStop() {
        super.onStop()
        // Because the receiver is unregistered here, case-created broadcasts sent while the screen
        // is stopped are not seen by this activity.
        unregisterReceiver(onNewActivityReceived)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the prioritization countdown, so that it no longer calls onTick on a destroyed
        // activity.
        counter?.cancel()
    }

    /**
     * A new case id from the create screen is stored and the button relabelled. The case is then
     * fetched so it can be opened with full details, and KEY_NEW_CASE is broadcast. A successful
     * return from an opened case closes this screen with RESULT_OK as well, which passes the
     * result on to the screen that started this one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CREATE_NEW_CASE && resultCode == RESULT_OK && data != null) {
            val caseId = data.getIntExtra(Utils.KEY_CASE_ID, -1)
            if (caseId != -1) {
                ecgDetails!!.caseid = caseId.toString()
                findViewById<Button>(R.id.actionStartCase).text = getString(R.string.text_go_to_case)
                progressDialog!!.show()
                isApiCallInProgress = true
                NetworkClient.getMethod(
                        this, this,
                        "cases/$caseId", NetworkClient.GET_CASE_DETAIL_ID, userBean, Case::class.java
                )
                sendBroadcast(Intent(Utils.KEY_NEW_CASE))
            }
        } else if (requestCode == REQUEST_OPEN_CASE && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }

    /**
     * Builds the loading dialog that the attachment and case requests show and dismiss, then
     * cancels the notification posted with id 0.
     */
    private fun initializeItems() {
        progressDialog = Utils.getProgressLoader(
                this, getString(R.string.loading),
                getString(R.string.pleaseWait)
        )
        val notificationManager = this
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(0)
    }

    /**
     * Without an ECG id, the screen shows an error and closes itself three seconds later.
     * getEcgDetails then sends no request, so the main spinner stays visible until the screen
     * closes.
     */
    private fun getIntentDetails() {
        ecgId = intent.getStringExtra(Utils.KEY_ECG_ID)
        if (ecgId.isNullOrEmpty()) {
            Utils.showErrorToast(this, getString(R.string.text_error_ecgid))
            Handler(Looper.getMainLooper()).postDelayed({
                finish()
            }, 3000)
        }
    }

    /**
     * Wires every control on the screen. Each handler reads ecgDetails at click time, so a tap
     * made before the details load sees null.
     */
    private fun setClickEventListener() {
        findViewById<ImageButton>(R.id.back).setOnClickListener { finish() }
        findViewById<RelativeLayout>(R.id.expandReport).setOnClickListener {
            FirebaseAnalyticsManager.publishEvents(
                    EcgDetailsEvents.EXPAND_ECG.value
                    , getAnalyticsBundle()
            )
            // The report screen receives both the full-image URL and the thumbnail URL. When there
            // is no full-image URL, only an error toast is shown.
            if (!ecgDetails?.imageurl.isNullOrEmpty()) {
                val intent = Intent(this, EcgReportActivity::class.java)
                intent.putExtra(Utils.KEY_IMAGE_URL, ecgDetails!!.imageurl)
                intent.putExtra(Utils.KEY_THUMB__IMAGE_URL, ecgDetails!!.imageThumbnailUrl)
                startActivity(intent)
            } else
                Utils.showErrorToast(this, getString(R.string.text_unable_to_fetch_image))
        }
        findViewById<Button>(R.id.retryButton).setOnClickListener {
            getEcgDetails()
        }
        findViewById<ImageView>(R.id.measurementIV).setOnClickListener {
            // The dialog opens only when the loaded ECG has measurements. populateEcgDetails also
            // hides this icon when there are none.
            if (ecgDetails != null && ecgDetails!!.measurements != null) {
                showMeasurementDialog()
                FirebaseAnalyticsManager.publishEvents(
                        EcgDetailsEvents.MEASUREMENT_ICON_CLICK.value
                        , getAnalyticsBundle()
                )
            }
        }
        findViewById<Button>(R.id.actionStartCase).setOnClickListener {
            FirebaseAnalyticsManager.publishEvents(
                    EcgDetailsEvents.START_CASE.value
                    , getAnalyticsBundle()
            )
            // When there is no case yet, the ECG's attachment is fetched first, and its reply or
            // failure opens case creation. When there is a case id, the case screen opens with a
            // Case that holds only that id; for example, caseid "42" becomes a Case with caseid
            // 42.
            if (ecgDetails?.caseid.isNullOrEmpty()) {
                isApiCallInProgress = true
                progressDialog!!.show()
                NetworkClient.getMethod(
                        this@EcgActivity, this@EcgActivity,
                        "attachments/ecg/" + ecgDetails!!.ecgid, NetworkClient.GET_ECG_ATTACHMENT_API_ID, userBean, Attachment::class.java
                )
            } else {
                val intent = Intent(this, CaseActivity::class.java)
                val case = Case()
                case.caseid = Integer.parseInt(ecgDetails?.caseid!!)
                intent.putExtra(Utils.KEY_CASE, Gson().toJson(case))
                intent.putExtra(Utils.KEY_STARTED_FROM_ECG, true)
                startActivityForResult(intent, REQUEST_OPEN_CASE)
            }
        }
        // Tapping the priority icon shows the prioritization overlay, and tapping the overlay
        // itself hides it again. The nullable lookups skip wiring if a view is not found.
        findViewById<ImageView?>(R.id.priorityOption)?.setOnClickListener {
            findViewById<RelativeLayout>(R.id.prioritizeEcgLl).visibility = View.VISIBLE
        }

        findViewById<RelativeLayout?>(R.id.prioritizeEcgLl)?.setOnClickListener {
            findViewById<RelativeLayout?>(R.id.prioritizeEcgLl)?.visibility = View.GONE
        }

        // The handler compares the label with the prioritized string. Once the ECG is prioritized,
        // a tap only closes the menu; otherwise it sends the request. The menu closes in both
        // cases.
        findViewById<TextView?>(R.id.prioritizeEcgTv)?.setOnClickListener {
            if (findViewById<TextView>(R.id.prioritizeEcgTv).text ==
                    this@EcgActivity.getString(R.string.ecg_prioritized)
            ) {
                hidePrioritizationMenu()
            } else {
                requestEcgPrioritize()
            }
            hidePrioritizationMenu()
        }
    }

    /**
     * Shows the main spinner and hides the content and the retry button before requesting
     * ecgs/<id>. The reply arrives under ECG_API_ID. The retry button calls this method again.
     */
    private fun getEcgDetails() {
        findViewById<ProgressBar>(R.id.mainProgressBar).visibility = View.VISIBLE
        findViewById<Button>(R.id.retryButton).visibility = View.GONE
        findViewById<ScrollView>(R.id.ecgContainerSV).visibility = View.INVISIBLE
        if (!ecgId.isNullOrEmpty())
            NetworkClient.getMethod(
                    this, this,
                    "ecgs/$ecgId", NetworkClient.ECG_API_ID, userBean, Ecg::class.java
            )
    }

    @SuppressLint("SetTextI18n")
    private fun populateEcgDetails(ecgDetails: Ecg?) {
        centerId = ecgDetails?.centerid
        findViewById<ScrollView>(R.id.ecgContainerSV).visibility = View.VISIBLE
        findViewById<Button>(R.id.retryButton).visibility = View.GONE
        findViewById<ProgressBar>(R.id.mainProgressBar).visibility = View.GONE
        findViewById<Button>(R.id.actionStartCase).visibility = View.VISIBLE
        ecgDetails?.apply {
            findViewById<TextView>(R.id.centreName).text = ecgDetails.centername
            val patientId = ecgDetails.patientid
                    ?.let { if (it.isEmpty()) " -" else it } ?: " -"

            val patientName = ecgDetails.patientName?.let {
                if (it.isEmpty())
                    "- "
                else
                    it
            } ?: "- "


            findViewById<TextView>(R.id.patient_id).text = patientId
            findViewById<TextView>(R.id.patient_name).text = patientName
            val gender = Utils.getGender(ecgDetails.gender)?.getShortGenderName() ?: "-"
            val age = ecgDetails.age?.let {
                if (it.isNotEmpty() && it.isNumeric())
                    "${it}y" else "-"
            } ?: "-"

            findViewById<TextView>(R.id.ageGender).text = "$age | $gender"
            // If the date conversion returns null, the field shows "-".
            findViewById<TextView>(R.id.receivedAt).text = Utils.convertUTCtoLocalDate(ecgDetails.acquiredon)
                    ?: "-"


        }
        findViewById<TextView>(R.id.diagnosis).text = ecgDetails?.diagnosis

        ecgDetails?.apply {
            // The priority icon is shown only for an ECG that has no diagnosis yet and does have a
            // sentToAtlasAt time.
            findViewById<ImageView?>(R.id.priorityOption)?.visibility =
                    if (!diagnosis.isNullOrEmpty() || sentToAtlasAt == null) View.GONE else View.VISIBLE

        }

        if (ecgDetails?.measurements != null) {
            findViewById<ImageView>(R.id.measurementIV).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.measurementIV).visibility = View.GONE
        }
        // The colour follows the raw status text, ignoring case. A status containing CRITICAL
        // takes the dark primary colour; otherwise one containing ABNORMAL takes the warning
        // colour; any other non-null status takes the normal colour. A null status leaves the
        // colour unchanged.
        findViewById<TextView>(R.id.ecgStatusTV).text = Utils.getSeverityFromString(ecgDetails?.status)

        if (ecgDetails?.status != null && ecgDetails.status!!.contains("CRITICAL", ignoreCase = true))
            findViewById<TextView>(R.id.ecgStatusTV).setTextColor(
                    ContextCompat.getColor(this, R.color.colorPrimaryDark)
            ) else if (ecgDetails?.status != null && ecgDetails.status!!.contains("ABNORMAL", ignoreCase = true)) {
            findViewById<TextView>(R.id.ecgStatusTV).setTextColor(
                    ContextCompat.getColor(this, R.color.colorWarning)
            )
        } else if (ecgDetails?.status != null) {
            findViewById<TextView>(R.id.ecgStatusTV).setTextColor(
                    ContextCompat.getColor(this, R.color.colorNormal)
            )
        }

        // A CRITICAL tag overrides the status text and colour set above, so this block has to run
        // after them. The STEMI_CRITICAL tag alone decides whether tagsTv is visible. With null
        // tags, tagsTv keeps whatever visibility it had before.
        if (ecgDetails?.tags != null) {
            ecgDetails.tags?.apply {
                if (contains(Ecg.Tags.CRITICAL.name)) {
                    findViewById<TextView>(R.id.ecgStatusTV).apply {
                        text = Ecg.Tags.CRITICAL.name
                        setTextColor(ContextCompat.getColor(this@EcgActivity, R.color.colorAbnormal))
                    }
                }
                if (contains(Ecg.Tags.STEMI_CRITICAL.name))
                    findViewById<TextView>(R.id.tagsTv).visibility = View.VISIBLE
                else findViewById<TextView>(R.id.tagsTv).visibility = View.GONE
            }
        }

        updateEcgPrioritiseStatus(ecgDetails)

        // The image spinner is shown before loading, and the image callbacks below hide it. When
        // neither URL is present, the broken-image icon is shown and the method returns.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        if (!ecgDetails?.caseid.isNullOrEmpty()) {
            findViewById<Button>(R.id.actionStartCase).text = getString(R.string.text_go_to_case)
        }
        if (ecgDetails?.imageThumbnailUrl.isNullOrEmpty()
                && ecgDetails?.imageurl.isNullOrEmpty()
        ) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            Utils.showErrorToast(this, getString(R.string.text_unable_to_fetch_image))
            findViewById<ImageView>(R.id.ecgIV).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_broken_image))
            return
        }
        // The thumbnail is loaded first. On either success or error, setFullDownloadedImage then
        // loads the full image over it.
        if (!ecgDetails?.imageThumbnailUrl.isNullOrEmpty()) {


            Picasso.with(this)
                    .load(ecgDetails?.imageThumbnailUrl ?: "")
                    .into(
                            findViewById<ImageView>(R.id.ecgIV),
                            object : Callback {
                                override fun onSuccess() {
                                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                                    setFullDownloadedImage(ecgDetails)
                                }

                                override fun onError() {
                                    setFullDownloadedImage(ecgDetails)
                                }
                            }
                    )

        } else {
            setFullDownloadedImage(ecgDetails)
        }

    }

    /**
     * Loads the full image through a Picasso Target and swaps it into ecgIV, replacing the
     * thumbnail. With no full URL it does nothing and the thumbnail stays. A failed load shows the
     * broken-image icon. Any exception, including one from a null ecgDetails, is printed and
     * dropped.
     */
    private fun setFullDownloadedImage(ecgDetails: Ecg?) {
        try {
            if (!ecgDetails!!.imageurl.isNullOrEmpty()) {

                val target = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        findViewById<ImageView>(R.id.ecgIV).setImageBitmap(null)
                        findViewById<ImageView>(R.id.ecgIV).setImageBitmap(bitmap)
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    }

                    override fun onBitmapFailed(errorDrawable: Drawable?) {
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        Utils.showErrorToast(this@EcgActivity, getString(R.string.text_unable_to_fetch_image))
                        findViewById<ImageView>(R.id.ecgIV).setImageDrawable(
                                ContextCompat.getDrawable(this@EcgActivity, R.drawable.ic_broken_image)
                        )

                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    }
                }
                Picasso.with(this)
                        .load(ecgDetails.imageurl)
                        .into(
                                target
                        )
                // Keeps a strong reference so the target is not garbage collected mid-load
                findViewById<ImageView>(R.id.ecgIV).tag = target
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showMeasurementDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.measurement_dialog)
        dialog.findViewById<TextView>(R.id.vr).text = if (ecgDetails?.measurements?.VentricularRate.isNullOrEmpty())
            "-"
        else
            ecgDetails!!.measurements?.VentricularRate
        dialog.findViewById<TextView>(R.id.ar).text = if (ecgDetails?.measurements?.AtrialRate.isNullOrEmpty())
            "-"
        else
            ecgDetails!!.measurements?.AtrialRate
        dialog.findViewById<TextView>(R.id.qtc).text = if (ecgDetails?.measurements?.QTCorrected.isNullOrEmpty())
            "-"
        else
            ecgDetails!!.measurements?.QTCorrected
        dialog.findViewById<TextView>(R.id.pr).text = if (ecgDetails?.measurements?.PRInterval.isNullOrEmpty())
            "-"
        else
            ecgDetails!!.measurements?.PRInterval
        dialog.findViewById<TextView>(R.id.qrsd).text = if (ecgDetails?.measurements?.QRSDuration.isNullOrEmpty())
            "-"
        else
            ecgDetails!!.measurements?.QRSDuration
        dialog.findViewById<TextView>(R.id.paxis).text = if (ecgDetails?.measurements?.PAxis.isNullOrEmpty())
            "-"
        else
            ecgDetails!!.measurements?.PAxis
        dialog.findViewById<View>(R.id.close).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Copies the ECG's fields into a new Case, serialises it with Gson and opens case creation.
     * The result returns to onActivityResult under REQUEST_CREATE_NEW_CASE. It is called with the
     * fetched attachment when the lookup succeeds, and with none when it fails.
     */
    private fun startCreateCaseActivity(attachment: Attachment? = null) {
        val case = Case()
        case.ecgid = ecgDetails!!.ecgid

        case.centername = ecgDetails!!.centername
        case.centerid = ecgDetails!!.centerid
        // The ECG status fills both the status and the ecgstatus fields of the case.
        case.status = ecgDetails!!.status
        case.ecgstatus = ecgDetails!!.status
        case.tags = ecgDetails!!.tags


        try {
            // The patient id is placed in the case's mobile field.
            case.mobile = ecgDetails?.patientid

        } catch (e: Exception) {
        }
        try {
            // The age is parsed as an integer, and a null or non-numeric age throws and is
            // ignored. For example, "52" gives 52, while "52y" leaves the Case default.
            case.age = Integer.parseInt(ecgDetails?.age!!)
        } catch (e: Exception) {
        }

        case.gender = ecgDetails?.gender
        // The attachments list starts empty and receives at most one entry.
        case.attachments = ArrayList()
        if (attachment != null)
            case.attachments!!.add(attachment)

        case.diagnosis = ecgDetails?.diagnosis

        val intent = Intent(this@EcgActivity, CreateCaseActivity::class.java)
        intent.putExtra(Utils.KEY_CREATE_CASE, Gson().toJson(case))
        startActivityForResult(intent, REQUEST_CREATE_NEW_CASE)
    }

    @Throws(ParseException::class)
    @SuppressLint("SetTextI18n")
    override fun <T> successResponse(response: T, apiId: Int, statusCode: Int) {
        when (apiId) {
            NetworkClient.ECG_API_ID -> {
                ecgDetails = response as Ecg
                // Ignore responses that belong to a different ECG than the one opened
                if (ecgDetails?.ecgid == null || ecgDetails?.ecgid != ecgId) {
                    return
                }
                populateEcgDetails(ecgDetails)
            }
            NetworkClient.GET_ECG_ATTACHMENT_API_ID -> {
                isApiCallInProgress = false
                progressDialog!!.dismiss()
                startCreateCaseActivity(response as Attachment)
            }
            NetworkClient.GET_CASE_DETAIL_ID -> {
                isApiCallInProgress = false
                progressDialog!!.dismiss()
                val case = response as Case
                // The case screen opens only when the case has both a caseid and an
                // origincenterid; otherwise a generic error is shown. The case screen is told to
                // open its details page and that it was started from here.
                if (case.caseid != null
                        && case.origincenterid != null
                ) {
                    val intent = Intent(this@EcgActivity, CaseActivity::class.java)
                    intent.putExtra(Utils.KEY_CASE, Gson().toJson(case))
                    intent.putExtra(Utils.KEY_OPEN_CASE_DETAILS_PAGE, true)
                    intent.putExtra(Utils.KEY_STARTED_FROM_ECG, true)
                    startActivityForResult(intent, REQUEST_OPEN_CASE)
                } else
                    Utils.showErrorToast(this, getString(R.string.error_something_went_wrong))
            }
            NetworkClient.GET_ECG_PRIORITISE_API_ID -> {
                val apiResponse = response as ApiResponse
                // A toast appears only when the server sent a message, but the label switches to
                // prioritized in either case.
                val message = apiResponse.message ?: this@EcgActivity.getString(R.string.ecg_prioritized)
                apiResponse.message?.let { Utils.showSuccessToast(this@EcgActivity, message) }
                setEcgPrioritized()
            }
        }
    }

    override fun failureResponse(jsonResponse: String, apiId: Int, statusCode: Int) {
        // A failed attachment lookup (5606) still opens case creation, only with no attachment, so
        // the user can go on without the server's data. A failed fetch of the case just created
        // (5609) only shows its error; the button then opens that case.
        if (apiId == NetworkClient.GET_ECG_ATTACHMENT_API_ID || apiId == NetworkClient.GET_CASE_DETAIL_ID) {
            isApiCallInProgress = false
            progressDialog!!.dismiss()
            if (apiId == NetworkClient.GET_ECG_ATTACHMENT_API_ID) {
                startCreateCaseActivity()
                return
            }
        } else if (apiId == NetworkClient.GET_ECG_PRIORITISE_API_ID) {
            // These four status codes show the response text itself, and any other code shows a
            // generic prioritization failure. In both cases the prioritization views stay as they
            // were.
            if (statusCode == 400 || statusCode == 404 || statusCode == 422 || statusCode == 500) {
                Utils.showErrorToast(this, jsonResponse)
            } else {
                Utils.showErrorToast(this, getString(R.string.ecg_prioritizion_failure))
            }
            return
        } else {
            // For any other api id, including the details load, the retry button appears and the
            // content stays hidden.
            findViewById<Button>(R.id.retryButton).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.mainProgressBar).visibility = View.GONE
            findViewById<ScrollView>(R.id.ecgContainerSV).visibility = View.INVISIBLE
        }
        // Shown for a failed case fetch (5609) and a failed details load.
        Utils.showErrorToast(this, jsonResponse)
    }

    /**
     * Checks connectivity first. The request goes to ecgs/<id>/prioritize, and its reply arrives
     * under GET_ECG_PRIORITISE_API_ID. The analytics event is sent as soon as the request is made,
     * not when it succeeds.
     */
    private fun requestEcgPrioritize() {
        if (!Utils.isNetworkConnected(this)) {
            Utils.showErrorToast(this, this.getString(R.string.no_network_error))
            return
        }
        ecgId?.takeUnless { it.isNullOrEmpty() }?.apply {
            NetworkClient.getMethod(
                    this@EcgActivity,
                    this@EcgActivity,
                    "ecgs/$ecgId/prioritize",
                    NetworkClient.GET_ECG_PRIORITISE_API_ID,
                    userBean,
                    ApiResponse::class.java
            )
            sendEcgPrioritizationEvent()
        }
    }

    private fun sendEcgPrioritizationEvent() {
        // Uses the loaded ECG's center id, or an empty string when there is none, rather than the
        // centerId field.
        var centerId = ecgDetails?.centerid ?: ""
        FirebaseAnalyticsManager.publishEvents(EcgPrioritizeEvents.REQUEST_ECG_PRIORITIZATION.value, Bundle().apply {
            this.putString("center_id", centerId)
        })
    }

    @SuppressLint("SetTextI18n")
    private fun hidePrioritizationMenu() {
        findViewById<RelativeLayout>(R.id.prioritizeEcgLl).visibility = View.GONE
    }

    /**
     * An isPrioritised value of 1 marks the ECG as prioritized. Any other value, or null, goes to
     * setRequestEcgPrioritize. A null Ecg changes nothing.
     */
    private fun updateEcgPrioritiseStatus(ecgDetails: Ecg?) {
        ecgDetails?.apply {
            isPrioritised?.apply {
                if (this == 1)
                    setEcgPrioritized()
                else setRequestEcgPrioritize(ecgDetails)
            } ?: setRequestEcgPrioritize(ecgDetails)
            return
        }
    }

    private fun setEcgPrioritized() {
        findViewById<ImageView>(R.id.prioritizeIcon).visibility = View.VISIBLE
        findViewById<TextView>(R.id.prioritizeEcgTv).apply {
            text = getText(R.string.ecg_prioritized)
            setTextColor(ContextCompat.getColor(this@EcgActivity, R.color.colorGrey))
            isEnabled = true
        }
        findViewById<ConstraintLayout>(R.id.prioritizeEcgTimerLay).visibility = View.GONE
    }

    /**
     * When the prioritisation preference is enabled and time remains, the request button is
     * disabled and greyed out while a countdown runs. In every other case, the button is enabled
     * in the dark text colour and the timer row is hidden. setSentToAtlasTime is called before the
     * time left is read.
     */
    private fun setRequestEcgPrioritize(ecgDetails: Ecg?) {
        ecgDetails?.apply {
            this.setSentToAtlasTime()
            this.prioritisationPreference?.apply {
                if (isEnabled == true) {
                    ecgDetails.getEcgPriorityTimeLeft().apply {
                        // Here, this is the value returned by getEcgPriorityTimeLeft; a value of
                        // zero or less skips the timer and falls through to the default state.
                        if (this > 0) {
                            // CounterClass gets the remaining time with a 1000 step and reports
                            // through onTick and onCountDownCompleted on this activity, until it
                            // is cancelled in onDestroy.
                            counter = CounterClass(this, 1000, this@EcgActivity).start()
                            findViewById<TextView>(R.id.prioritizeEcgTv).apply {
                                text = getText(R.string.request_urgent_report)
                                setTextColor(ContextCompat.getColor(this@EcgActivity, R.color.extraLightGray))
                                isEnabled = false
                            }
                            findViewById<ConstraintLayout>(R.id.prioritizeEcgTimerLay).visibility = View.VISIBLE
                            // Returns early so that the enabled default state below is not applied
                            // over the countdown state.
                            return
                        }
                    }
                }
            }
        }
        findViewById<TextView>(R.id.prioritizeEcgTv).apply {
            text = getText(R.string.request_urgent_report)
            setTextColor(ContextCompat.getColor(this@EcgActivity, R.color.textColorDark))
            isEnabled = true
            this.visibility = View.VISIBLE
        }

        findViewById<ConstraintLayout>(R.id.prioritizeEcgTimerLay).visibility = View.GONE
    }

    /**
     * When the wait ends, the timer row hides and the request button can be tapped again. Its
     * label stays as it was set before.
     */
    override fun onCountDownCompleted() {
        findViewById<ConstraintLayout>(R.id.prioritizeEcgTimerLay).visibility = View.GONE
        findViewById<TextView>(R.id.prioritizeEcgTv).apply {
            isEnabled = true
            setTextColor(ContextCompat.getColor(this@EcgActivity, R.color.textColorDark))
        }
    }

    /**
     * Called at each step with the remaining time, which Utils.formatCountDownTime turns into the
     * timer text. The request button stays disabled throughout the countdown.
     */
    override fun onTick(time: Long) {
        findViewById<TextView>(R.id.prioritizeEcgTv).isEnabled = false
        findViewById<TextView>(R.id.prioritizeEcgTimerTv).apply {
            isEnabled = false
            text = Utils.formatCountDownTime(time)
        }
    }

    /**
     * center_id is null until the details have loaded.
     */
    private fun getAnalyticsBundle(): Bundle {
        var bundle = Bundle()
        bundle.putString("center_id", centerId)
        return bundle
    }

    /**
     * Back first closes an open prioritization overlay. Only when the overlay is hidden does back
     * leave the screen.
     */
    override fun onBackPressed() {
        if (findViewById<RelativeLayout>(R.id.prioritizeEcgLl).visibility == View.VISIBLE) {
            hidePrioritizationMenu()
            return
        }
        super.onBackPressed()
    }
}
