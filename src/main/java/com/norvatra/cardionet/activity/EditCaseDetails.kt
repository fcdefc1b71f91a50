/*
 * Lets the user edit an existing case's center, patient, vitals, severity and tag, then sends the
 * edited case to the server. onCreate first builds the progress loader and spinners, then reads a
 * JSON-encoded Case from the intent and pre-fills the form from it, and only then wires the
 * buttons. The spinner listeners store choices in fields. validateForm reads those fields and the
 * text inputs, copies them into the same Case object, serializes it and hands it to NetworkClient
 * with this activity as the CallBack. The success callback closes the screen; the failure callback
 * keeps it open.
 */
package com.norvatra.cardionet.activity

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.loopj.android.http.RequestParams
import com.norvatra.cardionet.R
import com.norvatra.cardionet.arrayadapter.SeverityArraySpinner
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.bean.Ecg
import com.norvatra.cardionet.bean.Response
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.network.CallBack
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.CaseDetailsEvents
import com.norvatra.cardionet.utils.FirebaseAnalyticsManager
import com.norvatra.cardionet.utils.LocalizationUtil
import com.norvatra.cardionet.utils.Utils

import kotlinx.android.synthetic.main.activity_edit_case_details.*
import kotlinx.android.synthetic.main.dialog_cancel.*

class EditCaseDetails : AppCompatActivity(), CallBack {
    // Read once when the activity is constructed and passed unchanged to the update request.
    private val userBean: UserBean? = AppPreference.getUserProfile()
    private var progressDialog: Dialog? = null
    private var selectedCenterName: String? = null
    private var selectedCenterId: String? = null
    private var selectedGender: String? = null
    private var selectedSeverity: String? = null
    private var selectedTags: String? = null
    // Replaced by the intent's case when one is supplied, then changed in place by validateForm.
    // Fields the form never touches, such as caseid, therefore keep their values from the intent.
    private var createCase: Case = Case()
    // Set only in populatePreFilledForm and used only for the analytics bundle, so it stays null
    // when the intent carries no case.
    private var centerId: String? = null

    // A missing or empty extra leaves createCase as a blank Case and skips pre-filling.
    private fun getIntentDetails() {
        val data = intent.getStringExtra(Utils.KEY_EDIT_CASE_DETAILS)
        if(!data.isNullOrEmpty()) {
            createCase = Gson().fromJson(data, Case::class.java)
            populatePreFilledForm()
        }
    }

    private fun setClickEventListener() {
        actionEditCreateCase.setOnClickListener {
            Utils.hideKeyboardFrom(this, actionEditCreateCase)
            validateForm()
        }

        back.setOnClickListener {
            showCancelDialog()
        }
    }
    private fun initializeItems() {
        progressDialog = Utils.getProgressLoader(
            this,
            getString(R.string.saving),
            getString(R.string.pleaseWait)
        )
        // Not cancelable, so it stays up until successResponse or failureResponse dismisses it.
        progressDialog!!.setCancelable(false)

        configUi()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_case_details)
        // This must run before getIntentDetails, because pre-filling calls setSelection on
        // spinners whose adapters are set in configUi.
        initializeItems()
        getIntentDetails()
        setClickEventListener()
    }

    private fun configUi() {
        // The vitals layouts get their extra hint strings through the error property at start-up,
        // before any validation runs.
        pulseTIL.error = getString(R.string.hint_patient_pulse_extra)
        bpTIL.error = getString(R.string.hint_patient_bp_extra)
        rrTIL.error = getString(R.string.hint_patient_rr_extra)
        o2TIL.error = getString(R.string.hint_patient_o2_extra)
        weightTIL.error = getString(R.string.hint_patient_weight_extra)
        val genderArray = ArrayList<String>()
        genderArray.addAll(resources.getStringArray(R.array.array_gender))
        // Position 0 is the placeholder entry and is drawn in the lighter text colour in both the
        // closed view and the drop-down. Every other entry is drawn dark.
        genderSpinner.adapter = object : ArrayAdapter<String>(this, R.layout.spinner_item, genderArray) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                view.findViewById<TextView>(R.id.spinnerTV).text = getItem(position)
                view.findViewById<TextView>(R.id.spinnerTV).setTextColor(
                    if(position == 0) ContextCompat.getColor(this@EditCaseDetails, R.color.textColorExtraLight) else ContextCompat.getColor(this@EditCaseDetails, R.color.textColorDark))
                return view
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
                val view = super.getDropDownView(position, convertView, parent)
                view?.let {
                    it.findViewById<TextView>(R.id.spinnerTV).text = getItem(position)
                    it.findViewById<TextView>(R.id.spinnerTV).setTextColor(
                        if(position == 0) ContextCompat.getColor(this@EditCaseDetails, R.color.textColorExtraLight) else ContextCompat.getColor(this@EditCaseDetails, R.color.textColorDark))
                }
                return view
            }
        }
        genderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>) {
            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Mapping the placeholder to null makes validateForm treat it as "not chosen".
                selectedGender = if(position == 0) null else parent.getItemAtPosition(position) as String
            }
        }
        val severityArray = ArrayList<String>()
        severityArray.addAll(resources.getStringArray(R.array.array_severity))
        severitySpinner.adapter = object : ArrayAdapter<String>(this, R.layout.spinner_item, severityArray) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                view.findViewById<TextView>(R.id.spinnerTV).text = getItem(position)
                view.findViewById<TextView>(R.id.spinnerTV).setTextColor(
                    if(position == 0) ContextCompat.getColor(this@EditCaseDetails, R.color.textColorExtraLight) else ContextCompat.getColor(this@EditCaseDetails, R.color.textColorDark))
                return view
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
                val view = super.getDropDownView(position, convertView, parent)
                view?.let {
                    it.findViewById<TextView>(R.id.spinnerTV).text = getItem(position)
                    it.findViewById<TextView>(R.id.spinnerTV).setTextColor(
                        if(position == 0) ContextCompat.getColor(this@EditCaseDetails, R.color.textColorExtraLight) else ContextCompat.getColor(this@EditCaseDetails, R.color.textColorDark))
                }
                return view
            }
        }
        severitySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>) {
            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                selectedSeverity = if(position == 0) null else parent.getItemAtPosition(position) as String
            }
        }

        val tagsArray = ArrayList<String>()
        tagsArray.addAll(resources.getStringArray(R.array.array_tags))
        tagSpinner.adapter = SeverityArraySpinner(this, R.layout.spinner_item, tagsArray)
        tagSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>) {
            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The stored value comes from LocalizationUtil.tagsList at the same index, not
                // from the adapter's displayed text. That list must line up index for index with
                // array_tags.
                selectedTags = if(position == 0) null else LocalizationUtil.tagsList[position]
            }
        }
    }

    // The back key goes through the same confirmation as the on-screen back button instead of
    // closing at once.
    override fun onBackPressed() {
        showCancelDialog()
    }

    // The checks form one else-if chain, so only the first failing rule shows a toast. For
    // example, an empty age together with no gender reports only the age error. Name, number,
    // pulse, RR, O2 and weight are not checked.
    private fun validateForm() {
        val tCenterName = selectedCenterName
        val tCenterId = selectedCenterId
        val tPatientName = patientNameTV.text.toString()
        val tPatientNumber = patientNumberTV.text.toString()
        val tPatientAge = patientAgeTV.text.toString()
        val tPatientGender = selectedGender
        val tPatientPulse = pulseTV.text.toString()
        val tPatientBP = bpTV.text.toString()
        val tPatientRR = rrTV.text.toString()
        val tPatientO2 = o2TV.text.toString()
        val tPatientWeight = weightTV.text.toString()
        val tMsg = caseDescTV.text.toString().trim()
        val tSeverity = selectedSeverity
        val tTags = selectedTags

        var isValid = true
        if (tCenterName.isNullOrEmpty()) {
            isValid = false
            val msg = getString(R.string.error_origin_center_required)
            Utils.showErrorToast(this, msg)
        }
        else if (tPatientAge.isEmpty()) {
            isValid = false
            val msg = getString(R.string.error_patient_age_required)
            Utils.showErrorToast(this, msg)
        }
        else if (tPatientGender.isNullOrEmpty()) {
            isValid = false
            val msg = getString(R.string.error_patient_gender_required)
            Utils.showErrorToast(this, msg)
        }
        else if (tSeverity.isNullOrEmpty()){
            isValid = false
            val msg = getString(R.string.error_patient_severity_required)
            Utils.showErrorToast(this, msg)
        }
        else if (tTags.isNullOrEmpty()) {
            isValid = false
            val msg = getString(R.string.error_case_tag_required)
            Utils.showErrorToast(this, msg)
        }
        else if (tPatientBP.isNotEmpty() && !tPatientBP.contains("/")) {
            isValid = false
            val msg = getString(R.string.error_enter_valid_bp)
            Utils.showErrorToast(this, msg)
        }

        if(!isValid)
            return

        createCase.centername = tCenterName
        createCase.centerid = tCenterId
        createCase.patientname = tPatientName
        createCase.mobile = tPatientNumber
        createCase.age = tPatientAge.toInt()
        createCase.gender = tPatientGender
        createCase.vitals.pulse = tPatientPulse
        createCase.vitals.bp = tPatientBP
        createCase.vitals.rr = tPatientRR
        createCase.vitals.o2 = tPatientO2
        createCase.vitals.weight = tPatientWeight
        createCase.description = tMsg
        // CRITICAL is sent as a tag instead of a severity value
        createCase.severity = if(tSeverity == "CRITICAL") "" else tSeverity
        // The tag list is built fresh on each save rather than merged with the case's existing
        // tags. A resolved tag adds its paramKeys unless the lookup returns NONE.
        val tagList = ArrayList<String>()
        if(tTags != null && CaseTags.byValueIgnoreCaseOrNull(tTags) != CaseTags.NONE) {
            val caseTag = tTags.let { CaseTags.byValueIgnoreCaseOrNull(it) }
            caseTag?.paramKeys?.let { tagList.add(it) }
        }
        // Choosing CRITICAL gives a blank severity plus a "CRITICAL" entry here. With a tag also
        // chosen, the list holds two entries.
        if(tSeverity == Ecg.Tags.CRITICAL.name)
            tagList.add(Ecg.Tags.CRITICAL.name)
        createCase.tags = tagList
        val params = RequestParams()
        // The whole case, including the fields copied from the intent, goes as one JSON string
        // under the key "case".
        params.add("case", Gson().toJson(createCase))
        // The loader is shown before the request and is dismissed only in a callback.
        progressDialog!!.show()
        FirebaseAnalyticsManager.publishEvents(CaseDetailsEvents.UPDATE_CASE_DETAIL.value, getAnalyticsBundle())
        // The path uses the caseid carried over from the intent's JSON. The activity serves as
        // both the context and the callback.
        NetworkClient.putMethod(this, this, params,
            "cases/${createCase.caseid}/update",
            NetworkClient.POST_UPDATE_CASE_DETAIL_API_ID, userBean, Response::class.java)
    }


    // OK closes the activity without saving and without setting a result. Cancel only closes the
    // dialog, so editing can continue.
    private fun showCancelDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_cancel)
        dialog.show()
        // The listeners are attached after show, through the dialog's own synthetic views.
        dialog.actionOk.setOnClickListener {
            dialog.dismiss()
            finish()
        }
        dialog.actionCancel.setOnClickListener {
            dialog.dismiss()
        }
    }


    // This is the only place that sets selectedCenterName and selectedCenterId. Without a case
    // from the intent, the center check in validateForm always fails.
    private fun populatePreFilledForm() {
        centerId = createCase.centerid
        centerNameTV.text = createCase.centername
        selectedCenterName = createCase.centername
        selectedCenterId = createCase.centerid
        patientNameTV.setText(createCase.patientname)
        patientNumberTV.setText(createCase.mobile)
        patientAgeTV.setText(createCase.age.toString())
        caseDescTV.setText(createCase.description)
        pulseTV.setText(createCase.vitals.pulse)
        bpTV.setText(createCase.vitals.bp)
        o2TV.setText(createCase.vitals.o2)
        rrTV.setText(createCase.vitals.rr)
        weightTV.setText(createCase.vitals.weight)
        // The gender spinner index comes from Utils.getPreselectedGenderIndex applied to the
        // stored gender string.
        genderSpinner.setSelection(Utils.getPreselectedGenderIndex(createCase.gender), true)

        // This reverses the save-side encoding. A CRITICAL tag or a severity containing "critical"
        // (ignoring case) selects 1, "abnormal" selects 2, and anything else, including null,
        // selects 3. For example, severity "" with tags ["CRITICAL"] selects 1.
        if(createCase.tags != null && createCase.tags!!.contains(Status.CRITICAL.name)) {
            severitySpinner.setSelection(1)
        } else {
            if(createCase.severity != null && createCase.severity!!.contains("CRITICAL",true)) {
                severitySpinner.setSelection(1)
            } else if(createCase.severity != null && createCase.severity!!.contains("ABNORMAL",true)) {
                severitySpinner.setSelection(2)
            } else {
                severitySpinner.setSelection(3)
            }
        }

        // Tags containing STEMI's paramKeys select entry 1; every other case, including null tags,
        // selects entry 2.
        if(createCase.tags != null && createCase.tags!!.contains(CaseTags.STEMI.paramKeys))
            tagSpinner.setSelection(1)
        else
            tagSpinner.setSelection(2)


    }

    // The apiId is not checked, so any successful call ends the screen. RESULT_OK is set before
    // finish so the caller can receive it. The toast text is the Response's response field.
    override fun <T : Any?> successResponse(responseObject: T, apiId: Int, statusCode: Int) {
        progressDialog!!.dismiss()
        setResult(RESULT_OK)
        val data = responseObject as Response
        val msg = data.response!!
        Utils.showSuccessToast(this, msg)
        finish()
    }

    // The raw failure string is shown as the toast text. The form stays filled, so the user can
    // submit again.
    override fun failureResponse(jsonResponse: String, apiId: Int, statusCode: Int) {
        progressDialog!!.dismiss()
        Utils.showErrorToast(this, jsonResponse)
    }

    // The bundle carries only center_id, which is null when no case was pre-filled.
    private fun getAnalyticsBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("center_id", centerId)
        return bundle
    }
}
