// Plain stand-in for the Baidu push SDK's PushMessageReceiver: a BroadcastReceiver that hands each intent it gets
// to the matching callback. Actions (prefix com.baidu.android.pushservice.action.) and their extras:
// RECEIVE: "method" (method_bind, method_unbind, method_set_tags, method_del_tags, method_list_tags), "error_msg" (int),
//   "app_id", "user_id", "channel_id", "request_id", "success_tags", "fail_tags", "tags" (string array lists);
// MESSAGE: "message_string", "custom_content"; notification.ARRIVED / notification.CLICK: "title", "description",
//   "custom_content".
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public abstract void onBind(Context context, int errorCode, String appId, String userId, String channelId, String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationArrived(Context context, String title, String description, String customContentString);

    public abstract void onNotificationClicked(Context context, String title, String description, String customContentString);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = String.valueOf(intent.getAction()), method = String.valueOf(intent.getStringExtra("method"));
        int error = intent.getIntExtra("error_msg", 0);
        String request = intent.getStringExtra("request_id"), custom = intent.getStringExtra("custom_content");
        switch (action) {
            case "com.baidu.android.pushservice.action.MESSAGE":
                onMessage(context, intent.getStringExtra("message_string"), custom);
                break;
            case "com.baidu.android.pushservice.action.notification.ARRIVED":
                onNotificationArrived(context, intent.getStringExtra("title"), intent.getStringExtra("description"), custom);
                break;
            case "com.baidu.android.pushservice.action.notification.CLICK":
                onNotificationClicked(context, intent.getStringExtra("title"), intent.getStringExtra("description"), custom);
                break;
            case "com.baidu.android.pushservice.action.RECEIVE":
                List<String> success = intent.getStringArrayListExtra("success_tags"), fail = intent.getStringArrayListExtra("fail_tags");
                switch (method) {
                    case "method_bind":
                        onBind(context, error, intent.getStringExtra("app_id"), intent.getStringExtra("user_id"),
                                intent.getStringExtra("channel_id"), request);
                        break;
                    case "method_unbind":
                        onUnbind(context, error, request);
                        break;
                    case "method_set_tags":
                        onSetTags(context, error, success, fail, request);
                        break;
                    case "method_del_tags":
                        onDelTags(context, error, success, fail, request);
                        break;
                    case "method_list_tags":
                        onListTags(context, error, intent.getStringArrayListExtra("tags"), request);
                        break;
                }
                break;
        }
    }
}
