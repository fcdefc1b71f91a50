/*
 * Shows the signed-in user's name, phone and email, and handles logout and language switching.
 * onViewCreated creates the view model and a progress loader, then fills the text views whenever
 * userData emits and keeps that bean for the logout dialog and request. Logout goes in this order:
 * dialog confirm, analytics event, clearing stored preferences, progress loader, then a "logout"
 * request through NetworkClient with this fragment as the CallBack. Both callbacks for
 * LOGOUT_API_ID end at LoginActivity in a new task. Selecting a spinner item saves and applies a
 * language code, then restarts TabsActivity.
 */
package com.norvatra.cardionet.ui.userprofile

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.norvatra.cardionet.R
import com.norvatra.cardionet.activity.LoginActivity
import com.norvatra.cardionet.activity.TabsActivity
import com.norvatra.cardionet.bean.Response
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.network.CallBack
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.FirebaseAnalyticsManager
import com.norvatra.cardionet.utils.LocalizationUtil
import com.norvatra.cardionet.utils.ProfileEvents
import com.norvatra.cardionet.utils.Utils

class UserProfileFragment : Fragment(), CallBack,
    AdapterView.OnItemSelectedListener {

    companion object {
        fun newInstance() = UserProfileFragment()
    }

    private lateinit var viewModel: UserProfileViewModel
    /**
     * Stays null if no activity is attached when onViewCreated runs; the !! calls below assume it
     * was created.
     */
    private var progressDialog: Dialog? = null

    /**
     * Last bean emitted by userData; null until the first emission, and read by both the logout
     * dialog and the logout request.
     */
    private var userBean: UserBean? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.user_profile_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoping to this fragment lets the view model outlive configuration changes, so its init
        // loads the profile only once per fragment instance.
        viewModel = ViewModelProviders.of(this).get(UserProfileViewModel::class.java)

        progressDialog = activity?.let {
            Utils.getProgressLoader(
                it,
                getString(R.string.loading),
                getString(R.string.pleaseWait)
            )
        }

        // Observing with the view as owner ends the updates with this view.
        viewModel.userData.observe(viewLifecycleOwner, {
            this.userBean = it
            // The full name is built as firstname, one space, lastname.
            requireView().findViewById<TextView>(R.id.userNameTV).text =
                (it.firstname + " " + it.lastname)
            requireView().findViewById<TextView>(R.id.userPhoneTv).text = it.mobile
            requireView().findViewById<TextView>(R.id.userEmailTv).text = it.email
        })

        requireView().findViewById<TextView>(R.id.logoutBtn).setOnClickListener {
            showLogoutDialog()
        }

        //Set App Version
        requireView().findViewById<TextView>(R.id.appVersion).text = "App Version: 2.10.0"
    }

    private fun showLogoutDialog() {
        // Null when the fragment is detached; every later call uses ?. and then does nothing, so
        // no dialog appears.
        val dialog = activity?.let { Dialog(it) }
        dialog?.setContentView(R.layout.dialog_logout)
        dialog?.findViewById<TextView>(R.id.userNameTV)
            ?.let {
                it.text = userBean?.title + " " + userBean?.firstname
            }

        val window: Window? = dialog?.window
        val wlp: WindowManager.LayoutParams? = window?.attributes

        wlp?.gravity = Gravity.CENTER
        // ANDing with the inverted mask clears only the dim bit and keeps the others, for example
        // 0x102 with FLAG_DIM_BEHIND 0x2 gives 0x100. The dialog then opens without darkening the
        // screen behind it.
        if (wlp != null) wlp.flags = wlp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
        // The attributes object is assigned back so the window applies the changed gravity and
        // flags.
        window?.attributes = wlp

        // Tapping this layout confirms the logout; dismissing the dialog any other way keeps the
        // user signed in.
        val closeBtn = dialog?.findViewById<LinearLayout>(R.id.viewLL)
        closeBtn?.setOnClickListener {
            FirebaseAnalyticsManager.publishEvents(ProfileEvents.LOGOUT_CLICK.value)
            dialog?.dismiss()
            // Every stored key is wiped before the request is sent. The request body uses the
            // userBean field held in memory, so it still has the user's data.
            AppPreference.clearPreference()
            progressDialog!!.show()
            // The result arrives in successResponse or failureResponse, tagged with LOGOUT_API_ID
            // so those methods can route it.
            NetworkClient.getMethod(
                activity,
                this@UserProfileFragment,
                "logout",
                NetworkClient.LOGOUT_API_ID,
                userBean,
                Response::class.java
            )

        }
        dialog?.setCancelable(true)
        dialog?.show()
    }

    /**
     * Every success dismisses the loader, but only the logout ID moves on to the login screen.
     */
    override fun <T : Any?> successResponse(responseObject: T, apiId: Int, statusCode: Int) {
        progressDialog?.dismiss()
        if (apiId == NetworkClient.LOGOUT_API_ID) {
            startLoginActivity()
        }

    }

    /**
     * A failed logout also ends at login, which matches the local data already cleared on confirm.
     * Failures for other IDs show the raw response text in a toast.
     */
    override fun failureResponse(jsonResponse: String, apiId: Int, statusCode: Int) {
        progressDialog!!.dismiss()
        if (apiId == NetworkClient.LOGOUT_API_ID) {
            startLoginActivity()
        } else {
            activity?.let { context ->
                Utils.showErrorToast(context, jsonResponse)
            }
        }
    }

    private fun startLoginActivity() {
        activity?.let {
            val intent = Intent(it, LoginActivity::class.java)
            // CLEAR_TASK together with NEW_TASK removes every activity in the task, so Back cannot
            // return here. finish also closes the host at once.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            it.startActivity(intent)
            it.finish()
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (position) {
            // Only positions 0 and 1 map to languages; any other position is ignored.
            0 -> changeLanguage("en")
            1 -> changeLanguage("zh")
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    private fun changeLanguage(language: String) {
        val selectedLanguage = AppPreference.getPreference(AppPreference.PREFERENCE_SELECTED_LANGUAGE)
        // A missing or empty stored value counts as English, so choosing "en" before any language
        // is saved changes nothing and does not restart.
        if(selectedLanguage.isNullOrEmpty() && language == "en") return
        // Re-selecting the current language returns early, which avoids a restart loop when the
        // spinner reports its current item.
        if(selectedLanguage == language) return
        AppPreference.setPreference(AppPreference.PREFERENCE_SELECTED_LANGUAGE, language)
        // Reset the language suggestion flag
        AppPreference.setBooleanPreference(AppPreference.PREFERENCE_LANGUAGE_SUGGESTION_SHOWN, false)
        activity?.let {
            LocalizationUtil.applyLanguage(it, language)
        }
        openList()
    }

    private fun openList() {
        val intent = Intent(activity, TabsActivity::class.java)
        // Clearing the task makes every screen be created again, so all of them pick up the new
        // language.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

}
