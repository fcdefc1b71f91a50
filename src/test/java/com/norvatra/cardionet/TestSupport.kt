package com.norvatra.cardionet

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The stand-in server of stubs/server, started once for the test JVM; the app's URLs point at it. */
object StubServer {
    val url: String by lazy {
        val process = ProcessBuilder("node", File("stubs/server/server.js").absolutePath, "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val port = process.inputStream.bufferedReader().readLine().removePrefix("LISTENING ").trim()
        "http://127.0.0.1:$port/"
    }

    fun start() {
        System.setProperty("cardionet.api.url", url)
        System.setProperty("cardionet.directions.url", url + "maps/api/directions/")
    }
}

/** Runs the main looper until [done] holds (network answers arrive on other threads), at most [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
