/*
 * Handles Baidu push callbacks for the app. onBind stores the push channel id in preferences and,
 * when it changes, clears the sync flag and queues BaiduTokenSyncJobService. onMessage reads the
 * "custom_content" object of the payload, builds localized text and branches on its "action" value
 * (ecg, action, chat, REMOVED). Each branch either posts an ordinary notification through
 * sendNotification or takes the high-risk path through handleHighRiskNotification, then broadcasts
 * a Utils intent. Both notification paths share the channelId/channelName fields and create that
 * channel on Android O and later. The other callbacks only log or do nothing.
 */
package com.norvatra.cardionet.callbacks

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.baidu.android.pushservice.PushMessageReceiver
import com.google.gson.Gson
import com.norvatra.cardionet.R
import com.norvatra.cardionet.activity.HighRiskNotificationActivity
import com.norvatra.cardionet.activity.TabsActivity
import com.norvatra.cardionet.bean.AdditionalChatData
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.bean.ChatMessageCollection
import com.norvatra.cardionet.service.BaiduTokenSyncJobService
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.Utils
import java.util.Locale
import org.json.JSONObject

class BaiduPushReceiver: PushMessageReceiver(){

    /**
     * Notification channel id used by sendNotification and showNotification; inside onBind the
     * parameter of the same name shadows it, so the stored preference there is the Baidu push
     * channel id, not this value.
     */
    private val channelId = "cardionet-notification"
    private val channelName = "Cardionet Channel"
    override fun onBind(context: Context?, errorCode: Int, appId: String?, userId: String?, channelId: String?, requestId: String?) {
        Log.d("channel id channel", "errorcode $channelId ${appId.toString()} $errorCode" )

        // A null or empty push channel id leaves the preferences and the sync job untouched.
        if(!channelId.isNullOrEmpty()) {
            val savedChannelId = AppPreference.getPreference("BAIDU_CHANNEL_ID")
            if (savedChannelId.isNullOrEmpty() || savedChannelId != channelId){
                AppPreference.setPreference("BAIDU_CHANNEL_ID", channelId)
                // A new or changed id replaces the stored one and drops BAIDU_ID_SYNCED so the id
                // counts as unsynced; if context is null the preference still changes but no job
                // is queued.
                AppPreference.removePreference("BAIDU_ID_SYNCED")
                if(context != null) {
                    val i = Intent()
                    i.putExtra("channelId", channelId)
                    i.action = BaiduTokenSyncJobService.ACTION
                    // JOB_ID is the job id given to enqueueWork; work enqueued under the same id is
                    // handled by the same job.
                    BaiduTokenSyncJobService.enqueueWork(context,BaiduTokenSyncJobService::class.java,BaiduTokenSyncJobService.JOB_ID,i)

                }
            }


        }

    }

    /**
     * Unbind and tag results are ignored; these overrides exist only to satisfy the abstract
     * receiver.
     */
    override fun onUnbind(context: Context?, errorCode: Int, requestId: String?) {

    }

    override fun onSetTags(context: Context?, errorCode: Int, successTags: MutableList<String>?, failTags: MutableList<String>?, requestId: String?) {

    }

    override fun onDelTags(context: Context?, errorCode: Int, successTags: MutableList<String>?, failTags: MutableList<String>?, requestId: String?) {

    }

    override fun onListTags(context: Context?, errorCode: Int, tags: MutableList<String>?, requestId: String?) {

    }

    /**
     * customString must be a JSON object string; null returns early, and text that is not JSON
     * makes the JSONObject constructor throw JSONException. customContentString is not read.
     */
    override fun onMessage(context: Context?, customString: String?, customContentString: String?) {
        Log.d("onMessage: ", customString ?: "empty")
        if (customString == null) return

        val jsondecoded = JSONObject(customString)
        var content = jsondecoded.optJSONObject("custom_content").optString("content")
        var username = jsondecoded.optJSONObject("custom_content").optString("username")
        content = ChatMessageCollection.checkIfActionMessage(context!!,content)
        val eventName = jsondecoded.optJSONObject("custom_content").optString("eventName")
        val additionalData = jsondecoded.optJSONObject("custom_content").optString("additionalData")
        var chatMessageFromLanguageResource: String? = content

        // With an eventName present, extractMessage builds the text from content, the username and
        // additionalData parsed by Gson into AdditionalChatData; otherwise the content from
        // checkIfActionMessage is used as it stands.
        if(!eventName.isNullOrEmpty()){

           chatMessageFromLanguageResource = ChatMessageCollection.extractMessage(content,context,eventName,username,Gson().fromJson(additionalData,
               AdditionalChatData::class.java))
        }
        var selectedLanguage = AppPreference.getPreference("selectedLanguage")
        val locale: Locale?
        if (selectedLanguage.isNullOrEmpty() || selectedLanguage == "en")
            locale = Locale("")
        else
            locale = Locale(selectedLanguage)

        val config = context.resources.configuration
        val dm = context.resources.displayMetrics
        // The default locale and the configuration of both this context and the application
        // context are switched, so the getString calls below resolve in the selected language;
        // extractMessage above ran before this switch.
        Locale.setDefault(locale)
        config.locale = locale
        context.resources.updateConfiguration(config, dm)
        val appContext = context.applicationContext
        appContext.resources.updateConfiguration(config, dm)

        val caseId = jsondecoded.optJSONObject("custom_content").optString("caseid")
        val type = jsondecoded.optJSONObject("custom_content").optString("type")
        var id : Int? = null
        // caseid is parsed only when present, so "12" gives 12 while a missing value leaves id
        // null; a non-numeric value throws NumberFormatException. Every branch except ecg needs a
        // non-null id.
        if(caseId.isNotEmpty()){
            id = Integer.parseInt(caseId)
        }
        val patientName = jsondecoded.optJSONObject("custom_content").optString("patientname")
        val centerName = jsondecoded.optJSONObject("custom_content").optString("centername")
        val action = jsondecoded.optJSONObject("custom_content").optString("action")
        val isHighRisk = jsondecoded.optJSONObject("custom_content").optString("isHighRisk")

        // Only "true" or "1" set the flag; "false", "0", empty or any other value such as "yes"
        // leave it 0.
        var highRiskFlag = 0
        if (isHighRisk.isNullOrEmpty() || isHighRisk == "false" || isHighRisk == "0" ){
            highRiskFlag = 0
        }else if(isHighRisk ==  "true" || isHighRisk ==  "1"){
            highRiskFlag = 1
        }

        // ECG alerts use notification id 0, so each new ECG notification replaces the previous one
        // carrying that id.
        if(action == "ecg") {
            val messageToShow = context.getString(R.string.new_ecg_from) + " " + centerName
            if(highRiskFlag == 1){
                val notificationActivityIntent = Intent(context,HighRiskNotificationActivity::class.java)
                notificationActivityIntent.putExtra(Utils.KEY_ECG_ID,jsondecoded.optJSONObject("custom_content").optString("ecgid"))
                notificationActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                notificationActivityIntent.putExtra("NOTIFICATION_TYPE", "ecg")
                notificationActivityIntent.putExtra("TEXT_TO_DISPLAY", messageToShow)

                handleHighRiskNotification( context , notificationActivityIntent,0,messageToShow)

            }else {
                // Positional arguments give caseId 0, isRemove false, isCaseNotification false and
                // isCaseActivity false, so the tap opens the ECG screen with the given ecgid.
                sendNotification(context, 0, messageToShow, false, false, false, jsondecoded.optJSONObject("custom_content").optString("ecgid"))
            }
            context.sendBroadcast(Intent(Utils.KEY_NEW_ECG_ARRIVED))

        }else if(action == "action") {
            val messageToShow = context.getString(R.string.text_new_invitation_from) + " " + centerName + " " + context.getString(R.string.for_patient) + " " + patientName
            if(highRiskFlag == 1) {
                val notificationActivityIntent = Intent(context,HighRiskNotificationActivity::class.java)
                notificationActivityIntent.putExtra("NOTIFICATION_TYPE", "caseExternal")
                notificationActivityIntent.putExtra("TEXT_TO_DISPLAY", messageToShow)
                notificationActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                handleHighRiskNotification( context , notificationActivityIntent,id!!,messageToShow)
            }else {
                sendNotification(context, id!!, messageToShow)
            }
            context.sendBroadcast(Intent(Utils.KEY_NEW_CASE))
        }else if(action == "chat") {
            // A blank username becomes a single space so the message below keeps its separators.
            if (username.isNullOrEmpty()) {
                username = " "
            }
            // With patientName "P" and username "U": location gives "P : U " plus the
            // shared-location text, attachment the same with the attachment text, action gives "P
            // : <message>!!", and any other type "P : U: <message>".
            val messageToShow = if(type == "location"){
                patientName + " : " + username + " " + context.getString(R.string.text_shared_map_location)
            }else if(type == "attachment"){
                patientName + " : " + username + " " + context.getString(R.string.text_shared_attachment)
            }else {
               if(type == "action"){
                    patientName + " : " + chatMessageFromLanguageResource + "!!"
                }else
                   patientName + " : " + username + ": " + chatMessageFromLanguageResource
            }

            if(type == "location") {
                // Only location messages whose text contains "livetracking" trigger the
                // live-tracking broadcast with the case id.
                if (chatMessageFromLanguageResource?.contains("livetracking") == true)
                    context.sendBroadcast(Intent(Utils.KEY_SHARED_LOCATION_TRACKING).putExtra(Utils.KEY_CASE_ID, id))
            }

            // High-risk handling applies only to action messages flagged high risk whose text
            // contains neither "joined" nor "declined", ignoring case; everything else gets an
            // ordinary notification that opens the case activity.
            if(type == "action" && highRiskFlag == 1 && !messageToShow.contains("joined",true) && !messageToShow.contains("declined",true)) {
                val notificationActivityIntent = Intent(context,HighRiskNotificationActivity::class.java)
                notificationActivityIntent.putExtra("NOTIFICATION_TYPE", "case")
                notificationActivityIntent.putExtra("TEXT_TO_DISPLAY", messageToShow)
                notificationActivityIntent.putExtra(Utils.KEY_CASE_ID, id)
                notificationActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                handleHighRiskNotification( context , notificationActivityIntent,id!!,messageToShow)
            }else {
                sendNotification(context, id!!, messageToShow, false, true, true)
            }

            context.sendBroadcast(Intent(Utils.KEY_NEW_ACTIVITY_RECEIVED).putExtra(Utils.KEY_CASE_ID, id!!))
        }
        else if(action == "REMOVED") {

            // The removal text is the localized chat message; isRemove makes TabsActivity receive
            // the removal flag and this text.
            val messageToShow = chatMessageFromLanguageResource

            sendNotification(context, id!!, messageToShow!!, isRemove = true)

            context.sendBroadcast(Intent(Utils.KEY_NEW_CASE))
        }

    }

    /**
     * Only logs the arrival; nothing is shown or broadcast here.
     */
    override fun onNotificationArrived(context: Context?, title: String?, description: String?, payLoad: String?) {
        Log.i("onNotificationArrived", title+ " " + description+ " " + payLoad)
    }

    override fun onNotificationClicked(context: Context?, title: String?, description: String?, customContentString: String?) {

    }

    /**
     * Builds an intent to TabsActivity carrying either case extras or ECG extras and posts it
     * under caseId as the notification id, so a later notification for the same case replaces the
     * earlier one.
     */
    private fun sendNotification(context: Context, caseId: Int? = 0, messageToShow: String, isRemove: Boolean = false, isCaseNotification: Boolean = true, isCaseActivity: Boolean = false, ecgId: String? = null) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Creating a channel that already exists with this id does not reset the settings the user
        // chose for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(channelId, channelName, importance)

            notificationManager.createNotificationChannel(mChannel)
        }
        // A Case holding only caseid is serialized with Gson into the KEY_CASE extra.
        val case = Case()

        case.caseid = caseId
        val intent = Intent(context, TabsActivity::class.java)
        if (isCaseNotification) {
            intent.putExtra(Utils.KEY_OPEN_CASE_ACTIVITY,isCaseActivity)
            intent.putExtra(Utils.KEY_OPEN_ECG_ACTIVITY,false)
            intent.putExtra(Utils.KEY_CASE, Gson().toJson(case))
            intent.putExtra(Utils.KEY_CASE_ACTION, true)
            intent.putExtra(Utils.KEY_CASE_ID, caseId)
            intent.putExtra(Utils.KEY_USER_REMOVED_CASE, isRemove)
            intent.putExtra(Utils.KEY_USER_REMOVED_CASE_MESSAGE, messageToShow)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        } else {
            intent.putExtra(Utils.KEY_ECG_ID, ecgId)
            intent.putExtra(Utils.KEY_OPEN_ECG_ACTIVITY,true)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // The current time truncated to Int serves as the request code, so a later notification
        // does not reuse and overwrite the pending intent of an earlier one.
        val contentIntent = PendingIntent.getActivity(context, System.currentTimeMillis().toInt(), intent, PendingIntent.FLAG_IMMUTABLE)
        val notificationBuilder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.favion)
            .setContentText(messageToShow)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)

        notificationBuilder.build().flags = Notification.FLAG_AUTO_CANCEL
        notificationManager.notify(caseId!!, notificationBuilder.build())
    }

    /**
     * Up to Android 8.1 (O_MR1) the alert activity starts directly; on later versions it starts
     * only while the app is in the foreground, otherwise showNotification posts a notification
     * whose full-screen intent opens it.
     */
    private fun handleHighRiskNotification(context: Context, notificationActivityIntent: Intent, caseId: Int? = 0, messageToShow: String){
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            context.startActivity(notificationActivityIntent)
        }else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1){
            val packageName = context.packageName
            val isAppInForeground = isAppOnForeground(context, packageName)
            if (isAppInForeground) {
                context.startActivity(notificationActivityIntent)
            } else {
                showNotification(context,notificationActivityIntent, caseId!!,messageToShow)

            }
        }

    }
    /**
     * Plays the ambulance sound from the app's raw resources at once, independent of the channel's
     * sound, then posts a call-category notification whose taps and buttons go as broadcasts to
     * NotificationReceiver. All of them carry NOTIFICATION_ID equal to caseId, which is 0 for ECG
     * alerts.
     */
    private fun showNotification(context: Context,fullscreenIntent: Intent, caseId: Int? = 0,messageToShow: String) {
        val notificationId = caseId!!
        val ecgId = fullscreenIntent.getStringExtra(Utils.KEY_ECG_ID)
        val ringtoneUri = Uri.parse("android.resource://com.norvatra.cardionet/raw/ambulance")
        val ringtone = RingtoneManager.getRingtone(context, ringtoneUri)
        ringtone.play()
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(channelId, channelName, importance)

            notificationManager.createNotificationChannel(mChannel)
        }
        // Broadcast for the IGNORE button; it carries only the notification id.
        val ignoreintent = Intent(context,NotificationReceiver::class.java)
        ignoreintent.putExtra("NOTIFICATION_ID",notificationId)
        ignoreintent.setAction("IGNORE")


        val takeActionIntent = Intent(context,NotificationReceiver::class.java)

        val notificationType  = fullscreenIntent.getStringExtra("NOTIFICATION_TYPE")
        takeActionIntent.putExtra("NOTIFICATION_ID",notificationId)
        takeActionIntent.putExtra("NOTIFICATION_TYPE",notificationType)
        // Here the case id is the notification id, whereas clickedIntent below reads KEY_CASE_ID
        // from the full-screen intent, which is -1 for the ecg and caseExternal paths that never
        // set it.
        takeActionIntent.putExtra(Utils.KEY_CASE_ID,notificationId)
        takeActionIntent.putExtra(Utils.KEY_ECG_ID,ecgId)//can be null
        takeActionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        takeActionIntent.setAction("TAKE_ACTION")

        val clickedIntent = Intent(context,NotificationReceiver::class.java)

        val fullscreenCaseId = fullscreenIntent.getIntExtra(Utils.KEY_CASE_ID,-1)
        val caseMessageToShow = fullscreenIntent.getStringExtra("TEXT_TO_DISPLAY")
        clickedIntent.putExtra("NOTIFICATION_TYPE",notificationType)
        clickedIntent.putExtra("TEXT_TO_DISPLAY",caseMessageToShow)//can be null
        clickedIntent.putExtra(Utils.KEY_CASE_ID,fullscreenCaseId)
        clickedIntent.putExtra(Utils.KEY_ECG_ID,ecgId)//can be null
        clickedIntent.putExtra("NOTIFICATION_ID",notificationId)

        // Tapping the notification body sends SHOW_FULL_SCREEN, while the full-screen intent
        // itself opens HighRiskNotificationActivity directly.
        clickedIntent.setAction("SHOW_FULL_SCREEN")




        // The activity intent gets the same notification id as the three receiver intents.
        fullscreenIntent.putExtra("NOTIFICATION_ID",notificationId)


        // setOngoing keeps the alert from being swiped away, and the CALL category with maximum
        // priority lets the full-screen intent show; auto-cancel removes it when the body is
        // tapped.
        val notificationBuilder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.favion)
            .setContentText(messageToShow)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(Notification.CATEGORY_CALL)
            .setAutoCancel(true)
            .setContentIntent(pendingBroadcastIntent(context,clickedIntent))
            .setFullScreenIntent(pendingActivityIntent(context,fullscreenIntent), true)
            .addAction(R.drawable.ic_close_dialog,"IGNORE",pendingBroadcastIntent(context,ignoreintent))
            .addAction(R.drawable.ic_edit_white,"TAKE_ACTION",pendingBroadcastIntent(context,takeActionIntent))
            .setOngoing(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText(messageToShow))

        notificationBuilder.build().flags = Notification.FLAG_AUTO_CANCEL
        notificationManager.notify(notificationId, notificationBuilder.build())
    }
    /**
     * Pending intents are matched on request code and intent action, not extras, so the three
     * intents here stay distinct through their different actions even when built in the same
     * millisecond; FLAG_UPDATE_CURRENT replaces the extras of any match.
     */
    private fun pendingBroadcastIntent(context:Context, intent: Intent):PendingIntent{
        return PendingIntent.getBroadcast(context, System.currentTimeMillis().toInt(),intent,PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
    private fun pendingActivityIntent(context:Context, fullscreenIntent:Intent):PendingIntent{
        return PendingIntent.getActivity(context, System.currentTimeMillis().toInt(), fullscreenIntent, PendingIntent.FLAG_IMMUTABLE)
    }
    /**
     * Returns true when a process named exactly as the package has foreground importance; a null
     * process list counts as not in the foreground.
     */
    private fun isAppOnForeground(context: Context, appPackageName: String): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val appProcesses = activityManager.runningAppProcesses ?: return false
        for (appProcess in appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName == appPackageName) {
                return true
            }
        }
        return false
    }

}
