/*
 * Screen that lets a case participant add others to a case. It reads the case from intent JSON,
 * finds the current user's center among the case participants, fetches the participants available
 * from that center, and lists them in an adapter whose clicks post an add request. Both requests
 * answer through the CallBack methods, which tell them apart by API id; the add path remembers the
 * clicked participant so the success handler can update its status.
 */
package com.norvatra.cardionet.activity

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.loopj.android.http.RequestParams
import com.norvatra.cardionet.R
import com.norvatra.cardionet.adapter.AddParticipantsAdapter
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.bean.CaseParticipants
import com.norvatra.cardionet.bean.Participant
import com.norvatra.cardionet.bean.Response
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.network.CallBack
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.utils.AddParticipant
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.FirebaseAnalyticsManager
import com.norvatra.cardionet.utils.Utils
import kotlinx.android.synthetic.main.activity_add_participants_list.*

class AddParticipantsListActivity : AppCompatActivity(), CallBack,
    AddParticipantsAdapter.OnParticipantClickListener {

    private var addParticipantsAdapter: AddParticipantsAdapter? = null
    private var caseDetails: Case? = null
    private var progressDialog: Dialog? = null
    // Read once when the activity is constructed; its userid selects the user's center, and it is
    // passed with every request.
    private var userBean: UserBean? = AppPreference.getUserProfile()
    // -1 means the current user was not found among the case participants; the
    // available-participants request is then not sent.
    var userCenterId: Int = -1
    // At most one of these two is non-null; it records which participant the pending add request
    // is for, so successResponse updates that one.
    private var internalParticipant: Participant? = null
    private var externalParticipant: Participant? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_participants_list)

        attachParticipantAdapter()
        initializeItems()

        back.setOnClickListener { finish() }

        // Must run before the check below, which reads the caseDetails set here.
        getIntentDetails()

        // Needs both origin center name and case id; otherwise nothing is loaded and the list
        // stays empty.
        if (caseDetails?.origincentername != null && caseDetails?.caseid != null) {
            callGetUserAvailableCenterApi()
            addParticipantsAdapter!!.updateCaseid(caseDetails!!.caseid)
        } else {
            Utils.showErrorToast(this, getString(R.string.error_something_went_wrong))
        }
    }

    private fun attachParticipantAdapter() {
        addParticipantsAdapter = AddParticipantsAdapter(ArrayList(), ArrayList(), this)
        userRV.layoutManager = LinearLayoutManager(this)
        userRV.adapter = addParticipantsAdapter
        addParticipantsAdapter!!.setOnParticipantClickListener(this)
    }

    private fun getIntentDetails() {
        val json = intent.getStringExtra(Utils.KEY_CASE_DETAILS)
        if (!json.isNullOrEmpty()) {
            val gson = Gson()
            caseDetails = gson.fromJson(json, Case::class.java)
        } else {
            Utils.showErrorToast(this, getString(R.string.error_something_went_wrong))
        }
    }

    private fun initializeItems() {
        // This dialog is shown by both click handlers and dismissed by either add-request
        // callback.
        progressDialog = Utils.getProgressLoader(this,
            getString(R.string.saving),
            getString(R.string.pleaseWait))
        progressDialog!!.setCancelable(false)
    }

    private fun callGetUserAvailableCenterApi() {
        // If the user appears more than once, the last match wins; a matching participant must
        // have a non-null centerid or the !! throws.
        caseDetails!!.participants.forEach { participant ->
            if(participant.userid == userBean?.userid){
                userCenterId = participant.centerid!!
            }
        }
        if (userCenterId == -1) {
            Utils.showErrorToast(this, getString(R.string.error_you_are_not_a_coordiantor))
            return
        }
        // Path example: center 12 and case 34 give centers/12/participants/available?caseid=34.
        NetworkClient.getMethod(
            this,
            this,
            "centers/" + userCenterId + "/participants/available?caseid=" + caseDetails!!.caseid,
            NetworkClient.AVAILABLE_PARTICIPANTS_API_ID,
            userBean,
            CaseParticipants::class.java
        )
    }

    override fun onInternalParticipantClicked(internalParticipant: Participant, position: Int) {
        // Internal members are added by user id together with the current user's center, under the
        // case's origin center.
        val requestParams = RequestParams().apply {
            put("centerid", caseDetails!!.origincenterid)
            put("addeduserid", internalParticipant.userid)
            put("addedusercenterid", userCenterId)
        }
        progressDialog!!.show()

        // Clearing the other field makes the success handler update only this participant.
        this.internalParticipant = internalParticipant
        this.externalParticipant = null

        FirebaseAnalyticsManager.publishEvents(
            AddParticipant.ADD_INTERNAL_MEMBER.value, getAnalyticsBundle()
        )
        NetworkClient.postMethod(
            this,
            this,
            requestParams,
            "cases/" + caseDetails!!.caseid + "/participants",
            NetworkClient.ADD_PARTICIPANTS_API_ID,
            userBean,
            Response::class.java
        )
    }

    override fun onExternalParticipantClicked(externalParticipant: Participant, position: Int) {
        val requestParams = RequestParams().apply {
            put("centerid", caseDetails!!.origincenterid)
            // External teams are added by team id only, without a user or user center.
            put("addteamid", externalParticipant.teamid)
        }
        progressDialog!!.show()

        this.externalParticipant = externalParticipant
        this.internalParticipant = null

        FirebaseAnalyticsManager.publishEvents(
            AddParticipant.ADD_EXTERNAL_MEMBER.value, getAnalyticsBundle()
        )
        NetworkClient.postMethod(
            this,
            this,
            requestParams,
            "cases/" + caseDetails!!.caseid + "/participants",
            NetworkClient.ADD_PARTICIPANTS_API_ID,
            userBean,
            Response::class.java
        )
    }

    // Branches on apiId: the available-participants result fills the adapter, and any other id is
    // handled as the add-participant result.
    override fun <T> successResponse(responseObject: T, apiId: Int, statusCode: Int) {
        // Responses that arrive while the activity is stopped take effect too.
        if (apiId == NetworkClient.AVAILABLE_PARTICIPANTS_API_ID) {
            progressbar.visibility = View.GONE
            val caseParticipants: CaseParticipants = responseObject as CaseParticipants
            // If both lists are empty, only the empty view is shown and the adapter keeps the
            // empty lists it was created with.
            if (caseParticipants.internalmembers.size > 0 || caseParticipants.externalteams.size > 0) {
                addParticipantsAdapter!!.updateInternalParticipants(caseParticipants.internalmembers)
                addParticipantsAdapter!!.updateExternalParticipants(caseParticipants.externalteams)
                addParticipantsAdapter!!.notifyDataSetChanged()
            } else {
                emptyView.visibility = View.VISIBLE
            }
        } else {
            // Internal additions are marked ACCEPTED at once, external team additions PENDING; the
            // status is changed on the clicked Participant object, then the whole list is redrawn.
            if (internalParticipant != null) {
                internalParticipant!!.status = "ACCEPTED"
            } else if (externalParticipant != null) {
                externalParticipant!!.status = "PENDING"
            }
            addParticipantsAdapter?.notifyDataSetChanged()
            progressDialog!!.dismiss()
            // The caller receives RESULT_OK once any add succeeds during this screen, even if
            // later adds fail.
            setResult(Activity.RESULT_OK)
            val response: Response = responseObject as Response
            Utils.showSuccessToast(this@AddParticipantsListActivity, response.response!!)
        }
    }

    override fun failureResponse(jsonResponse: String, apiId: Int, statusCode: Int) {
        // Hides whichever loader belongs to the failed request, then shows the failure text as a
        // toast.
        if (apiId == NetworkClient.AVAILABLE_PARTICIPANTS_API_ID) {
            progressbar.visibility = View.GONE
        } else {
            progressDialog!!.dismiss()
        }
        Utils.showErrorToast(this@AddParticipantsListActivity, jsonResponse)
    }

    private fun getAnalyticsBundle(): Bundle {
        // The value is the case's origin center id, or null when no case was parsed.
        return Bundle().apply { putString("center_id", caseDetails?.origincenterid) }
    }

}
