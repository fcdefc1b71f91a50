/*
 * Sends REST requests to BASE_URL through one shared static asynchronous HTTP client and reports
 * each reply to a CallBack, tagged with the numeric id of the API that was called. Each request
 * method checks connectivity first. When the device is offline, it reports status 101 and
 * broadcasts a connectivity action instead of sending. When online, it sets the timeout, adds the
 * token header and hands the request to a handler from responseHandler, which turns the body into
 * a String, one object or a list. Failures share one path: 401 ends the session through a one-time
 * re-login dialog, and other codes are parsed as a server error message.
 */
package com.norvatra.cardionet.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norvatra.cardionet.R;
import com.norvatra.cardionet.activity.LoginActivity;
import com.norvatra.cardionet.bean.NetworkFailureMessage;
import com.norvatra.cardionet.bean.UserBean;
import com.norvatra.cardionet.utils.Logger;
import com.norvatra.cardionet.utils.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NetworkClient {
    private static final String TAG = "<<CardioNet>>";
    /**
     * Pseudo status that apiFalure hands to failureResponse when the device is offline and no
     * request is sent.
     */
    public static final int NO_INTERNET_CONNECTION = 101;

    /**
     * Milliseconds, so 40 seconds; it is set on the shared client again before every request.
     */
    private static final int SOCKET_TIMEOUT = 40000;
    /**
     * One client serves every request, so the timeout and headers set on it apply to all later
     * calls; the port arguments are the usual 80 for HTTP and 443 for HTTPS.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

    // API Constants
    public static final String BASE_URL = System.getProperty("cardionet.api.url", "https://api.heartlink.example/");

    /**
     * Each endpoint pairs a path appended to BASE_URL with an id that the response handler passes
     * back, so one callback can tell which request a reply belongs to.
     */
    public static final String LOGIN_API = "login";
    public static final int LOGIN_API_ID = 5601;

    public static final String LOGOUT_API = "logout";
    public static final int LOGOUT_API_ID = 5602;

    public static final String ECGS_API = "ecgs";
    public static final int ECGS_API_ID = 5603;

    public static final String ECG_API = "ecgs/";
    public static final int ECG_API_ID = 5604;

    public static final String UPLOAD_ATTACHMENT_API = "attachments/";
    public static final int UPLOAD_ATTACHMENT_API_ID = 5605;

    public static final String GET_ECG_ATTACHMENT_API = "attachments/ecg/";
    public static final int GET_ECG_ATTACHMENT_API_ID = 5606;

    public static final int CREATE_CASE_API_ID = 5607;
    public static final int GET_CENTERS_API_ID = 5608;
    public static final int GET_CASE_DETAIL_ID = 5609;
    public static final int GET_CASE_ATTACHMENT_ID = 5610;
    public static final int AVAILABLE_PARTICIPANTS_API_ID = 5611;
    public static final int ADD_PARTICIPANTS_API_ID = 5612;
    public static final int CASES_API_ID = 5613;
    public static final int GET_CASE_PARTICIPANTS_ID = 5614;
    public static final int PUT_CASE_REJECT_API_ID = 5615;
    public static final int PUT_CASE_ACCEPT_API_ID = 5616;
    public static final int GET_ACTIVITY_API_ID = 5617;
    public static final int CLOSE_CASE_API_ID = 5618;
    public static final int POST_FCM_TOKEN_API_ID = 5619;
    public static final int PUT_LOCATION_API_ID = 5620;
    public static final int GET_LOCATION_API_ID = 5621;
    public static final int POST_LOCATION_API_ID = 5622;
    public static final int POST_LIVE_TRACKING_UPDATE_API_ID = 5623;
    public static final int POST_REMOVE_PARTICIPANT_API_ID = 5624;
    public static final int POST_REMOVE_SELF_API_ID = 5625;
    public static final int GET_CASE_SHARE_ATTACHMENT_API_ID = 5626;
    public static final int POST_VIDEO_CALL_CASE_DETAIL_API_ID = 5627;
    public static final int GET_HUBS_API_ID = 5628;
    public static final int POST_SUGGESTIONS_API_ID = 5629;
    public static final int GET_ECG_PRIORITISE_API_ID = 5630;


    public static final String CASES_API = "cases";
    public static final String CREATE_CASE_API = "cases/";
    public static final String GET_CENTERS_API = "users/centers";
    public static final String GET_HUBS_API = "users/centers";
    /**
     * Per-case paths are split around the case id: for case 12, GET_CASE_ATTACHMENT, the id and
     * GET_CASE_ATTACHMENT_SUFFIX joined in that order give cases/12/attachments.
     */
    public static final String GET_CASE_DETAIL = "cases/";
    public static final String GET_CASE_ATTACHMENT = "cases/";
    public static final String GET_CASE_ATTACHMENT_SUFFIX = "/attachments";
    public static final String AVAILABLE_PARTICIPANTS_API = "centers/";
    public static final String AVAILABLE_PARTICIPANTS_API_SUFFIX = "/participants/available";
    public static final String ADD_PARTICIPANTS_API = "cases/";
    public static final String ADD_PARTICIPANTS_API_SUFFIX = "/participants";
    public static final String GET_CASE_PARTICIPANTS = "cases/";
    public static final String GET_CASE_PARTICIPANTS_SUFFIX = "/participants";
    public static final String PUT_CASE_REJECT_API = "cases/";
    public static final String PUT_CASE_REJECT_API_SUFFIX = "/status/reject";
    public static final String PUT_CASE_ACCEPT_API = "cases/";
    public static final String PUT_CASE_ACCEPT_API_SUFFIX = "/status/accept";
    public static final String GET_ACTIVITY_API = "cases/";
    public static final String GET_ACTIVITY_API_SUFFEX = "/activity";
    public static final String CLOSE_CASE_API = "cases/";
    public static final String CLOSE_CASE_API_SUFFIX = "/close";
    public static final String POST_FCM_TOKEN_API = "fcm";
    public static final String PUT_LOCATION_API = "cases/";
    public static final String PUT_LOCATION_API_SUFFIX = "/location";
    public static final String GET_LOCATION_API = "cases/";
    public static final String GET_LOCATION_API_SUFFIX = "/location";
    public static final String POST_LOCATION_API = "cases/";
    public static final String POST_LOCATION_API_SUFFIX = "/location/remove";
    public static final String POST_LIVE_TRACKING_UPDATE_API = "cases/live/tracking";
    public static final String POST_REMOVE_PARTICIPANT_API = "cases/";
    public static final String POST_REMOVE_PARTICIPANT_SUFFIX = "/remove/participant";
    public static final String GET_CASE_SHARE_ATTACHMENT_API = "cases/";
    public static final String GET_CASE_SHARE_ATTACHMENT_SUFFIX_API = "/share";
    public static final String POST_VIDEO_CALL_CASE_DETAIL_API = "cases/";
    public static final String POST_VIDEO_CALL_CASE_DETAIL_API_SUFFIX = "/video/call/";
    public static final String POST_SUGGESTIONS_API = "patients";
    /**
     * Here the part with the leading slash is the one named API and ecgs/ sits in the SUFFIX
     * constant, so ecgs/ plus id 7 plus /prioritize reads ecgs/7/prioritize.
     */
    public static final String GET_ECG_PRIORITISE_API = "/prioritize";
    public static final String GET_ECG_PRIORITISE_API_SUFFIX = "ecgs/";

    /**
     * Same value, 5626, as GET_CASE_SHARE_ATTACHMENT_API_ID, and the handler compares ids only, so
     * replies to either request arrive with the same number.
     */
    public static final int POST_UPDATE_CASE_DETAIL_API_ID = 5626;
    public static final String POST_UPDATE_CASE_DETAIL_API_SUFFIX = "/update";
    public static final String POST_UPDATE_CASE_DETAIL_API = "cases/";

    /**
     * Takes the case-update id, so this request also reports as 5626.
     */
    public static final int POST_FORGET_PASSWORD_API_ID = POST_UPDATE_CASE_DETAIL_API_ID;
    public static final String POST_FORGET_PASSWORD_API = "login/user/forgot/password";

    /**
     * Every request method calls this before touching the client.
     */
    public static boolean isNetworkConnected(Context context) {
        return Utils.INSTANCE.isNetworkConnected(context);
    }

    /**
     * Set while the session-expired dialog is up, so several 401 replies arriving together open
     * only one dialog; only the dialog's button clears it.
     */
    private static boolean isSignOutDialogShown = false;

    static {
        // Client-wide headers, sent with every request from this class.
        client.addHeader("os", "android");
        client.addHeader("appversion", "2.10.0");
    }

    /**
     * Synchronized on the class because each call changes the shared client's timeout and token
     * header before it starts the request; the request itself runs asynchronously after being
     * queued.
     */
    public synchronized static <T> void getMethod(Context context, CallBack callback, String url, int apiNumber, UserBean userBean, Class<T> resultClass) {
        if (isNetworkConnected(context)) {
            client.setTimeout(SOCKET_TIMEOUT);
            // addHeader stores the header on the shared client, so a token set here stays for
            // later calls, including calls made without a user.
            if (userBean != null) {
                client.addHeader(context.getString(R.string.text_token_header_key), userBean.getToken());
            }
            Logger.i(TAG, apiNumber + url);
            // responseHandler binds this call's callback, id, context and result type, so the
            // reply goes back to the right caller.
            client.get(context, BASE_URL + url, responseHandler(callback, apiNumber, context, resultClass));
        } else {
            // Offline calls never reach the client, and the callback is told before this method
            // returns.
            apiFalure(context, callback, apiNumber);
        }
    }

    /**
     * Form-encoded variant in which params become the request body; otherwise it takes the same
     * steps as getMethod.
     */
    public synchronized static <T> void postMethod(Context context, CallBack callback, RequestParams params, String url, int apiNumber, UserBean userBean, Class<T> resultClass) {
        if (isNetworkConnected(context)) {
            client.setTimeout(SOCKET_TIMEOUT);
            if (userBean != null) {
                client.addHeader(context.getString(R.string.text_token_header_key), userBean.getToken());
            }
            Logger.i(TAG, apiNumber + url);
            client.post(BASE_URL + url, params, responseHandler(callback, apiNumber, context, resultClass));
        } else {
            apiFalure(context, callback, apiNumber);
        }
    }

    /**
     * Sends param as a raw JSON body instead of form fields, so the caller must pass JSON that is
     * already serialized.
     */
    public synchronized static <T> void postMethodWithBody(Context context, CallBack callback, String param, String url, int apiNumber, UserBean userBean, Class<T> resultClass) {
        if (isNetworkConnected(context)) {
            client.setTimeout(SOCKET_TIMEOUT);
            if (userBean != null) {
                client.addHeader(context.getString(R.string.text_token_header_key), userBean.getToken());
            }
            Logger.i(TAG, apiNumber + url);
            StringEntity entity = null;
            try {
                entity = new StringEntity(param, "application/json", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported, so this branch should not occur; it is rethrown
                // unchecked instead of being reported through the callback.
                throw new RuntimeException(e);
            }
            // The content type is given in the entity and here as well, so the request goes out as
            // application/json.
            client.post(context, BASE_URL + url, entity, "application/json",
                    responseHandler(callback, apiNumber, context, resultClass));
        } else {
            apiFalure(context, callback, apiNumber);
        }
    }


    /**
     * PUT with form params; it takes the same connectivity, timeout and token steps as getMethod.
     */
    public synchronized static <T> void putMethod(Context context, CallBack callback, RequestParams params, String url, int apiNumber, UserBean userBean, Class<T> resultClass) {
        if (isNetworkConnected(context)) {
            client.setTimeout(SOCKET_TIMEOUT);
            if (userBean != null) {
                client.addHeader(context.getString(R.string.text_token_header_key), userBean.getToken());
            }
            Logger.i(TAG, apiNumber + url);
            client.put(BASE_URL + url, params, responseHandler(callback, apiNumber, context, resultClass));
        } else {
            apiFalure(context, callback, apiNumber);
        }
    }

    /**
     * Builds the handler for one request. With a null resultClass the body is passed on as a
     * String; otherwise the body's first JSON value decides the shape: an object becomes one T and
     * an array becomes a List of T.
     */
    private static <T> AsyncHttpResponseHandler responseHandler(CallBack callBack, int apiNumber, Context context, Class<T> resultClass) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Decoded with the platform default charset.
                    String response = new String(responseBody);
                    Logger.i(TAG, "Success apinumber: " + apiNumber + "-> " + statusCode + " => ");
                    if (resultClass == null) {
                        callBack.successResponse(response, apiNumber, statusCode);
                    } else {
                        // JSONTokener reads only the first value: [{...}] gives a JSONArray and
                        // {...} a JSONObject, while a bare string or number matches neither branch
                        // and no callback is made.
                        Object json = new JSONTokener(response).nextValue();
                        if (json instanceof JSONObject) {
                            T data = new Gson().fromJson(response, resultClass);
                            callBack.successResponse(data, apiNumber, statusCode);
                        } else if (json instanceof JSONArray) {
                            // CustomList is passed where Gson takes a Type, so each list element
                            // is built as resultClass.
                            List<T> data = new Gson().fromJson(response, new CustomList<>(resultClass));
                            callBack.successResponse(data, apiNumber, statusCode);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.i(TAG, "Error: " + apiNumber + "-> " + statusCode + " => " + e.getMessage());
                    // A parse or callback exception is sent on to onFailure with the success
                    // status, for example 200, and a null error, so it takes the non-401 branch
                    // and is reported as a failure.
                    onFailure(statusCode, headers, responseBody, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                NetworkFailureMessage errorMessage;
                Logger.e(TAG, " status code: " + statusCode + " API number: " + apiNumber + " Error: " + (error != null ? error.getMessage() : null));
                // A 401 is reported to the caller first and then the session is ended; the body is
                // not parsed.
                if (statusCode == 401) {
                    callBack.failureResponse(context.getString(R.string.error_unauthorized_access), apiNumber, statusCode);
                    signOut(context);
                } else {
                    try {
                        // A null body throws here and falls to the catch below, which reports the
                        // no-network message.
                        String jsonString = new String(responseBody);
                        // The body is read as NetworkFailureMessage whatever the status, including
                        // the success codes sent here from onSuccess.
                        errorMessage = new Gson().fromJson(jsonString, NetworkFailureMessage.class);
                        // For prioritise, a message found here is reported, and the return skips
                        // the generic report below, so the callback fires once.
                        if (apiNumber == GET_ECG_PRIORITISE_API_ID) {
                            if (errorMessage.getMessage() != null) {
                                String message = errorMessage.getMessage() != null ? errorMessage.getMessage() : context.getString(R.string.error_something_went_wrong);
                                callBack.failureResponse(message, apiNumber, statusCode);
                                return;
                            }
                        } else if (apiNumber == LOGIN_API_ID) {
                            // For 400 and 429, login gets the whole message object through the
                            // two-argument failureResponse overload, which carries no status code.
                            if ((statusCode == 400 || statusCode == 429) && errorMessage != null) {
                                callBack.failureResponse(errorMessage, apiNumber);
                                return;
                            }
                        }
                        // All other ids get the message localized for context, and so do
                        // prioritise and login replies that matched no case above.
                        if (errorMessage != null) {
                            callBack.failureResponse(errorMessage.getLocalizedMessage(context), apiNumber, statusCode);
                        }
                    } catch (Exception e) {
                        // A body that cannot be parsed is reported as a network error instead of a
                        // server message.
                        String message = context.getString(R.string.no_network_error);
                        callBack.failureResponse(message, apiNumber, statusCode);
                    }
                }
            }
        };
    }

    /**
     * Ends the session after a 401: it clears the userData preferences and shows a re-login
     * dialog.
     */
    private static void signOut(Context context) {
        try {
            // While a dialog is open this returns early, so 401 replies arriving together clear
            // the preferences only once.
            if (isSignOutDialogShown) return;
            isSignOutDialogShown = true;
            context.getSharedPreferences("userData", Context.MODE_PRIVATE).edit().clear().apply();
            // The builder needs a context that can show a window, such as an Activity.
            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.text_relogin))
                    .setMessage(context.getString(R.string.text_session_expired))
                    .setPositiveButton(context.getString(R.string.text_relogin), (dialog, which) -> {
                        // Cleared before navigating, so a later 401 can show the dialog again.
                        isSignOutDialogShown = false;
                        dialog.dismiss();
                        context.startActivity(new Intent(context, LoginActivity.class));
                        // Finishing the current Activity keeps it from staying behind the login
                        // screen.
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    })
                    .show();
            // Back presses and outside taps cannot close it, so the button is the only way out.
            alertDialog.setCancelable(false);
        } catch (Exception e) {
            // A dialog that cannot be shown is ignored
        }
    }

    /**
     * Offline path for all four request methods: it reports the no-network string with
     * NO_INTERNET_CONNECTION, then broadcasts CONNECTIVITY_CHANGE so receivers registered for that
     * action can react.
     */
    private static void apiFalure(Context context, CallBack callBack, int apiNumber) {
        String message = context.getString(R.string.no_network_error);
        callBack.failureResponse(message, apiNumber, NO_INTERNET_CONNECTION);
        Intent intent = new Intent("CONNECTIVITY_CHANGE");
        context.sendBroadcast(intent);
    }
}
