/*
 * Shows one case, received as JSON in the launching intent, and keeps it in sync with the server.
 * On create it requests the case's attachments and details, and later its participants, through
 * NetworkClient; each request carries an integer id that successResponse and failureResponse
 * dispatch on. caseDetails is the shared state: the intent copy builds every request path, and the
 * server copy replaces it after a details load. Edit, close, leave and add-participant results go
 * back to the caller through setResult, and sharing downloads a report bitmap, stores it in
 * MediaStore and posts a socket event.
 */
package com.norvatra.cardionet.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.loopj.android.http.RequestParams
import com.squareup.picasso.Picasso
import com.norvatra.cardionet.R
import com.norvatra.cardionet.adapter.AttachmentsAdapter
import com.norvatra.cardionet.adapter.ParticipantsAdapter
import com.norvatra.cardionet.bean.Attachment
import com.norvatra.cardionet.bean.Attachments
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.bean.Participant
import com.norvatra.cardionet.bean.Participants
import com.norvatra.cardionet.bean.Response
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.enums.EVENTS
import com.norvatra.cardionet.network.BitmapDownloadedCallback
import com.norvatra.cardionet.network.CallBack
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.network.SocketConnection
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.CaseDetailsEvents
import com.norvatra.cardionet.utils.DownloadImage
import com.norvatra.cardionet.utils.FirebaseAnalyticsManager
import com.norvatra.cardionet.utils.Utils

import kotlinx.android.synthetic.main.activity_case_details.*
import kotlinx.android.synthetic.main.activity_image_dialog.*
import kotlinx.android.synthetic.main.dialog_case_close.*

import java.io.ByteArrayOutputStream

class CaseDetailsActivity : AppCompatActivity(), CallBack,
    AttachmentsAdapter.OnImageClickListener, ParticipantsAdapter.ParticipantCLicked, BitmapDownloadedCallback {

    /**
     * Request codes for startActivityForResult and the permission request; onActivityResult and
     * onRequestPermissionsResult match on them.
     */
    private val REQUEST_ADD_PARTICIPANT = 666
    private val RESULT_EDIT_CASE_DETAILS = 999
    private val REQUEST_CODE_STORAGE_PERMISSION_FOR_FILE = 689
    /**
     * Starts as the intent copy and is replaced in updateCaseDetailsUi; every request path reads
     * its caseid with !!, so it must be set before any call that builds one.
     */
    private var caseDetails: Case? = null
    private var caseAttachments: Attachments? = null
    /**
     * Read once, when the activity is constructed; its token opens the socket, and its userid
     * decides ownership, coordinator rights and whether a removal is the user leaving.
     */
    private var userBean: UserBean? = AppPreference.getUserProfile()
    private val attachmentAdapter = AttachmentsAdapter(false, java.util.ArrayList(), this)
    private val participantsAdapter = ParticipantsAdapter(java.util.ArrayList())
    /**
     * One shared, non-cancelable loader for the blocking calls (participants reload, close,
     * remove, share download); each matching success or failure branch dismisses it.
     */
    private var progressDialog: Dialog? = null
    private var isApiCallInProgress = false
    private var socketConnection: SocketConnection? = null
    private var isUpdateCaseDetailsApi = false
    /**
     * Stays null until a details load with at least one participant succeeds, so analytics events
     * sent before that carry a null center_id.
     */
    private var centerId: String? = null
    /**
     * The order matters: the intent must be parsed before setAdapter and the two API calls,
     * because they dereference caseDetails. The attachment and details requests run side by side,
     * and only the details request drives the progress bar and the retry button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_case_details)
        initializeItems()
        getIntentDetails()
        setAdapter()
        setClickEventListener()
        callGetCaseAttachmentApi()
        callGetCaseDetailsApi()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK counts; a cancelled add or edit screen leaves the page as it is.
        if (Activity.RESULT_OK == resultCode
            && REQUEST_ADD_PARTICIPANT == requestCode
        ) {
            // Passed on so that the caller learns the participants changed even if this screen is
            // later closed with back.
            setResult(RESULT_OK)
            callGetCaseParticipantsApi()
        } else if (Activity.RESULT_OK == resultCode && RESULT_EDIT_CASE_DETAILS == requestCode) {
            isUpdateCaseDetailsApi = true
            setResult(RESULT_OK)
            callGetCaseDetailsApi()
            // The broadcast tells listeners of KEY_NEW_CASE that the case changed after an edit.
            sendBroadcast(Intent(Utils.KEY_NEW_CASE))
        }
    }

    private fun initializeItems() {
        back.setOnClickListener { finish() }
        // Needs the stored profile; the socket is used later only when an ECG report is shared.
        socketConnection = SocketConnection.createSocketConnection(this, userBean!!.token)
        progressDialog = Utils.getProgressLoader(
            this,
            getString(R.string.loading),
            getString(R.string.loading)
        )
        progressDialog!!.setCancelable(false)
    }

    private fun getIntentDetails() {
        actionShare.visibility = View.GONE
        val bundle = intent.getStringExtra(Utils.KEY_CASE_DETAILS)
        // A missing or empty extra only shows a toast here; caseDetails then stays null.
        if (bundle.isNullOrEmpty()) {
            Utils.showErrorToast(this, getString(R.string.error_something_went_wrong))
            return
        }
        caseDetails = Gson().fromJson(bundle, Case::class.java)

        // Only the originating user gets the menu and edit button, and only while the case is
        // open. The status test ignores case, and a null status counts as open because the
        // null-safe equals returns false.
        if (caseDetails?.originuserid == userBean?.userid) {
            if (!caseDetails?.status.equals("Closed", true)) {
                actionMenu.visibility = View.VISIBLE
                actionEdit.visibility = View.VISIBLE
                actionShare.visibility = View.GONE
            }
        }

        if (caseDetails?.status.equals("Closed", true)) {
            actionAddParticipants.visibility = View.GONE
        }
        // When launched from the ECG flow the result is OK from the start, so the caller sees
        // success however this screen ends.
        if (intent.getBooleanExtra(Utils.KEY_STARTED_FROM_ECG, false)) {
            setResult(RESULT_OK)
        }
    }

    private fun setClickEventListener() {
        actionMenu.setOnClickListener { showCloseCaseMenu() }
        actionEdit.setOnClickListener { showEditCaseDetails() }
        actionShare.setOnClickListener {
            // Sharing needs at least one attachment from the attachment load; otherwise a warning
            // is shown.
            if (caseAttachments?.attachments!!.size > 0) {
                shareViaOthers()
            } else {
                Utils.showWarningToast(this, getString(R.string.no_attachment_error))
            }
        }
        actionAddParticipants.setOnClickListener {
            FirebaseAnalyticsManager.publishEvents(
                CaseDetailsEvents.ADD_PARTICIPANTS_CLICKED.value,
                getAnalyticsBundle()
            )
            val mIntent = Intent(this, AddParticipantsListActivity::class.java)
            // The current case goes to the add screen as JSON; a RESULT_OK coming back triggers a
            // participants reload in onActivityResult.
            mIntent.putExtra(Utils.KEY_CASE_DETAILS, Gson().toJson(caseDetails))
            startActivityForResult(mIntent, REQUEST_ADD_PARTICIPANT)
        }

        // Retry repeats both initial loads, so the attachment strip and the details are refreshed
        // together.
        caseDetailsRetryButton.setOnClickListener {
            callGetCaseAttachmentApi()
            callGetCaseDetailsApi()
        }
    }

    private fun setAdapter() {
        // Attachments scroll sideways in a strip, while participants scroll with the page because
        // nested scrolling is turned off.
        attachmentRV.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        attachmentRV.adapter = attachmentAdapter
        attachmentAdapter.setOnImageClickListener(this)
        participantsRV.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        participantsRV.isNestedScrollingEnabled = false
        participantsRV.adapter = participantsAdapter
        // The adapter gets this activity as its click handler plus the user and case, so this must
        // run after getIntentDetails has set caseDetails.
        participantsAdapter.setOnClickParticipant(this, this, userBean!!, caseDetails!!)
    }

    private fun showEditCaseDetails() {
        FirebaseAnalyticsManager.publishEvents(
            CaseDetailsEvents.EDIT_CASE_ICON_CLICK.value,
            getAnalyticsBundle()
        )
        val mIntent = Intent(this, EditCaseDetails::class.java)
        // Builds a fresh Case with only the editable fields. The origin center id and name are
        // copied into centerid and centername, and tags are copied with a null-safe call.
        val mCase = Case()
        mCase.centerid = caseDetails!!.origincenterid
        mCase.centername = caseDetails!!.origincentername
        mCase.age = caseDetails!!.age
        mCase.gender = caseDetails!!.gender
        mCase.description = caseDetails!!.description
        mCase.patientname = caseDetails!!.patientname
        mCase.mobile = caseDetails!!.mobile
        mCase.vitals = caseDetails!!.vitals
        mCase.caseid = caseDetails!!.caseid
        mCase.severity = caseDetails!!.severity
        mCase.tags=caseDetails?.tags
        mIntent.putExtra(Utils.KEY_EDIT_CASE_DETAILS, Gson().toJson(mCase))
        // RESULT_EDIT_CASE_DETAILS is used as the request code; a RESULT_OK on return reloads the
        // details and broadcasts the change.
        startActivityForResult(mIntent, RESULT_EDIT_CASE_DETAILS)
    }

    private fun showCloseCaseMenu() {
        val popup = PopupMenu(this, actionMenu)
        //inflating menu from xml resource
        popup.inflate(R.menu.menu_details)
        //adding click listener
        popup.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.action_close_case -> {
                    showCloseCasePop()
                }
            }
            true
        }
        //displaying the popup
        popup.show()
    }

    /**
     * Builds the close-case dialog. "Yes" is checked by default, so the patient-arrived answer
     * starts as yes and the input hint as the treatment prompt.
     */
    private fun showCloseCasePop() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_case_close)
        dialog.patientRadioGroup.check(R.id.yesRadioButton)
        // The hint follows the radio choice: "no" asks where the patient went, "yes" asks what
        // treatment was given.
        dialog.patientRadioGroup.setOnCheckedChangeListener { _, _ ->
            when (dialog.patientRadioGroup.checkedRadioButtonId) {
                R.id.noRadioButton -> {
                    dialog.caseCloseTIL.hint = getString(R.string.text_where_did_patient_go)
                }
                R.id.yesRadioButton -> {
                    dialog.caseCloseTIL.hint = getString(R.string.treatment_given)
                }
            }
        }

        dialog.actionCancel.setOnClickListener { dialog.dismiss() }
        // The background swap only changes how the close button looks; the click handler checks
        // for an empty reason on its own.
        dialog.caseCloseTV.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (dialog.caseCloseTV.text.toString().isEmpty()) {
                    dialog.actionClose.background =
                        ContextCompat.getDrawable(this@CaseDetailsActivity, R.drawable.button_disabled)
                } else {
                    dialog.actionClose.background =
                        ContextCompat.getDrawable(this@CaseDetailsActivity, R.drawable.button_enabled)
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        dialog.actionClose.setOnClickListener {
            FirebaseAnalyticsManager.publishEvents(
                CaseDetailsEvents.CONFIRM_CLOSE_CASE.value,
                getAnalyticsBundle()
            )
            // With an empty reason the click does nothing, apart from the analytics event that has
            // already been sent.
            if (!dialog.caseCloseTV.text.toString().isEmpty()) {
                dialog.dismiss()
                val closeReason = dialog.caseCloseTV.text.toString()
                val requestParams = RequestParams()
                requestParams.put("reason", closeReason)
                // ispatientarrived is sent as the string "yes" or "no", taken from the checked
                // radio button.
                requestParams.put("ispatientarrived", if (dialog.patientRadioGroup.checkedRadioButtonId == R.id.yesRadioButton) "yes" else "no")
                progressDialog!!.show()
                // A PUT to cases/{caseid}/close; on success CLOSE_CASE_API marks the case closed
                // and finishes, and on failure the loader is dismissed and a toast is shown.
                NetworkClient.putMethod(
                    this, this, requestParams,
                    "cases/" + caseDetails!!.caseid + "/close", CLOSE_CASE_API, userBean, Response::class.java
                )
            }

        }
        dialog.show()
    }

    /**
     * Shows the inline progress bar and hides retry; updateUiElementsVisibility undoes both on
     * success or failure, and the failure branch then shows retry again.
     */
    private fun callGetCaseDetailsApi() {
        caseDetailsProgressBar.visibility = View.VISIBLE
        caseDetailsRetryButton.visibility = View.GONE
        isApiCallInProgress = true
        NetworkClient.getMethod(
            this,
            this,
            "cases/" + caseDetails!!.caseid,
            CASE_DETAILS_API,
            userBean,
            Case::class.java
        )
    }

    /**
     * Runs without any loader; a failure only shows the error toast.
     */
    private fun callGetCaseAttachmentApi() {
        NetworkClient.getMethod(
            this, this, "cases/" + caseDetails!!.caseid + "/attachments",
            CASE_ATTACHMENT_API, userBean, Attachments::class.java
        )
    }

    /**
     * Uses the blocking loader, which the GET_PARTICIPANT_API branch of either callback dismisses.
     */
    private fun callGetCaseParticipantsApi() {
        progressDialog!!.show()
        NetworkClient.getMethod(
            this, this, "cases/" + caseDetails!!.caseid + "/participants",
            GET_PARTICIPANT_API, userBean, Participants::class.java
        )
    }

    /**
     * Runs after every details response, success or failure. It clears the in-progress flag, shows
     * the page and add button, then hides the add button again if the case is closed.
     */
    private fun updateUiElementsVisibility() {
        isApiCallInProgress = false
        if (caseDetailsProgressBar.visibility == View.VISIBLE) {
            caseDetailsProgressBar.visibility = View.GONE
        }
        if (caseDetailsPage.visibility == View.GONE) {
            caseDetailsPage.visibility = View.VISIBLE
        }
        if (actionAddParticipants.visibility == View.GONE) {
            actionAddParticipants.visibility = View.VISIBLE
        }
        if (caseDetails?.status.equals("Closed", true)) {
            actionAddParticipants.visibility = View.GONE
        }
        // The analysis card is shown once the case has a severity or the CRITICAL tag; otherwise it
        // stays in its layout state.
        if (!caseDetails?.severity.isNullOrEmpty() || caseDetails?.tags?.contains(Status.CRITICAL.name) == true) {
            norvatraAnalysisCV.visibility = View.VISIBLE
            norvatraAnalysisVI.visibility = View.VISIBLE
            norvatraDiagnosisTV.text =
                if (caseDetails?.diagnosis.isNullOrEmpty()) " -" else caseDetails?.diagnosis
            setCaseStatus()
        }
        // Retry is hidden last here; on a details failure the caller shows it again after this
        // returns.
        if (caseDetailsRetryButton.visibility == View.VISIBLE) {
            caseDetailsRetryButton.visibility = View.GONE
        }
    }

    /**
     * Sets the ECG status label and the tag line from caseDetails. With tags absent the tag line
     * is hidden and only severity decides the label.
     */
    private fun setCaseStatus() {
        caseDetails?.let {
            if (it.tags != null) {
                // A CRITICAL tag sets the status text, and the severity branch below is then skipped.
                if (it.tags!!.contains(Status.CRITICAL.name)) {
                    ecgStatusTV.text = Status.CRITICAL.name
                    ecgStatusTV.setTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.colorPrimaryDark
                        )
                    )
                }
                // The tag line is shown only when the tags contain the STEMI key.
                tagsTv.visibility =
                    if (it.tags!!.contains(CaseTags.STEMI.paramKeys)) View.VISIBLE else View.GONE

            } else tagsTv.visibility = View.GONE
            // Severity is turned into a status name by Utils.getSeverityFromString and matched
            // against the Status names; any other result shows " - " in black. A null severity
            // leaves the label unchanged.
            it.severity?.takeUnless { _ -> it.tags?.contains(Status.CRITICAL.name) == true }?.let { severity ->
                when (Utils.getSeverityFromString(severity)) {
                    Status.NORMAL.name -> {
                        ecgStatusTV.text = Status.NORMAL.name
                        ecgStatusTV.setTextColor(
                            ContextCompat.getColor(
                                this,
                                R.color.colorNormal
                            )
                        )
                    }
                    Status.ABNORMAL.name -> {
                        ecgStatusTV.text = Status.ABNORMAL.name
                        ecgStatusTV.setTextColor(
                            ContextCompat.getColor(
                                this,
                                R.color.colorWarning
                            )
                        )
                    }
                    Status.CRITICAL.name -> {
                        ecgStatusTV.text = Status.CRITICAL.name
                        ecgStatusTV.setTextColor(
                            ContextCompat.getColor(
                                this,
                                R.color.colorPrimaryDark
                            )
                        )
                    }
                    else -> {
                        ecgStatusTV.text = " - "
                        ecgStatusTV.setTextColor(ContextCompat.getColor(this, android.R.color.black))
                    }
                }
            }
        }
    }

    /**
     * Opens a full-screen preview of the attachment. An attachment with no full-size URL only
     * records the analytics event.
     */
    override fun onImageClicked(attachment: Attachment, position: Int) {
        FirebaseAnalyticsManager.publishEvents(
            CaseDetailsEvents.ATTACHMENT_PREVIEW_CLICKED.value,
            getAnalyticsBundle()
        )
        if (!attachment.fullsizeurl.isNullOrEmpty()) {
            val defaultImage = ContextCompat.getDrawable(this, R.drawable.ic_broken_image)
            val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            dialog.setContentView(R.layout.activity_image_dialog)
            val picasso = Picasso.with(this)
            // Picasso loads the image into the dialog asynchronously; both callbacks hide the
            // spinner, and on error the broken-image drawable is shown.
            picasso.load(attachment.fullsizeurl).into(
                dialog.dialogReceivedAttachmentIV,
                object : com.squareup.picasso.Callback {
                    override fun onSuccess() {
                        dialog.dialogReceivedAttachmentProgressbar.visibility = View.GONE
                    }

                    override fun onError() {
                        dialog.dialogReceivedAttachmentProgressbar.visibility = View.GONE
                        dialog.dialogReceivedAttachmentIV.setImageDrawable(defaultImage)
                    }
                })
            dialog.dialogClose.setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    /**
     * Left empty: the attachment adapter is created in view-only mode here, so adding and removing
     * images need no handling.
     */
    override fun onAddNewClicked(position: Int) {
}

    override fun onRemoveImageClicked(attachment: Attachment, position: Int) {}

    /**
     * Sends the participant's identity fields in a POST to cases/{caseid}/remove/participant. The
     * request id depends on who is removed: another user gives REMOVE_PARTICIPANT_API, which
     * reloads the list, and the current user gives REMOVE_LEAVE_PARTICIPANT_API, which leaves the
     * case and finishes.
     */
    override fun onRemoveParticipants(participant: Participant, position: Int) {
        FirebaseAnalyticsManager.publishEvents(
            CaseDetailsEvents.REMOVE_PARTICIPANT.value,
            getAnalyticsBundle()
        )
        progressDialog!!.show()
        val requestParams = RequestParams()
        requestParams.put("participantUserId", participant.userid)
        requestParams.put("participantFirstName", participant.firstname)
        requestParams.put("participantLastName", participant.lastname)
        requestParams.put("participantDesignation", participant.designation)
        requestParams.put("participantTitle", participant.title)
        NetworkClient.postMethod(
            this, this, requestParams,
            "cases/" + caseDetails!!.caseid + "/remove/participant", if (participant.userid != userBean!!.userid)
                REMOVE_PARTICIPANT_API else REMOVE_LEAVE_PARTICIPANT_API, userBean, Response::class.java
        )
    }

    override fun onCallParticipants(participant: Participant, position: Int) {
        try {
            FirebaseAnalyticsManager.publishEvents(
                CaseDetailsEvents.CALL_PARTICIPANT.value,
                getAnalyticsBundle()
            )
            // ACTION_DIAL only opens the dialer with the number filled in; if no app can handle
            // it, the catch shows a toast.
            val callIntent = Intent(Intent.ACTION_DIAL)
            callIntent.data = Uri.parse("tel:${participant.userPhoneNumber}")
            startActivity(callIntent)
        } catch (exception: Exception) {
            Utils.showErrorToast(this, getString(R.string.call_app_not_found))
        }
    }

    /**
     * Fills the page from a server copy of the case, but only when that copy lists at least one
     * participant. Otherwise the fields, the participant list and caseDetails keep their old
     * values, and only the visibility update runs.
     */
    private fun updateCaseDetailsUi(caseDetail: Case) {
        if (caseDetail.participants.size > 0) {
            participantsAdapter.clearParticipants()
            ageGenderTV.text =
                caseDetail.age.toString() + "/" + Utils.getGenderFromString(this, caseDetail.gender)
            if (!caseDetail.patientname.isNullOrEmpty()) {
                patientNameTV.text = caseDetail.patientname
                patientNameTV.setTextColor(ContextCompat.getColor(this, R.color.slate_black))
            } else {
                showNoPatientName()
            }
            centerNameTV.text = caseDetail.origincentername
            patientNumberTV.text =
                if (caseDetail.mobile.isNullOrEmpty()) "" else caseDetail.mobile.toString()
            caseDescTV.text = caseDetail.description
            // Read from the current caseDetails before it is replaced below, so on the first load
            // the center id comes from the intent copy.
            centerId = caseDetails?.origincenterid
            // This second assignment replaces the plain description with "-" when it is empty; the
            // vitals below follow the same empty-to-"-" rule.
            caseDescTV.text =
                if (caseDetail.description.isNullOrEmpty()) "-" else caseDetail.description
            pulseTV.text = if (caseDetail.vitals.pulse.isNullOrEmpty()) {
                "-"
            } else caseDetail.vitals.pulse
            bpTV.text = if (caseDetail.vitals.bp.isNullOrEmpty()) {
                "-"
            } else caseDetail.vitals.bp
            rrTV.text = if (caseDetail.vitals.rr.isNullOrEmpty()) {
                "-"
            } else caseDetail.vitals.rr
            o2TV.text = if (caseDetail.vitals.o2.isNullOrEmpty()) {
                "-"
            } else caseDetail.vitals.o2
            weightTV.text = if (caseDetail.vitals.weight.isNullOrEmpty()) {
                "-"
            } else caseDetail.vitals.weight
            // A participant who is a coordinator (flag 1) and is also the current user gets edit
            // and close while the case is open, on top of the owner check in getIntentDetails.
            for (participant in caseDetail.participants) {
                if (participant.getIscoordinator() != null) {
                    if (participant.getIscoordinator() == 1 && participant.userid == userBean?.userid) {
                        if (!caseDetail.status!!.contains("Closed", true)) {
                            actionEdit.visibility = View.VISIBLE
                            actionMenu.visibility = View.VISIBLE
                        }
                    }
                }
                participantsAdapter.addParticipant(participant)
            }
            // The server copy becomes the shared case before updateUiElementsVisibility reads its
            // status, severity and tags.
            caseDetails = caseDetail
            participantsAdapter.notifyDataSetChanged()
        }
        updateUiElementsVisibility()
    }

    private fun showNoPatientName() {
        patientNameTV.text = getString(R.string.no_patient_name)
        patientNameTV.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.textColorSeen
            )
        )
    }

    /**
     * Callbacks that arrive while the activity is stopped take effect too, so the loader is
     * dismissed and the UI refreshed for the return.
     */
    override fun <T : Any?> successResponse(responseObject: T, apiId: Int, statusCode: Int) {
        when (apiId) {
            CASE_DETAILS_API -> {
                // Each apiId matches one request method above, and the response object is cast to
                // the class passed in that call.
                updateCaseDetailsUi(responseObject as Case)
            }
            CASE_ATTACHMENT_API -> {
                // The strip is cleared first, so a retry after a successful load shows each
                // attachment once.
                caseAttachments = (responseObject as Attachments?)!!
                val attachmentList = caseAttachments!!.attachments
                if (attachmentList.size > 0) {
                    attachmentAdapter.attachments.clear()
                    for (i in attachmentList.indices) {
                        attachmentAdapter.addAttachment(attachmentList[i])
                    }
                    attachmentAdapter.notifyDataSetChanged()
                }
            }
            // The list is replaced only when the server returns participants; an empty list leaves
            // the old rows shown.
            GET_PARTICIPANT_API -> {
                progressDialog!!.dismiss()
                val participants = responseObject as Participants?
                if (participants!!.participants.size > 0) {
                    participantsAdapter.clearParticipants()
                    for (i in participants.participants.indices) {
                        participantsAdapter.addParticipant(participants.participants[i])
                    }
                    participantsAdapter.notifyDataSetChanged()
                }
            }
            // The case is marked closed locally and returned as JSON in the result. The broadcast
            // tells listeners of KEY_NEW_CASE that the case list changed.
            CLOSE_CASE_API -> {
                progressDialog!!.dismiss()
                val mIntent = Intent()
                caseDetails!!.status = "Closed"
                mIntent.putExtra(Utils.KEY_CASE_DETAILS, Gson().toJson(caseDetails))
                sendBroadcast(Intent(Utils.KEY_NEW_CASE))
                setResult(RESULT_OK, mIntent)
                finish()
            }
            // The loader shown when the removal started stays up, because
            // callGetCaseParticipantsApi shows it again and its own response dismisses it.
            REMOVE_PARTICIPANT_API -> {
                val response = responseObject as Response?
                Utils.showSuccessToast(this, response!!.response!!)
                callGetCaseParticipantsApi()
            }
            // Leaving the case ends this screen, and KEY_LEFT_GROUP in the result tells the caller
            // the user is no longer a participant.
            REMOVE_LEAVE_PARTICIPANT_API -> {
                progressDialog!!.dismiss()
                val resultIntent = Intent()
                resultIntent.putExtra(Utils.KEY_LEFT_GROUP, true)
                setResult(RESULT_OK, resultIntent)
                finish()
            }
        }
    }

    /**
     * A details failure restores the layout first, then shows retry and hides the page and add
     * button. The blocking calls only dismiss the loader, and every failure, including an
     * attachment failure, shows the raw response text as a toast.
     */
    override fun failureResponse(jsonResponse: String, apiId: Int, statusCode: Int) {
        when (apiId) {
            CASE_DETAILS_API -> {
                updateUiElementsVisibility()
                caseDetailsRetryButton.visibility = View.VISIBLE
                actionAddParticipants.visibility = View.GONE
                caseDetailsPage.visibility = View.GONE
            }
            GET_PARTICIPANT_API, CLOSE_CASE_API, REMOVE_PARTICIPANT_API, REMOVE_LEAVE_PARTICIPANT_API -> progressDialog!!.dismiss()
        }
        Utils.showErrorToast(this, jsonResponse)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the storage request made by shareViaOthers is handled; a grant re-runs the share,
        // which now passes the permission check.
        if (requestCode == REQUEST_CODE_STORAGE_PERMISSION_FOR_FILE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareViaOthers()
            } else {
                Utils.showErrorToast(
                    this,
                    getString(R.string.error_allow_storage_permission)
                )
            }
        }
    }

    /**
     * The share runs in two steps. Without storage permission it only asks for it and continues in
     * onRequestPermissionsResult; with permission it shows the loader and downloads the case's
     * share image. The result comes back in successDownloadImage.
     */
    private fun shareViaOthers() {
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (!Utils.hasPermissions(this, *permissions)) {
            ActivityCompat.requestPermissions(
                this,
                permissions,
                REQUEST_CODE_STORAGE_PERMISSION_FOR_FILE
            )
        } else {
            val downloadUrl = "https://api.ecgcases.example/cases/"  + caseDetails?.caseid + "/share"
            progressDialog!!.show()
            DownloadImage(this, downloadUrl).execute()
        }
    }

    /**
     * Stores the bitmap in MediaStore under the title "Shared_ECG" and shares the returned content
     * URI through a chooser.
     */
    private fun shareEcgReportImage(bitmap: Bitmap) {
        try {
            val bytes = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
            // insertImage returns null if the store fails; Uri.parse then throws and the catch
            // reports it.
            val path = MediaStore.Images.Media.insertImage(
                contentResolver, bitmap,
                "Shared_ECG", null
            )
            val uri = Uri.parse(path)
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            startActivity(Intent.createChooser(shareIntent, "Share with"))
            // After the chooser opens, the socket is checked for the case and then a share event
            // is posted to it. The !! calls throw if the case id or user id is null, and the catch
            // below then shows the generic error.
            socketConnection?.checkSocketConnection(caseDetails?.caseid!!)
            socketConnection?.sendMessage(
                this.getString(R.string.text_share_external),
                caseDetails?.caseid!!,
                userBean?.userid!!,
                EVENTS.EVENT
            )

        } catch (e: Exception) {
            e.printStackTrace()
            Utils.showErrorToast(this, getString(R.string.error_something_went_wrong))
        }

    }

    /**
     * Called by DownloadImage; the loader is dismissed in both branches, and a null bitmap only
     * shows the error toast.
     */
    override fun successDownloadImage(ecgImage: Bitmap?) {
        progressDialog!!.dismiss()
        if (ecgImage != null) {
            shareEcgReportImage(ecgImage)
        } else {
            Utils.showErrorToast(this, getString(R.string.error_something_went_wrong))
        }

    }

    /**
     * Each analytics event gets a new bundle holding the current center id, which may be null.
     */
    private fun getAnalyticsBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("center_id", centerId)
        return bundle
    }

    companion object {
        // Request ids passed to NetworkClient and matched in the response callbacks
        private const val CASE_DETAILS_API = 5609
        private const val CASE_ATTACHMENT_API = 5610
        private const val GET_PARTICIPANT_API = 5614
        private const val CLOSE_CASE_API = 5618
        private const val REMOVE_PARTICIPANT_API = 5624
        private const val REMOVE_LEAVE_PARTICIPANT_API = 5625
    }

}
