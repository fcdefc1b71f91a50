package com.norvatra.cardionet.utils

import android.app.Activity
import android.content.Context
import android.util.Log

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * These request codes tell the two update flows apart in onActivityResult, so they must not
 * collide with other request codes in the same Activity.
 */
const val IMMEDIATE_APP_UPDATE_REQUEST_CODE = 1001
const val FLEXIBLE_APP_UPDATE_REQUEST_CODE = 1002

/**
 * This wraps the Play Core update manager. The context must be an Activity for either popup,
 * because it is cast when the update flow starts.
 */
class InAppUpdateManager(private val context: Context) {

  /**
   * The instance returned by create is kept and reused, so registered listeners and the update
   * flow all go through this one manager.
   */
  private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(context)
  private var appUpdateInfo: AppUpdateInfo? = null

  /**
   * Description: used to check the availability of update, though there are lot of callbacks, only below 3 used in
   * application.
   * Tag:  **IN APP UPDATE**
   * Parameters: [callOnUpdateAvailable], [callOnUpdateNotAvailable], [callOnUpdateError]
   */
  fun checkAppUpdateAvailability(
    callOnUpdateAvailable: () -> Unit,
    callOnUpdateNotAvailable: () -> Unit,
    callOnUpdateError: () -> Unit
  ) {
    // The info is cached only when an update is available. Otherwise any earlier cached value
    // stays, so later popups may still use it. Both listeners are on the one request, so exactly
    // one callback runs.
    appUpdateManager.appUpdateInfo.addOnSuccessListener {
      if (it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
        appUpdateInfo = it
        // when app update is available
        callOnUpdateAvailable.invoke()
      } else {
        // when app update is not available
        callOnUpdateNotAvailable.invoke()
      }
    }.addOnFailureListener {
      // when app update is not able to check for update
      callOnUpdateError.invoke()
      it.localizedMessage?.let { message -> Log.e("Error", message) }
    }
  }

  /**
   * Description: This function shows the pop up towards bottom of the window.
   * Tag: **IN APP UPDATE**
   * Returns : [Boolean]
   */
  fun showFlexibleUpdatePopup(): Boolean? {
    // Returns null when no update has been cached by checkAppUpdateAvailability, and no flow is
    // started in that case. The result comes back in onActivityResult with the flexible request
    // code.
    return appUpdateInfo?.let {
      appUpdateManager.startUpdateFlowForResult(
        appUpdateInfo!!, context as Activity,
        AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build(), FLEXIBLE_APP_UPDATE_REQUEST_CODE
      )
    }
  }


  /**
   * Description: This function shows the pop up in center/full screen
   * Tag: **IN APP UPDATE**
   * Returns : [Boolean]
   */
  fun showImmediateUpdatePopup(): Boolean? {
    // Returns null when no update has been cached. The result comes back with the immediate
    // request code.
    return appUpdateInfo?.let {
      appUpdateManager.startUpdateFlowForResult(
        appUpdateInfo!!, context as Activity,
        AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(), IMMEDIATE_APP_UPDATE_REQUEST_CODE
      )
    }
  }

  /**
   * Description: re-checks for an update which is not complete and shows the immediate update pop up for it
   * Tag: **IN APP UPDATE**
   */
  fun checkForUpdateInProgressState() {
    // Intended to be called when the screen resumes, so an interrupted update shows again. It does
    // nothing unless an update is already in progress; the fresh info is cached for
    // showImmediateUpdatePopup, since an earlier one may be missing or already used.
    appUpdateManager.appUpdateInfo.addOnSuccessListener {
      if (it.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
        appUpdateInfo = it
        showImmediateUpdatePopup()
      }
    }
  }

  /**
   * Description: when the update is fully downloaded this function is used to install the downloaded app apk.
   * Tag: **IN APP UPDATE**
   */
  fun installUpdate() {
    // This is meaningful only after the install state reports the download as finished. Completing
    // the update restarts the app.
    appUpdateManager.completeUpdate()
  }

  /**
   * Description: Register the listener for background update.
   * This will track the update status.
   * Tag: **IN APP UPDATE**
   * @param installStateUpdatedListener - Listener object to track the status of update.
   */
  fun registerListener(installStateUpdatedListener: InstallStateUpdatedListener) =
    appUpdateManager.registerListener(installStateUpdatedListener)


  /**
   * Description: Un-Register the listener for background update.
   * This will stop the tracking the update status.
   * Tag: **IN APP UPDATE**
   * @param installStateUpdatedListener - Listener object to track the status of update.
   */
  fun unregisterListener(installStateUpdatedListener: InstallStateUpdatedListener) =
    appUpdateManager.unregisterListener(installStateUpdatedListener)

}
