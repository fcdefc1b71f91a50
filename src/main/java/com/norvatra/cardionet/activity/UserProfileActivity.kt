/*
 * Shows the user profile by placing UserProfileFragment into the activity's content view.
 */
package com.norvatra.cardionet.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.norvatra.cardionet.ui.userprofile.UserProfileFragment

/**
 * Hosts UserProfileFragment, opened from the toolbar's profile action in TabsActivity.
 */
class UserProfileActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start; after recreation the fragment manager restores the fragment, so
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, UserProfileFragment.newInstance())
                .commitNow()
        }
    }
}
