/*
 * Shows a splash layout, then opens either the login screen or the tabs. The choice depends on
 * whether the stored profile has both an email and a token. The delayed routing runs on the main
 * looper, and onDestroy clears it.
 */
package com.norvatra.cardionet.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.LocalizationUtil

class SplashActivity : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before setContentView, so the splash layout inflates under that locale.
        LocalizationUtil.applyDefault(this)

        setContentView(R.layout.activity_splash)

        // Waits 1500 ms before routing; the posted task is dropped if the activity is closed in
        // the meantime.
        handler.postDelayed({
            launchAfterSplash()
        }, 1500)
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    private fun launchAfterSplash() {
        val user: UserBean? = AppPreference.getUserProfile()

        // A missing profile counts as signed out: user?. gives null and isNullOrEmpty is true.
        // Both branches finish the splash, so Back never returns to it.
        if (user?.email.isNullOrEmpty() || user?.token.isNullOrEmpty()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        } else {
            startActivity(Intent(this, TabsActivity::class.java))
            finish()
        }
    }
}
