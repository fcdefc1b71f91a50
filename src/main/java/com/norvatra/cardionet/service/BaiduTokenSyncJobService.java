/*
 * Runs as a queued background job that takes the "channelId" extra and the user profile stored by
 * AppPreference, then hands both to Utils.uploadNotificationToken with the label "BAIDU". If no
 * profile is stored, nothing is uploaded.
 */
package com.norvatra.cardionet.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.norvatra.cardionet.Cardionet;
import com.norvatra.cardionet.bean.UserBean;
import com.norvatra.cardionet.utils.AppPreference;
import com.norvatra.cardionet.utils.Utils;

public class BaiduTokenSyncJobService extends JobIntentService {
    public static final String ACTION = "BAIDU_TOKEN_SYNC";
    public static final int JOB_ID = 1000;

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d("BaiduTokenSync", "BaiduTokenSyncJobService");
        final String channelId = intent.getStringExtra("channelId");
        final UserBean userBean = AppPreference.INSTANCE.getUserProfileFromService(Cardionet.instance);
        if (userBean != null) {
            // The upload is posted to the main looper, so it runs on the main thread and not on
            // the worker thread that calls onHandleWork.
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override public void run() {
                            Utils.INSTANCE.uploadNotificationToken(channelId, Cardionet.instance, userBean, "BAIDU");
                        }
                    });
        }
    }
}
