package com.norvatra.cardionet

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start under Robolectric, the host here (README: `mvn test -Dtest=AppStart`): launches the manifest's
 * launcher activity against the stand-in server, follows the activities the app starts for a while, then saves the
 * screen it ends on to target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // The server URLs are set before launch, so the app's first requests reach the stub
        // server.
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the run at once if the manifest declares no launcher activity.
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity = launch(intent)
        // This runs 100 rounds of 100 ms looper time plus a 50 ms real sleep: about 10 s of app
        // time and at least 5 s of wall time. The sleep lets answers arrive from network threads.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
            // Each newly started activity is launched in turn, so the screenshot shows the last
            // one started.
            shadowOf(activity).nextStartedActivity?.let { intent = it; activity = launch(it) }
        }
        val view: View = activity.window.decorView
        // Setup has already laid out the decor view; NATIVE graphics mode makes draw paint real
        // pixels into the bitmap.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/app-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The app ended on ${activity.javaClass.name}; its screen is in ${file.path}")
    }

    /**
     * The cast is unchecked: the launched component is taken to be an Activity.
     */
    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: android.content.Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
}
