/*
 * Signs a user in by email and password, and offers a dialog that asks the server for a password
 * reset by email. Taps are checked locally first. The request is then posted through NetworkClient
 * with this activity as the callback, and replies come back to successResponse or one of two
 * failureResponse overloads, which tell the calls apart by api id. progressDialog and
 * isApiCallInProgress are shared between the request code and the callbacks: the flag blocks a
 * second login tap while one is pending, and failed-login paths clear it. A login reply with both
 * email and token saves the profile and replaces this screen with TabsActivity. On each resume the
 * current messaging token is written to preferences.
 */
package com.norvatra.cardionet.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.loopj.android.http.RequestParams
import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.NetworkErrorCodes
import com.norvatra.cardionet.bean.NetworkFailureMessage
import com.norvatra.cardionet.bean.Response
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.network.CallBack
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.ui.filter.FilterUtils
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.FirebaseAnalyticsManager
import com.norvatra.cardionet.utils.LocalizationUtil
import com.norvatra.cardionet.utils.LoginEvents
import com.norvatra.cardionet.utils.Utils

class LoginActivity : AppCompatActivity(), CallBack {
    /**
     * Built once in initializeItems, so it is null until onCreate has run; every !! below relies
     * on that order.
     */
    private var progressDialog: Dialog? = null

    /**
     * Set in doLogin and cleared by the failed-login paths. A successful login with email and
     * token leaves it set while the activity finishes.
     */
    private var isApiCallInProgress:Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Must run before any click can reach doLogin, which dereferences progressDialog.
        initializeItems()
        addActionsToItems()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first, so a token that becomes available later is
        // still recorded.
        checkForFcmNotificationId()
    }

    private fun initializeItems() {

        progressDialog = Utils.getProgressLoader(
            this,
            getString(R.string.text_authenticating),
            getString(R.string.pleaseWait)
        )
    }

    private fun addActionsToItems() {
        findViewById<Button>(R.id.actionForgetPassword).setOnClickListener {
            openForgetPasswordDialog()
        }

        findViewById<Button>(R.id.actionLogin).setOnClickListener {

            FirebaseAnalyticsManager.publishEvents(LoginEvents.LOGIN_CLICK.value)

            // The email is trimmed before it is checked and sent. The password is sent as typed,
            // so leading or trailing spaces count.
            val email = findViewById<EditText>(R.id.emailET).text.toString().trim()
            val password = findViewById<EditText>(R.id.passwordET).text.toString()

            // The checks go in order: email, then password, then pending request. The first one
            // that fails sets its error and stops, so with both fields invalid only the email
            // error shows.
            if (!Utils.isEmailValid(email)) {
                findViewById<TextInputLayout>(R.id.emailTIL).error =
                    getString(R.string.error_enter_valid_email)
                return@setOnClickListener
            }

            if (!Utils.isPasswordValid(password)) {
                findViewById<TextInputLayout>(R.id.passwordTIL).error =
                    getString(R.string.error_min_password_characters)
                return@setOnClickListener
            }

            // Because this guard comes after field validation, a tap with bad input during a
            // pending request shows the field error rather than this warning.
            if (isApiCallInProgress) {
                Utils.showWarningToast(this, getString(R.string.text_api_call_in_progress))
                return@setOnClickListener
            }

            // Clears the failure banner as soon as the email text changes after a login attempt. A
            // listener is added on each tap that passes the checks above.
            findViewById<EditText>(R.id.emailET).addTextChangedListener(object :TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val logInFailureStatus = findViewById<TextView>(R.id.logInFailureStatus).text
                    if (logInFailureStatus.isNotEmpty()) {
                        resetFailureError()
                    }
                }

                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int)
                {}

            })

            doLogin(email, password)
        }
    }

    private fun doLogin(emailId: String, password: String) {
        // The loader stays up until a callback dismisses it.
        progressDialog!!.show()

        val params = RequestParams()
        // Sent as form fields. The reply is parsed as UserBean and routed back with LOGIN_API_ID.
        params.add("email", emailId)
        params.add("password", password)

        // Set before posting the request, so a failure that comes back at once (offline) clears it.
        isApiCallInProgress = true
        NetworkClient.postMethod(
            this,
            this,
            params,
            "login",
            NetworkClient.LOGIN_API_ID,
            null,
            UserBean::class.java
        )
    }

    private fun checkForFcmNotificationId() {
        // Asynchronous. Only a successful, non-null token is stored, and a failed fetch leaves
        // preferences unchanged.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { notificationId ->
            if (notificationId != null) {
                AppPreference.setPreference("FCM_ID", notificationId)
                // Every stored token also removes FCM_ID_SYNCED, even when it equals the token
                // already saved.
                AppPreference.removePreference("FCM_ID_SYNCED")
            }
        }
    }

    private fun openForgetPasswordDialog() {

        FirebaseAnalyticsManager.publishEvents(LoginEvents.FORGOT_PASSWORD_BUTTON_CLICK.value)

        // A new dialog is built on each tap. Its views come from dialog_forget_password, so they
        // are looked up through dialog.findViewById.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_forget_password)

        dialog.findViewById<Button>(R.id.actionCancel).setOnClickListener { dialog.dismiss() }

        dialog.findViewById<EditText>(R.id.registeredEmailET).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Only swaps the submit button drawable between disabled and enabled, and clears the
            // field error in both cases. The button stays clickable either way.
            override fun afterTextChanged(editable: Editable?) {
                if (dialog.findViewById<EditText>(R.id.registeredEmailET).text.toString().isEmpty()) {
                    dialog.findViewById<TextInputLayout>(R.id.registeredEmailTIL).error = ""

                    dialog.findViewById<Button>(R.id.actionSubmit).background =
                        ContextCompat.getDrawable(this@LoginActivity, R.drawable.button_disabled)
                } else {
                    dialog.findViewById<TextInputLayout>(R.id.registeredEmailTIL).error = ""
                    dialog.findViewById<Button>(R.id.actionSubmit).background =
                        ContextCompat.getDrawable(this@LoginActivity, R.drawable.button_enabled)
                }
            }
        })


        dialog.findViewById<Button>(R.id.actionSubmit).setOnClickListener {

            // A non-empty, valid email closes the dialog and sends the request. Anything else
            // keeps the dialog open with an error.
            if (dialog.findViewById<EditText>(R.id.registeredEmailET).text.isNotEmpty()
                && Utils.isEmailValid(dialog.findViewById<EditText>(R.id.registeredEmailET).text.toString())
            ) {

                FirebaseAnalyticsManager.publishEvents(LoginEvents.FORGOT_PASSWORD_SUBMIT_BUTTON_CLICK.value)

                // Closed before the request is sent, so another attempt needs the dialog reopened.
                dialog.dismiss()
                progressDialog?.show()

                val params = RequestParams()
                // Unlike the login email, this one is sent untrimmed.
                params.add(
                    "email",
                    dialog.findViewById<EditText>(R.id.registeredEmailET).text.toString()
                )

                // Answers come back through the callbacks with api id 5626; NetworkClient reports
                // its failures through failureResponse(jsonResponse, apiId, statusCode), which
                // dismisses the progress dialog.
                NetworkClient.postMethod(
                    this,
                    this,
                    params,
                    "login/user/forgot/password",
                    NetworkClient.POST_FORGET_PASSWORD_API_ID,
                    null,
                    Response::class.java
                )

            } else {
                dialog.findViewById<TextInputLayout>(R.id.registeredEmailTIL).error =
                    getString(R.string.error_enter_valid_email)
            }
        }

        dialog.show()
    }

    @SuppressLint("StringFormatInvalid")
    override fun <T : Any?> successResponse(responseObject: T, apiId: Int, statusCode: Int) {
        // Dismissed for every api id before branching.
        progressDialog!!.dismiss()

        when (apiId) {
            NetworkClient.LOGIN_API_ID -> {
                // Removes any banner left by an earlier failed attempt.
                resetFailureError()
                val user = responseObject as UserBean
                // A response missing email or token leaves the user on this screen with an error,
                // free to tap again.
                if (user.email.isNullOrEmpty() || user.token.isNullOrEmpty()) {
                    isApiCallInProgress = false
                    Utils.showErrorToast(this, getString(R.string.error_something_went_wrong))
                    return
                }

                // With ?. nothing is cleared if getInstance returns null. Filters are cleared
                // before the profile is saved and the tabs open.
                FilterUtils.getInstance()?.clearFilter()
                Utils.showSuccessToast(this, getString(R.string.text_login_success))
                // finish does not end this method, so the success event below is still published.
                startTabsActivity(user)
                FirebaseAnalyticsManager.publishEvents(LoginEvents.LOGIN_SUCCESS.value)
            }

            NetworkClient.POST_FORGET_PASSWORD_API_ID -> {
                val response = responseObject as Response
                // Shows the server's text. The !! throws if that field is null.
                Utils.showSuccessToast(this, response.response!!)
            }
        }
    }

    @SuppressLint("StringFormatInvalid")
    override fun failureResponse(jsonResponse: String, apiId: Int, statusCode: Int) {
        // Handles any api id the same way: it dismisses the loader, clears the flag and shows the
        // raw string as a toast.
        progressDialog!!.dismiss()
        isApiCallInProgress = false
        Utils.showErrorToast(this, jsonResponse)
    }

    override fun <T : Any?> failureResponse(errorMessage: T, apiId: Int) {
        // The cast runs outside the try, so a different type ends with ClassCastException before
        // anything is dismissed.
        val failureMessage = errorMessage as NetworkFailureMessage

        // Only LOGIN_API_ID is handled here. Other api ids do nothing.
        when (apiId) {
            NetworkClient.LOGIN_API_ID -> {
                progressDialog!!.dismiss()
                isApiCallInProgress = false

                try {
                    // With an error code, INVALID_PASSWORD or ACCOUNT_BLOCKED updates the banner.
                    // Then any message is shown as a toast and the method returns, so the toast
                    // below does not repeat it. Example: INVALID_PASSWORD with remainingAttempts 2
                    // gives a banner ending in 2 plus one toast.
                    failureMessage.errorCode?.let {
                        if (it == NetworkErrorCodes.INVALID_PASSWORD.name || it == NetworkErrorCodes.ACCOUNT_BLOCKED.name) {
                            setLoginFailureStatus(it, failureMessage.remainingAttempts)
                        }

                        failureMessage.message?.let {
                                message -> Utils.showErrorToast(this, message)
                            return
                        }

                    }

                    // Reached when there is no error code, or when there is a code but no message;
                    // in the second case nothing is shown.
                    failureMessage.message?.let {
                            message -> Utils.showErrorToast(this, message)
                    }
                } catch (e: Exception) {

                    // If updating the banner throws, the message alone is still shown.
                    failureMessage.message?.let {
                        Utils.showErrorToast(this, it) }
                }
            }
        }
    }

    /**
     * Codes other than the two below leave the banner empty, because it is reset first.
     */
    private fun setLoginFailureStatus(errorCode: String, remainingAttempts: Int? = null) {
        // Cleared first so styles from an earlier failure do not carry over.
        resetFailureError()
        when(errorCode) {
            NetworkErrorCodes.INVALID_PASSWORD.name -> {
                // With remainingAttempts null the banner text stays empty but still gets the black
                // text and background. With 3 it reads the attempts string, a space, then 3.
                var errorMessage = ""
                remainingAttempts?.let {
                    errorMessage = "${getString(R.string.attempts_remaining_text)} $remainingAttempts"
                }
                findViewById<TextView>(R.id.logInFailureStatus).apply {
                    text = errorMessage
                    setTextColor(ContextCompat.getColor(this@LoginActivity, android.R.color.black))
                    background = ContextCompat.getDrawable(this@LoginActivity, R.drawable.invalid_cred_background)
                }
            }

            // Shows the enum's own message rather than the server's, in bold colorAbnormal with no
            // background.
            NetworkErrorCodes.ACCOUNT_BLOCKED.name -> {
                findViewById<TextView>(R.id.logInFailureStatus).apply {
                    text = NetworkErrorCodes.ACCOUNT_BLOCKED.getMessage()
                    background = null
                    typeface = Typeface.create(this.typeface, Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(this@LoginActivity, R.color.colorAbnormal))
                }
            }
        }
    }

    private fun startTabsActivity(user: UserBean) {
        // Applied before the profile is saved and the tabs activity is started.
        LocalizationUtil.applyDefaultLocale()

        AppPreference.saveUserProfile(user)
        startActivity(Intent(this, TabsActivity::class.java))
        // Finishing removes this screen from the back stack, so Back from the tabs does not return
        // here.
        finish()
    }

    private fun resetFailureError() {
        // Undoes the background and bold style from both failure kinds. The text colour stays as
        // last set.
        findViewById<TextView>(R.id.logInFailureStatus).apply {
            text = ""
            background = null
            typeface = Typeface.create(typeface, Typeface.NORMAL)
        }
    }
}
