/*
 * Checks under Robolectric that analytics is wired when the app starts. FirebaseAnalyticsManager
 * must hold the very instance FirebaseAnalytics.getInstance returns for the application, and the
 * measurement service must resolve from the merged manifest.
 */
package com.norvatra.cardionet

import android.content.Intent
import com.google.firebase.analytics.FirebaseAnalytics
import com.norvatra.cardionet.utils.FirebaseAnalyticsManager
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CardionetTest {
    @Test fun appStartSetsAnalyticsWithTheServiceItLogsThrough() {
        val app = RuntimeEnvironment.getApplication()
        // assertSame rather than equals: getInstance returns one shared instance, so any other
        // object means the manager is logging through an instance of its own.
        assertSame(FirebaseAnalytics.getInstance(app), FirebaseAnalyticsManager.firebaseAnalytics)
        // Without it firebase-analytics reports "Unable to use remote or local measurement implementation" and drops events.
        assertNotNull(app.packageManager.resolveService(Intent().setClassName(app, "com.google.android.gms.measurement.AppMeasurementService"), 0))
    }
}
