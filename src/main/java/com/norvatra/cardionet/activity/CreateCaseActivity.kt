/*
 * Collects a new case from a form, uploads picked images as attachments and posts the case to the
 * server. onCreate decodes either a prefilled Case or a list of centres from the intent, configUi
 * wires the spinners and the attachment list, and populatePreFilledForm then sets the spinners
 * from the prefilled case. Spinner listeners store each choice in the selected* fields, which
 * validateForm checks and copies into createCase before posting. Both requests report to
 * successResponse or failureResponse, which tell them apart by api id. They share one progress
 * dialog, shown before each request and dismissed in either callback.
 */
package com.norvatra.cardionet.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.AdapterView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.loopj.android.http.RequestParams
import com.norvatra.cardionet.R
import com.norvatra.cardionet.adapter.AttachmentsAdapter
import com.norvatra.cardionet.arrayadapter.CenterArraySpinner
import com.norvatra.cardionet.arrayadapter.GenderArraySpinner
import com.norvatra.cardionet.arrayadapter.SeverityArraySpinner
import com.norvatra.cardionet.bean.Attachment
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.bean.Center
import com.norvatra.cardionet.bean.Centers
import com.norvatra.cardionet.bean.Ecg
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.network.CallBack
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.CreateCaseEvents
import com.norvatra.cardionet.utils.FirebaseAnalyticsManager
import com.norvatra.cardionet.utils.LocalizationUtil
import com.norvatra.cardionet.utils.Utils

import kotlinx.android.synthetic.main.activity_create_case.*

import java.io.File
import java.io.FileOutputStream

/**
 * New case form: from the case tab (KEY_CENTERS) or prefilled from an ECG (KEY_CREATE_CASE).
 * Returns the new case's KEY_CASE_ID with RESULT_OK.
 */
class CreateCaseActivity : AppCompatActivity(), CallBack, AttachmentsAdapter.OnImageClickListener {
    /**
     * Request code for the image chooser; onActivityResult ignores results with any other code.
     */
    private val REQUEST_PICK_IMAGE = 411
    /**
     * Read once when the activity is built and passed with both the upload and the create request.
     */
    private val userBean: UserBean? = AppPreference.getUserProfile()
    private var progressDialog: Dialog? = null
    private var centers = Centers()
    private var selectedCenter: Center? = null
    private var selectedGender: String? = null
    private var selectedSeverity: String? = null
    private var selectedTags: String? = null
    /**
     * Starts empty for a new case or holds the decoded ECG case; validateForm writes the form into
     * it and keeps fields the form never sets, such as ecgid.
     */
    private var createCase: Case = Case()
    /**
     * Holds the attachments already uploaded; validateForm sends its list as the case's
     * attachments.
     */
    private val attachmentsAdapter = AttachmentsAdapter(true, ArrayList(), this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_case)
        progressDialog = Utils.getProgressLoader(this, getString(R.string.saving), getString(R.string.pleaseWait))
        // Not cancelable, so the user cannot dismiss it while a save or upload is in flight.
        progressDialog!!.setCancelable(false)
        val data = intent.getStringExtra(Utils.KEY_CREATE_CASE)
        // From an ECG the case's own centre is the only choice.
        if (!data.isNullOrEmpty()) {
            createCase = Gson().fromJson(data, Case::class.java)
            centers.centers.add(Center().apply { centerid = createCase.centerid; centername = createCase.centername })
        } else {
            // From the case tab the full centre list arrives as JSON under KEY_CENTERS.
            centers = Gson().fromJson(intent.getStringExtra(Utils.KEY_CENTERS), Centers::class.java)
        }
        // configUi must run before populatePreFilledForm, whose setSelection calls need the
        // adapters in place.
        configUi()
        if (!data.isNullOrEmpty()) populatePreFilledForm()
        back.setOnClickListener { finish() }
        actionCreateCase.setOnClickListener {
            Utils.hideKeyboardFrom(this, actionCreateCase)
            validateForm()
        }
    }

    /**
     * Wraps a position handler as a spinner listener; nothing-selected is ignored, so the last
     * stored choice stays.
     */
    private fun onSelected(select: (Int) -> Unit) = object : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>) {}
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) = select(position)
    }

    private fun configUi() {
        pulseTIL.error = getString(R.string.hint_patient_pulse_extra)
        bpTIL.error = getString(R.string.hint_patient_bp_extra)
        rrTIL.error = getString(R.string.hint_patient_rr_extra)
        o2TIL.error = getString(R.string.hint_patient_o2_extra)
        weightTIL.error = getString(R.string.hint_patient_weight_extra)
        // Position 0 of the centre spinner is the hint, so centre i of the list sits at position i
        // + 1: position 2 gives centers.centers[1], and position 0 clears selectedCenter.
        val centerNames = arrayListOf(getString(R.string.hint_select_center))
        centers.centers.forEach { centerNames.add(it.centername ?: "") }
        centerSpinner.adapter = CenterArraySpinner(this, R.layout.spinner_item, centerNames, centers)
        centerSpinner.onItemSelectedListener = onSelected { selectedCenter = if (it == 0) null else centers.centers[it - 1] }
        // Labels come from the (translated) arrays; the values sent are LocalizationUtil's, index 0 being "".
        genderSpinner.adapter = GenderArraySpinner(this, R.layout.spinner_item, arrayListOf(*resources.getStringArray(R.array.array_gender)))
        genderSpinner.onItemSelectedListener = onSelected { selectedGender = LocalizationUtil.genderList[it] }
        severitySpinner.adapter = SeverityArraySpinner(this, R.layout.spinner_item, arrayListOf(*resources.getStringArray(R.array.array_severity)))
        severitySpinner.onItemSelectedListener = onSelected { selectedSeverity = LocalizationUtil.severityList[it] }
        tagSpinner.adapter = SeverityArraySpinner(this, R.layout.spinner_item, arrayListOf(*resources.getStringArray(R.array.array_tags)))
        tagSpinner.onItemSelectedListener = onSelected { selectedTags = LocalizationUtil.tagsList[it] }
        // Horizontal strip of attachment thumbnails; its add and remove clicks come back to this
        // activity.
        attachmentRV.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        attachmentRV.adapter = attachmentsAdapter
        attachmentsAdapter.setOnImageClickListener(this)
    }

    private fun populatePreFilledForm() {
        // Position 1 is the single centre, the case's own, added in onCreate.
        centerSpinner.setSelection(1)
        patientNumberTV.setText(createCase.mobile)
        createCase.age?.let { patientAgeTV.setText(it.toString()) }
        genderSpinner.setSelection(Utils.getPreselectedGenderIndex(createCase.gender))
        // A CRITICAL tag wins over the stored severity; otherwise severity, or status when
        // severity is null, is mapped by Utils.
        val severity = if (createCase.tags?.contains(Ecg.Tags.CRITICAL.name) == true) Ecg.Tags.CRITICAL.name
            else Utils.getSeverityFromString(createCase.severity ?: createCase.status)
        // A value missing from severityList gives indexOf -1, clamped to 0, the empty entry, so
        // validateForm will then ask for a severity.
        severitySpinner.setSelection(LocalizationUtil.severityList.indexOf(severity).coerceAtLeast(0))
        // Position 1 when the tags hold STEMI's paramKeys, otherwise position 2.
        tagSpinner.setSelection(if (createCase.tags?.contains(CaseTags.STEMI.paramKeys) == true) 1 else 2)
        // Adds the case's attachments to the adapter, last one first.
        createCase.attachments.reversed().forEach { attachmentsAdapter.addAttachment(it) }
    }

    private fun validateForm() {
        val tPatientAge = patientAgeTV.text.toString()
        val tPatientBP = bpTV.text.toString()
        // The first failing check wins, so only one error shows at a time; with no centre and no
        // age, for example, the toast asks for the centre.
        val error = when {
            selectedCenter == null -> R.string.error_origin_center_required
            tPatientAge.isEmpty() -> R.string.error_patient_age_required
            selectedGender.isNullOrEmpty() -> R.string.error_patient_gender_required
            selectedSeverity.isNullOrEmpty() -> R.string.error_patient_severity_required
            selectedTags.isNullOrEmpty() -> R.string.error_case_tag_required
            // BP is optional, but when given it must contain a slash: "120/80" passes, "120"
            // fails.
            tPatientBP.isNotEmpty() && !tPatientBP.contains("/") -> R.string.error_enter_valid_bp
            else -> null
        }
        if (error != null) {
            Utils.showErrorToast(this, getString(error))
            return
        }
        // The checks above leave selectedCenter and selectedTags non-null here.
        createCase.centerid = selectedCenter!!.centerid
        createCase.centername = selectedCenter!!.centername
        createCase.patientname = patientNameTV.text.toString()
        createCase.mobile = patientNumberTV.text.toString()
        createCase.age = tPatientAge.toInt()
        createCase.gender = selectedGender
        createCase.vitals.pulse = pulseTV.text.toString()
        createCase.vitals.bp = tPatientBP
        createCase.vitals.rr = rrTV.text.toString()
        createCase.vitals.o2 = o2TV.text.toString()
        createCase.vitals.weight = weightTV.text.toString()
        createCase.description = caseDescTV.text.toString().trim()
        // As in EditCaseDetails: CRITICAL travels as a tag, the case tag as its paramKeys.
        createCase.severity = if (selectedSeverity == Ecg.Tags.CRITICAL.name) "" else selectedSeverity
        val tagList = ArrayList<String>()
        // Tag text that matches no CaseTags yields null and adds nothing, as does an empty
        // paramKeys. Example: severity CRITICAL with tag STEMI sends severity "" and tags [STEMI's
        // paramKeys, "CRITICAL"].
        CaseTags.byValueIgnoreCaseOrNull(selectedTags!!)?.paramKeys?.takeIf { it.isNotEmpty() }?.let { tagList.add(it) }
        if (selectedSeverity == Ecg.Tags.CRITICAL.name) tagList.add(Ecg.Tags.CRITICAL.name)
        createCase.tags = tagList
        createCase.attachments = attachmentsAdapter.attachments
        // The event name depends on whether the case came from an ECG, that is, whether it has an
        // ecgid.
        FirebaseAnalyticsManager.publishEvents(
            (if (createCase.ecgid.isNullOrEmpty()) CreateCaseEvents.CREATE_CASE_WITH_OUT_ECG else CreateCaseEvents.CREATE_CASE_WITH_ECG).value,
            getAnalyticsBundle()
        )
        val params = RequestParams()
        // The whole case goes as one JSON string in the "case" form field.
        params.add("case", Gson().toJson(createCase))
        progressDialog!!.show()
        NetworkClient.postMethod(this, this, params, NetworkClient.CREATE_CASE_API, NetworkClient.CREATE_CASE_API_ID, userBean, Case::class.java)
    }

    /**
     * Opens a chooser over image pickers, with camera capture offered as an extra choice; the
     * result arrives in onActivityResult.
     */
    override fun onAddNewClicked(position: Int) {
        FirebaseAnalyticsManager.publishEvents(CreateCaseEvents.ATTACHMENT_CLICK.value, getAnalyticsBundle())
        val gallery = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        startActivityForResult(
            Intent.createChooser(gallery, getString(R.string.title_add_attachment))
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(Intent(MediaStore.ACTION_IMAGE_CAPTURE))),
            REQUEST_PICK_IMAGE
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK || data == null) return
        // The gallery answers with a content uri, the camera with a small bitmap in "data".
        val file = File(cacheDir, "attachment.jpg")
        FileOutputStream(file).use { out ->
            val uri = data.data
            if (uri != null) contentResolver.openInputStream(uri)!!.use { it.copyTo(out) }
            else (data.extras?.get("data") as Bitmap).compress(Bitmap.CompressFormat.JPEG, 90, out)
        }
        val params = RequestParams()
        // Utils shrinks the image before it goes as the "file" part; the returned Attachment is
        // added in successResponse.
        params.put("file", Utils.compressImageFromBitmap(Uri.fromFile(file), this))
        progressDialog!!.show()
        NetworkClient.postMethod(this, this, params, NetworkClient.UPLOAD_ATTACHMENT_API,
            NetworkClient.UPLOAD_ATTACHMENT_API_ID, userBean, Attachment::class.java)
    }

    override fun onRemoveImageClicked(attachment: Attachment, position: Int) {
        // Removes the attachment from the local list only; it drops out of the case because
        // validateForm sends this list.
        attachmentsAdapter.removeAttachment(attachment, position)
    }

    /**
     * Tapping an image does nothing on this screen.
     */
    override fun onImageClicked(attachment: Attachment, position: Int) {}

    override fun <T> successResponse(responseObject: T, apiId: Int, statusCode: Int) {
        progressDialog!!.dismiss()
        // Any api id other than the upload is taken as the case creation.
        if (apiId == NetworkClient.UPLOAD_ATTACHMENT_API_ID) {
            attachmentsAdapter.addAttachment(responseObject as Attachment)
        } else {
            // A returned case without a caseid gives -1 as KEY_CASE_ID.
            setResult(RESULT_OK, Intent().putExtra(Utils.KEY_CASE_ID, (responseObject as Case).caseid ?: -1))
            finish()
        }
    }

    override fun failureResponse(jsonResponse: String, apiId: Int, statusCode: Int) {
        progressDialog!!.dismiss()
        // The raw response text is shown as the error message.
        Utils.showErrorToast(this, jsonResponse)
    }

    private fun getAnalyticsBundle(): Bundle {
        val bundle = Bundle()
        // center_id is null until a centre is chosen, for example on an attachment click before
        // any selection.
        bundle.putString("center_id", selectedCenter?.centerid)
        return bundle
    }
}
