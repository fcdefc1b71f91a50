package com.norvatra.cardionet

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.loopj.android.http.RequestParams
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.network.CallBack
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.utils.AppPreference
import org.robolectric.RuntimeEnvironment

/** Sign-in through the app's NetworkClient, and the snackbar messages a screen shows (Utils.show*Toast). */
object EcgPush {
    fun signIn(email: String, password: String = "heart123"): UserBean {
        var user: UserBean? = null
        val params = RequestParams().apply { add("email", email); add("password", password) }
        NetworkClient.postMethod(RuntimeEnvironment.getApplication(), object : CallBack {
            override fun <T> successResponse(responseObject: T, apiId: Int, statusCode: Int) { user = responseObject as UserBean }
            override fun failureResponse(jsonResponse: String, apiId: Int, statusCode: Int) = error(jsonResponse)
        }, params, "login", 5601, null, UserBean::class.java)
        waitUntil { user != null }
        AppPreference.saveUserProfile(user!!)
        // Services read the profile from the file itself (getUserProfileFromService), while AppPreference keeps the
        // preferences object of the JVM's first test.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppPreference.PREFERENCE_KEY, 0).edit()
            .putString(AppPreference.PREFERENCE_USER_KEY, Gson().toJson(user)).commit()
        return user!!
    }

    /** Records the text of each snackbar added to [content] from now on. */
    fun messages(content: View): MutableList<String> {
        val shown = mutableListOf<String>()
        (content as ViewGroup).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                if (child is Snackbar.SnackbarLayout)
                    shown += child.findViewById<TextView>(R.id.snackbar_text).text.toString()
            }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        return shown
    }
}
