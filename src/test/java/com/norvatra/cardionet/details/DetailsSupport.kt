package com.norvatra.cardionet.details

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.allViews
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.loopj.android.http.RequestParams
import com.norvatra.cardionet.R
import com.norvatra.cardionet.activity.CaseDetailsActivity
import com.norvatra.cardionet.bean.Attachment
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.bean.Response
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.utils.Utils
import com.norvatra.cardionet.call
import com.norvatra.cardionet.waitUntil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

// Case-details tests: calls to the stand-in server through NetworkClient, and readers of the screens.
val app: Context get() = RuntimeEnvironment.getApplication()

fun <T> get(user: UserBean, url: String, cls: Class<T>) = call(cls) { NetworkClient.getMethod(app, it, url, 1, user, cls) }

/**
 * [keysAndValues] alternate key and value, as RequestParams pairs them; an odd count is refused.
 */
fun post(user: UserBean, url: String, vararg keysAndValues: Any) =
    call(Response::class.java) { NetworkClient.postMethod(app, it, RequestParams(*keysAndValues), url, 1, user, Response::class.java) }

/** A new open case of [owner] at [centerid] with one image, and the users of [add] (userid to their centre) added. */
fun newCase(owner: UserBean, centerid: Int, vararg add: Pair<Int, Int>): Case {
    val case = Case().apply {
        // centerid is held as a string.
        this.centerid = "$centerid"; patientname = "Kiran Rao"; age = 58; gender = "Male"; severity = "ABNORMAL"
        diagnosis = "Sinus rhythm"; vitals.bp = "120/80"
        attachments.add(Attachment().apply { fullsizeurl = "/images/xray.png"; thumbnailurl = "/images/xray_thumb.png" })
    }
    val id = call(Case::class.java) {
        NetworkClient.postMethod(app, it, RequestParams("case", Gson().toJson(case)), "cases/", 1, owner, Case::class.java)
    }.caseid
    // Each participant is added by the owner, at the owner's centre.
    add.forEach { (user, center) -> post(owner, "cases/$id/participants", "centerid", centerid, "addeduserid", user, "addedusercenterid", center) }
    // Fetched again, so the returned case includes the added participants and the fields the
    // server fills in.
    return get(owner, "cases/$id", Case::class.java)
}

/** CaseDetailsActivity as the case screen opens it. */
fun details(case: Case): CaseDetailsActivity = Robolectric.buildActivity(CaseDetailsActivity::class.java,
    Intent(app, CaseDetailsActivity::class.java).putExtra(Utils.KEY_CASE_DETAILS, Gson().toJson(case))).setup().get()

/** Lets frames (layout, spinner selections, delayed posts) run. */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

fun Activity.v(id: Int): View = findViewById(id)
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
fun Activity.select(id: Int, position: Int) = findViewById<Spinner>(id).setSelection(position)
fun Activity.list(id: Int): RecyclerView = findViewById(id)
fun Activity.shown(id: Int) = v(id).visibility == View.VISIBLE
/**
 * Settles first so the holder is bound; throws if [position] is not laid out.
 */
fun row(list: RecyclerView, position: Int): View { settle(); return list.findViewHolderForAdapterPosition(position)!!.itemView }

/** Waits until a snackbar shows [message]. */
fun Activity.snack(message: Int) = waitUntil {
    // Compares against the resolved string of [message].
    settle(); window.decorView.allViews.any { it.id == R.id.snackbar_text && (it as TextView).text.toString() == getString(message) }
}

/** Waits until no snackbar shows: Material holds a queued one weakly and a GC may drop it, so the next is asked for after. */
fun Activity.snackbarGone() = waitUntil { settle(); window.decorView.allViews.none { it.id == R.id.snackbar_text } }

/** Clicks the item of the open popup menu whose title starts with the string [title]. */
fun Activity.clickMenu(title: Int) {
    // Lets the popup's window be added before it is searched.
    settle()
    // The last window added is the popup, and its first ListView holds the items.
    val list = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.last().allViews.filterIsInstance<ListView>().first()
    // A prefix match lets titles with a suffix match; if no title matches, first throws.
    list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title!!.startsWith(getString(title)) }, 0)
}
