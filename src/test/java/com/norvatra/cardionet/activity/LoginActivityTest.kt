/*
 * Tests the splash routing and the login screen against the stub server, which is started before
 * each test; the stored profile is cleared after. The splash decides where to go after 1.5 seconds
 * of main-looper time, based on whether a profile is stored. The login helper builds a fresh
 * screen, types the credentials and taps login, and tests then wait on the started activity, the
 * field errors, the failure banner or a snackbar. Connectivity is switched through the shadow
 * ConnectivityManager to test a tap made while offline.
 */
package com.norvatra.cardionet.activity

import android.net.ConnectivityManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.norvatra.cardionet.R
import com.norvatra.cardionet.StubServer
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before fun server() = StubServer.start()
    @After fun signOut() = AppPreference.clearPreference() // the stored profile outlives the test

    @Test fun splashOpensLoginWithoutProfileAndTabsWithOne() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash moves on only after a delay, so 1.5 seconds of looper time must pass before
        // the next activity is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)

        // A profile holding only an email and a token is enough for the splash to open the tabs.
        AppPreference.saveUserProfile(UserBean().apply { email = "a@b.c"; token = "t" })
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(TabsActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    /**
     * Each call builds a new LoginActivity, so a second call in one test checks a fresh screen
     * with no errors left from the first.
     */
    private fun login(email: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.emailET).setText(email)
        activity.findViewById<EditText>(R.id.passwordET).setText(password)
        activity.findViewById<Button>(R.id.actionLogin).performClick()
        return activity
    }

    /**
     * A correct password stores the profile under that email, starts the next screen and finishes
     * the login screen.
     */
    @Test fun signInStoresProfileAndOpensTabs() {
        val activity = login("anil.rao@cardionet.test", "heart123")
        waitUntil { shadowOf(activity).nextStartedActivity != null }
        assertEquals("anil.rao@cardionet.test", AppPreference.getUserProfile()!!.email)
        assertTrue(activity.isFinishing)
    }

    /**
     * The first tap happens offline; with the network back, a second tap on the same screen must
     * still sign in.
     */
    @Test fun aTapWithTheNetworkBackSignsInAfterAnOfflineTap() {
        val network = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        network.setDefaultNetworkActive(false)
        val activity = login("anil.rao@cardionet.test", "heart123")
        network.setDefaultNetworkActive(true)
        activity.findViewById<Button>(R.id.actionLogin).performClick()
        waitUntil { shadowOf(activity).nextStartedActivity != null }
        assertTrue(activity.isFinishing)
    }

    /**
     * The email error appears on the email field's layout, and a two-character password gets the
     * minimum-length error on the password layout.
     */
    @Test fun badEmailAndShortPasswordShowErrors() {
        val activity = login("not-an-email", "heart123")
        assertEquals(activity.getString(R.string.error_enter_valid_email), activity.findViewById<TextInputLayout>(R.id.emailTIL).error)
        val second = login("anil.rao@cardionet.test", "12")
        assertEquals(second.getString(R.string.error_min_password_characters), second.findViewById<TextInputLayout>(R.id.passwordTIL).error)
    }

    /**
     * A wrong password fills the failure banner, which is expected to end with the remaining
     * attempt count, 2.
     */
    @Test fun wrongPasswordShowsRemainingAttempts() {
        val activity = login("rohan.iyer@cardionet.test", "wrong-password")
        val banner = activity.findViewById<TextView>(R.id.logInFailureStatus)
        waitUntil { banner.text.isNotEmpty() }
        assertTrue(banner.text.endsWith(" 2"))
    }

    /**
     * For a blocked account the banner shows the server's text as is.
     */
    @Test fun blockedAccountShowsItsText() {
        val banner = login("kiran.desai@cardionet.test", "heart123").findViewById<TextView>(R.id.logInFailureStatus)
        waitUntil { banner.text.isNotEmpty() }
        assertEquals("Account Blocked", banner.text.toString())
    }

    /**
     * The forgot-password dialog submits the typed email, and the server's answer appears in a
     * snackbar; the safe call covers the moment before the snackbar view exists.
     */
    @Test fun forgotPasswordSendsTheEmailAndShowsTheAnswer() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.actionForgetPassword).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.registeredEmailET).setText("priya.kale@cardionet.test")
        dialog.findViewById<Button>(R.id.actionSubmit).performClick()
        waitUntil { activity.findViewById<TextView>(R.id.snackbar_text)?.text == "A link to reset your password has been sent to priya.kale@cardionet.test" }
    }
}
