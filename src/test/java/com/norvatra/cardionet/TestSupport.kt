package com.norvatra.cardionet

import android.os.Looper
import com.github.nkzawa.socketio.client.IO
import com.google.gson.Gson
import com.loopj.android.http.RequestParams
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.network.CallBack
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.network.SocketConnection
import com.norvatra.cardionet.utils.AppPreference
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The stand-in server of stubs/server, started once for the test JVM; the app's URLs point at it ([start] in each test's setup). */
object StubServer {
    /**
     * Lazy, so node starts once per JVM. Port 0 lets the server pick a free port and print it
     * first.
     */
    val url: String by lazy {
        val process = ProcessBuilder("node", File("stubs/server/server.js").absolutePath, "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // The hook ends the node process when the test JVM exits, even if a test fails.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val port = process.inputStream.bufferedReader().readLine().removePrefix("LISTENING ").trim()
        "http://127.0.0.1:$port/"
    }

    fun start() {
        // Set before any screen or NetworkClient call reads these properties; the directions URL
        // is a path under the same server.
        System.setProperty("cardionet.api.url", url)
        System.setProperty("cardionet.directions.url", url + "maps/api/directions/")
        // Material's SnackbarManager outlives a test whose looper was reset, still counting that test's snackbar as shown:
        // each test starts with a new one, so that its first snackbar is not queued (and held weakly) behind the old.
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
    }
}

/** Runs the main looper until [done] holds (network answers arrive on other threads), at most [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 30000, done: () -> Boolean) {
    // The deadline is in wall time, because answers come from other threads and not from the
    // looper clock.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idling first runs the callbacks posted to the main looper, so done sees their effects.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // On timeout, check throws IllegalStateException with "timed out".
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** One request that [send] makes through NetworkClient with the given callback; returns the answer, throws its error. */
fun <T> call(cls: Class<T>, send: (CallBack) -> Unit): T {
    // Null means no answer yet, so a success carrying null keeps waiting until the timeout.
    var out: Any? = null
    send(object : CallBack {
        override fun <R> successResponse(responseObject: R, apiId: Int, statusCode: Int) { out = responseObject }
        override fun failureResponse(jsonResponse: String, apiId: Int, statusCode: Int) { out = AssertionError(jsonResponse) }
    })
    waitUntil { out != null }
    (out as? AssertionError)?.let { throw it }
    // cast throws ClassCastException if the answer is of another type than cls.
    return cls.cast(out)!!
}

/** POST login through NetworkClient, as the sign-in screen sends it. */
fun login(email: String, password: String = "heart123"): UserBean {
    StubServer.start()
    return call(UserBean::class.java) {
        NetworkClient.postMethod(RuntimeEnvironment.getApplication(), it, RequestParams("email", email, "password", password), "login", 5601, null, UserBean::class.java)
    }
}

/** Signs in and stores the profile, as the sign-in screen does; services read it from the preferences file. */
fun signIn(email: String, password: String = "heart123"): UserBean = login(email, password).also { user ->
    AppPreference.saveUserProfile(user)
    // commit, not apply, so the preferences file holds the profile before a service reads it.
    RuntimeEnvironment.getApplication().getSharedPreferences(AppPreference.PREFERENCE_KEY, 0).edit()
        .putString(AppPreference.PREFERENCE_USER_KEY, Gson().toJson(user)).commit()
}

/** Closes and forgets the app's socket connection: a new app process has none. */
fun forgetSocketConnection() = SocketConnection::class.java.getDeclaredField("socketConnection").apply { isAccessible = true }
    .also { (it.get(null) as SocketConnection?)?.destroy() }.set(null, null)

/** Runs [send] once a second until [done]: what the app hears over its socket reaches it only once the socket has registered, in its own time. */
fun sendEverySecondUntil(send: () -> Unit, done: () -> Boolean) {
    // Starting from 0 makes the first send immediate; after that, at most one send per second
    // while the looper idles.
    var next = 0L
    waitUntil {
        if (System.currentTimeMillis() > next) { next = System.currentTimeMillis() + 1000; send() }
        done()
    }
}

/** Sends [chats] (case id to message) over a socket of its own, registered with [token], once a second until [done]. */
fun chatUntil(token: String?, vararg chats: Pair<Int, String>, done: () -> Boolean) {
    // forceNew gives a separate connection, so these chats do not pass through the app's own
    // socket.
    val socket = IO.socket(StubServer.url, IO.Options().apply { forceNew = true }).connect() // not the app's shared one
    // The socket registers with the token before any chat is emitted.
    socket.emit("register", token)
    sendEverySecondUntil({ chats.forEach { (case, message) -> socket.emit("chat", JSONObject().put("caseid", case).put("message", message)) } }, done)
    socket.disconnect()
}
