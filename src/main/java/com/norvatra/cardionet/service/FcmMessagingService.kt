/*
 * Turns push data messages into notifications, high-risk alerts, analytics events and app
 * broadcasts for ECG arrivals, case invitations, case chat and case removals. onMessageReceived
 * reads the data map and branches on its action field. Each branch either posts an ordinary
 * notification through sendNotification or passes an alert intent to handleHighRiskNotification.
 * That method starts the alert screen directly, or falls back to showFullscreenNotification when
 * the app is in the background. Each branch then sends a broadcast naming what changed. The
 * centerId field is set from every message before any intent is built, and the builders copy it
 * into their intents.
 */
package com.norvatra.cardionet.service

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.norvatra.cardionet.R
import com.norvatra.cardionet.activity.HighRiskNotificationActivity
import com.norvatra.cardionet.activity.TabsActivity
import com.norvatra.cardionet.bean.AdditionalChatData
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.bean.ChatMessageCollection
import com.norvatra.cardionet.callbacks.NotificationReceiver
import com.norvatra.cardionet.enums.PermissionState
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.FirebaseAnalyticsManager
import com.norvatra.cardionet.utils.NotificationEvents
import com.norvatra.cardionet.utils.NotificationSoundController
import com.norvatra.cardionet.utils.Utils

/**
 * Extends the token-handling service, so new tokens are still stored and uploaded through
 * super.onNewToken before this class adds its logging.
 */
class FcmMessagingService : MyFirebaseMessagingService() {
     /**
      * Both notification paths post on this one high-importance channel, so its user settings
      * govern every notification this service shows.
      */
     private val channelId = "cardionet-notification"
     private val channelName = "Cardionet Channel"
     /**
      * Overwritten by each message before any branch runs; intents built afterwards in
      * sendNotification, showFullscreenNotification and the dismiss intent copy the latest
      * message's value.
      */
     var centerId:String?=null

     override fun onNewToken(token: String) {
          // Must stay: the parent saves a changed token, clears its synced marker and uploads it.
          super.onNewToken(token)
          Log.d("DEBUG", "new Token received")
     }

     override fun onMessageReceived(remoteMessage: RemoteMessage) {
          super.onMessageReceived(remoteMessage)

          val dataMeta = remoteMessage.data
          Log.d("NOTIFICATION", dataMeta.toString())
          val user = dataMeta["username"]
          val content = dataMeta["content"]

          // Computed from the raw content for every message; it is the final text whenever
          // eventName is missing or empty.
          val message: String = ChatMessageCollection.checkIfActionMessage(this, content)
          val eventName = dataMeta["eventName"]
          val additionalData = dataMeta["additionalData"]

          // isEmpty() == false holds only when eventName is present and nonempty; a null eventName
          // falls through to the plain message.
          val finalMessage: String = if (eventName?.isEmpty() == false) {
               ChatMessageCollection.extractMessage(
                    message,
                    this,
                    eventName,
                    user,
                    Gson().fromJson(additionalData, AdditionalChatData::class.java)
               )
          } else {
               message
          }

          val caseId = dataMeta["caseid"]
          val type = dataMeta["type"]
          // A missing or empty caseid becomes null; "42" becomes 42, while a non-numeric value
          // throws NumberFormatException out of this method.
          val caseIdInt: Int? = caseId?.takeIf { it.isNotEmpty() }?.toInt()

          val patientName = dataMeta["patientname"]
          val centerName = dataMeta["centername"]
          centerId=dataMeta["centerId"]
          val action = dataMeta["action"]
          val diagnosisText = dataMeta["diagnosis"]
          val isHighRiskValue = dataMeta["isHighRisk"]

          // High risk only when the flag is "true" or "1"
          val isHighRisk = isHighRiskValue?.isNotEmpty() == true && (isHighRiskValue == "true"
                  || isHighRiskValue == "1")
          // Shared analytics payload: center_id is set once here, and each branch adds
          // notification_type before publishing.
          val bundle = Bundle()
          bundle.putString("center_id", centerId)
          // Only these four action values are handled; any other action, or none, produces no
          // notification, analytics event or broadcast.
          when {
               action=="ecg" -> {
                    // Shadows the outer message, so the ECG text uses only the centre name and
                    // ignores the chat content.
                    val message = getString(R.string.new_ecg_from) + " " + centerName
                    val ecgId = dataMeta["ecgid"]
                    if (isHighRisk) {
                         val notificationActivityIntent =
                              Intent(this, HighRiskNotificationActivity::class.java)
                         notificationActivityIntent.putExtra(Utils.KEY_ECG_ID, ecgId)
                         notificationActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                         notificationActivityIntent.putExtra("NOTIFICATION_TYPE", "ecg")
                         notificationActivityIntent.putExtra("TEXT_TO_DISPLAY", message)
                         notificationActivityIntent.putExtra(Utils.KEY_CENTER_ID, centerId)
                         bundle.putString(
                              "notification_type",
                              "high_risk"
                         )
                         // ECG alerts have no case id, so the current time truncated to Int serves
                         // as the notification id, giving each alert its own slot.
                         handleHighRiskNotification(
                              notificationActivityIntent,
                              System.currentTimeMillis().toInt(),
                              message
                         )
                    } else {
                         // Normal ECG notifications all use id 0, so a new one replaces the
                         // previous one instead of stacking.
                         sendNotification(0, message, isCaseNotification = false, ecgId = ecgId)
                         bundle.putString(
                              "notification_type",
                              "normal"
                         )
                    }

                    val broadCastIntent = Intent(Utils.KEY_NEW_ECG_ARRIVED)
                    // Published only when a diagnosis text is present; this is the only analytics
                    // event the ECG branch sends.
                    if ((!diagnosisText.isNullOrEmpty())) FirebaseAnalyticsManager.publishEvents(
                         NotificationEvents.ECG_DIAGNOSIS_ARRIVED.value,
                         bundle
                    )
                    // Sent whether or not the ECG was flagged high risk.
                    sendBroadcast(broadCastIntent)
               }
               action == "action" -> {
                    // Example: centre "North" and patient "P" give the invitation string, a space,
                    // North, a space, the for_patient string, a space, P.
                    val message =
                         getString(R.string.text_new_invitation_from) + " " + centerName + " " + getString(
                              R.string.for_patient
                         ) + " " + patientName

                    if (isHighRisk) {
                         val notificationActivityIntent =
                              Intent(this, HighRiskNotificationActivity::class.java)

                         notificationActivityIntent.putExtra(
                              "NOTIFICATION_TYPE",
                              "caseExternal"
                         )
                         notificationActivityIntent.putExtra("TEXT_TO_DISPLAY", message)
                         notificationActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                         bundle.putString(
                              "notification_type",
                              "high_risk"
                         )
                         FirebaseAnalyticsManager.publishEvents(
                              NotificationEvents.EXTERNAL_CASE_INVITE.value,
                              bundle
                         )
                         // caseIdInt!! throws when the message has no caseid, so an invitation
                         // without one stops here.
                         handleHighRiskNotification(notificationActivityIntent, caseIdInt!!, message)

                    } else {
                         bundle.putString(
                              "notification_type",
                              "normal"
                         )
                         FirebaseAnalyticsManager.publishEvents(
                              NotificationEvents.EXTERNAL_CASE_INVITE.value,
                              bundle
                         )
                         // The third argument is isRemove. isCaseNotification keeps its default of
                         // true and isCaseActivity its default of false, so the tabs intent gets
                         // case extras without the case-activity flag.
                         sendNotification(caseIdInt!!, message, false)
                    }

                    val broadCastIntent = Intent(Utils.KEY_NEW_CASE)
                    sendBroadcast(broadCastIntent)
               }
               action == "chat" -> {
                    // A missing or empty user is replaced by a single space, so the template keeps
                    // its separators.
                    val tempUser = if (user.isNullOrEmpty()) " " else user

                    // Default chat text: patient "P", user "U" and text "ok" give "P : U: ok". The
                    // typed cases below overwrite it.
                    var message = "$patientName : $tempUser: $finalMessage"

                    if (type == "location") {
                         message = patientName + " : " + tempUser + " " + getString(R.string.text_shared_map_location)
                         // Live tracking is detected by substring on the extracted text and is
                         // also broadcast with the case id, which may be null here.
                         if (finalMessage.contains("livetracking")) {
                              val broadCastIntent = Intent(Utils.KEY_SHARED_LOCATION_TRACKING)
                              broadCastIntent.putExtra(Utils.KEY_CASE_ID, caseIdInt)
                              sendBroadcast(broadCastIntent)
                         }
                    } else if (type == "attachment") {
                         message =
                              patientName + " : " + tempUser + " " + getString(R.string.text_shared_attachment)
                    } else if (type=="action") {
                         message = "$patientName : $finalMessage"
                    }

                    // If it's an action message with high risk, show high risk notification
                    if (type=="action" && isHighRisk) {
                         // Status updates such as joined/declined are not treated as high risk
                         val shouldShowHighRisk = !message.contains(
                              "joined",
                              ignoreCase = true
                         ) && !message.contains(
                              "declined",
                              ignoreCase = true
                         ) && !message.contains(
                              "Ambulance dispatch",
                              ignoreCase = true
                         ) && !message.contains(
                              "Cath Lab Ready",
                              ignoreCase = true
                         ) && !message.contains("Medication Given", ignoreCase = true)

                         // Action messages about joining, declining, dispatch, cath lab readiness
                         // or medication get a normal notification even when flagged high risk.
                         // Matching ignores case and covers the whole text, patient name included.
                         if (shouldShowHighRisk) {
                              val notificationActivityIntent =
                                   Intent(this, HighRiskNotificationActivity::class.java)
                              notificationActivityIntent.putExtra("NOTIFICATION_TYPE", "case")
                              notificationActivityIntent.putExtra("TEXT_TO_DISPLAY", message)
                              notificationActivityIntent.putExtra(Utils.KEY_CASE_ID, caseIdInt)
                              notificationActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                              bundle.putString(
                                   "notification_type",
                                   "high_risk"
                              )
                              FirebaseAnalyticsManager.publishEvents(
                                   NotificationEvents.CASE_INVITE.value,
                                   bundle
                              )
                              // The case id doubles as the notification id, so a later alert for
                              // the same case replaces this one.
                              handleHighRiskNotification(notificationActivityIntent, caseIdInt!!, message)
                         } else {

                              bundle.putString(
                                   "notification_type",
                                   "normal"
                              )
                              FirebaseAnalyticsManager.publishEvents(
                                   NotificationEvents.CASE_INVITE.value,
                                   bundle
                              )
                              // Same call as the ordinary chat path below: case extras with
                              // isCaseActivity set, posted under the case id.
                              sendNotification(
                                   caseIdInt!!,
                                   message,
                                   isRemove = false,
                                   isCaseNotification = true,
                                   isCaseActivity = true
                              )
                         }
                    } else {
                         bundle.putString(
                              "notification_type",
                              "normal"
                         )
                         FirebaseAnalyticsManager.publishEvents(
                              NotificationEvents.CASE_INVITE.value,
                              bundle
                         )
                         // Every chat message other than a high-risk action takes this path, which
                         // also requires a caseid.
                         sendNotification(
                              caseIdInt!!,
                              message,
                              isRemove = false,
                              isCaseNotification = true,
                              isCaseActivity = true
                         )
                    }

                    val broadCastIntent = Intent(Utils.KEY_NEW_ACTIVITY_RECEIVED)
                    // Carries the case id, so receivers can tell which case had new activity.
                    broadCastIntent.putExtra(Utils.KEY_CASE_ID, caseIdInt!!)
                    sendBroadcast(broadCastIntent)
               }
               action == "REMOVED" -> {
                    // isRemove true, together with the default isCaseNotification, puts the
                    // removal flag and the extracted text into the tabs intent.
                    sendNotification(caseIdInt!!, finalMessage, isRemove = true)
                    val broadCastIntent = Intent(Utils.KEY_NEW_CASE)
                    sendBroadcast(broadCastIntent)
               }
          }
    }

     private fun sendNotification(
          caseId: Int?,
          messageBody: String?,
          isRemove: Boolean = false,
          isCaseNotification: Boolean = true,
          isCaseActivity: Boolean = false,
          ecgId:String?=null,
     ) {
          // The channel is created on every call; for an existing channel this leaves the user's
          // settings unchanged.
          val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               notificationManager.createNotificationChannel(
                    NotificationChannel(
                         channelId,
                         channelName,
                         NotificationManager.IMPORTANCE_HIGH
                    ),
               )
          }
          // Only caseid is filled in on this Case before it is serialized as JSON into the intent.
          val case = Case()
          case.caseid = caseId
          val intent = Intent(this, TabsActivity::class.java)
          // Case notifications carry case, centre and removal extras; otherwise the intent asks
          // for the ECG view with the given ecgId.
          if (isCaseNotification){
          intent.putExtra(Utils.KEY_OPEN_CASE_ACTIVITY, isCaseActivity)
          intent.putExtra(Utils.KEY_OPEN_ECG_ACTIVITY, false)
          intent.putExtra(Utils.KEY_CASE, Gson().toJson(case))
          intent.putExtra(Utils.KEY_CASE_ACTION, true)
          intent.putExtra(Utils.KEY_CASE_ID, caseId)
          intent.putExtra(Utils.KEY_CENTER_ID, centerId)
          intent.putExtra(Utils.KEY_USER_REMOVED_CASE, isRemove)
          intent.putExtra(Utils.KEY_USER_REMOVED_CASE_MESSAGE, messageBody)
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
          }else{
               intent.putExtra(Utils.KEY_ECG_ID,ecgId )
               intent.putExtra(Utils.KEY_OPEN_ECG_ACTIVITY,true)
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
          }
          // A time-based request code keeps separate notifications from sharing one immutable
          // PendingIntent, so each tap delivers its own extras.
          val pendingIntent = PendingIntent.getActivity(
               this,
               System.currentTimeMillis().toInt(),
               intent,
               PendingIntent.FLAG_IMMUTABLE
          )
          val notificationBuilder = NotificationCompat.Builder(this, channelId)
               .setSmallIcon(R.drawable.favion)
               .setContentText(messageBody)
               .setPriority(NotificationCompat.PRIORITY_MAX)
               .setAutoCancel(true)
               .setContentIntent(pendingIntent)

          notificationBuilder.build().flags = Notification.FLAG_AUTO_CANCEL
          // caseId is the notification id, so null throws. ECG callers pass 0 and case callers a
          // case id, giving one slot per case.
          notificationManager.notify(caseId!!, notificationBuilder.build())
     }

     private fun handleHighRiskNotification(
          notificationActivityIntent: Intent,
          caseId: Int? = 0,
          messageToShow: String?,
     ) {
          // Up to API 27 the alert activity is started directly, even from the background. From
          // API 28 it is started directly only while the app is in the foreground.
          if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
               // For Android 8.1 and below open the activity directly
               startActivity(notificationActivityIntent)
          } else {
               // For Android 9 and above
               if (isAppOnForeground(this, this.packageName)) {
                    startActivity(notificationActivityIntent)
               } else {
                    // App is in the background, display full-screen notification
                    showFullscreenNotification(
                         notificationActivityIntent,
                         caseId!!,
                         messageToShow
                    )
               }
          }

     }


     private fun showFullscreenNotification(
          fullscreenIntent: Intent,
          caseId: Int? = 0,
          messageToShow: String?,
     ) {
          // Non-null caseId required; it becomes the id shared by the notification, the dismiss
          // intent and both tap intents, so all refer to the same notification.
          val notificationId = caseId!!
          val ecgId = fullscreenIntent.getStringExtra(Utils.KEY_ECG_ID)
          // The sound is started here, on the music stream, separately from the channel and before
          // the notification is posted.
          NotificationSoundController.setContext(this)
          NotificationSoundController.playSound(AudioManager.STREAM_MUSIC)
          val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               // Create high-priority notification channel
               val channel = NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH
               )
               notificationManager.createNotificationChannel(channel)

               // Android 14 full-screen permission check
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // On API 34 and later, canUseFullScreenIntent is saved as ALLOWED or DENIED
                    // under is_FSI_allowed each time an alert is shown; the alert is posted either
                    // way.
                    val canUseFullScreenIntent = notificationManager.canUseFullScreenIntent()
                    (
                            if (canUseFullScreenIntent) PermissionState.ALLOWED else PermissionState.DENIED
                            ).name.let { AppPreference.setPreference("is_FSI_allowed", it) }
               }
          }
          // Intent to dismiss notification
          val dismissIntent = Intent(this, NotificationReceiver::class.java)
          dismissIntent.putExtra("NOTIFICATION_ID", notificationId)
          dismissIntent.putExtra(Utils.KEY_CENTER_ID, centerId)
          // The same intent backs both the Ignore button and the delete intent, so both reach
          // NotificationReceiver with the notification and centre ids.
          dismissIntent.action = "IGNORE"

          val notificationType = fullscreenIntent.getStringExtra("NOTIFICATION_TYPE")
          // The tabs intent of the full-screen alert's Take action, with this notification's id;
          // a case notification also carries its centre.
          val contentIntent = HighRiskNotificationActivity.tabIntent(this, notificationType, ecgId, caseId!!)
          // Extras must be added before createPendingIntent below. The flags assignment that
          // follows replaces any flags tabIntent set, rather than adding to them.
          contentIntent.putExtra("NOTIFICATION_ID", notificationId)
          // Only case alerts get the centre id; ECG alerts carry the ECG id passed to tabIntent.
          if (notificationType == "case" || notificationType == "caseExternal") {
               contentIntent.putExtra(Utils.KEY_CENTER_ID, centerId)
          }
          // Start in a fresh task
          contentIntent.flags =
               (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
          // Must precede createPendingIntent in the builder below, or the full-screen target would
          // not receive the id.
          fullscreenIntent.putExtra("NOTIFICATION_ID", notificationId)
          // Build full-screen notification for high risk cases
          val fullscreenNotification = NotificationCompat.Builder(this, channelId)
               .setSmallIcon(R.drawable.favion)
               .setContentText(messageToShow)
               .setPriority(NotificationCompat.PRIORITY_MAX)
               .setCategory(NotificationCompat.CATEGORY_CALL)
               .setAutoCancel(true)
               .setContentIntent(createPendingIntent(contentIntent))
               .setFullScreenIntent(createPendingIntent(fullscreenIntent), true)
               .addAction(
                    R.drawable.ic_close_dialog,
                    "IGNORE",
                    pendingBroadcastIntent(dismissIntent)
               )
               .addAction(
                    R.drawable.ic_edit_white,
                    "TAKE ACTION",
                    createPendingIntent(contentIntent)
               )
               .setDeleteIntent(deletePendingIntent(dismissIntent))
               .setOngoing(true)
               .setStyle(NotificationCompat.BigTextStyle().bigText(messageToShow))

          fullscreenNotification.build().flags = Notification.FLAG_AUTO_CANCEL

          // Posted under the case id, so it replaces any ordinary notification already shown with
          // the same id.
          notificationManager.notify(notificationId, fullscreenNotification.build())
     }


     /**
      * Backs the Ignore action. FLAG_IMMUTABLE is added only from API 23, where it exists, and the
      * time-based request code keeps alerts apart.
      */
     private fun pendingBroadcastIntent(
          intent: Intent?,
     ): PendingIntent {
          return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               PendingIntent.getBroadcast(
                    this, System.currentTimeMillis().toInt(),
                    intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
               )
          } else {
               PendingIntent.getBroadcast(
                    this,
                    System.currentTimeMillis().toInt(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
               )
          }
     }


     /**
      * Builds the PendingIntent with the target's parent stack so Back navigates within the app.
      */
     private fun createPendingIntent(intent: Intent): PendingIntent? {
          // The content tap and the Take action both call this with the same intent; within one
          // millisecond they get the same request code, so FLAG_UPDATE_CURRENT refreshes one
          // shared PendingIntent.
          val task = TaskStackBuilder.create(this)
          task.addNextIntentWithParentStack(intent)
          return task.getPendingIntent(
               System.currentTimeMillis().toInt(),
               PendingIntent.FLAG_IMMUTABLE or
                    PendingIntent.FLAG_UPDATE_CURRENT
          )
     }

     /**
      * Check if application is on foreground or background
      */
     private fun isAppOnForeground(context: Context, appPackageName: String): Boolean {
          val activityManager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
          // A null process list counts as background. Only a process whose name equals the package
          // name and whose importance is IMPORTANCE_FOREGROUND counts, so the app's other
          // processes are ignored.
          val appProcesses = activityManager.runningAppProcesses ?: return false
          for (appProcess in appProcesses) {
               if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName == appPackageName) {
                    return true
               }
          }
          return false
     }

     private fun deletePendingIntent(dismissIntent: Intent?): PendingIntent {
          // Fires the dismiss broadcast when the notification is deleted; FLAG_CANCEL_CURRENT
          // cancels any matching earlier PendingIntent before this one is created.
          return PendingIntent.getBroadcast(this, System.currentTimeMillis().toInt(),
               dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT or
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
     }

}
