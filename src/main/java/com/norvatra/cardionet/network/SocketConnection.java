/*
 * Keeps one socket.io connection per sign-in token and links it to the app: outgoing case events
 * go out as JSON payloads, and incoming ones become in-app broadcasts. createSocketConnection
 * hands out the shared instance, and connect attaches the listeners and opens the socket. On each
 * connection the token is registered from the main thread. Listener callbacks arrive on the
 * socket's thread and are posted to mainHandler before any Toast or broadcast. Messages,
 * attachments, locations and medications are parsed into an Activity bean, while live locations
 * arrive as an escaped string that is unwrapped into an array.
 */
package com.norvatra.cardionet.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norvatra.cardionet.bean.Attachment;
import com.norvatra.cardionet.bean.Location;
import com.norvatra.cardionet.enums.EVENTS;
import com.norvatra.cardionet.utils.Logger;
import com.norvatra.cardionet.utils.Utils;

import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketConnection {

    /**
     * Null if the base URL could not be parsed; connect() checks for this case.
     */
    private Socket mSocket;
    /**
     * Application context, so the long-lived singleton holds no Activity.
     */
    private Context context;
    /**
     * Moves listener work from the socket thread to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static SocketConnection socketConnection;

    /**
     * Key names used by every outgoing payload that carries case and user ids.
     */
    private static String caseIdKey = "caseid";

    private static String userIdKey = "userid";
    /**
     * Sent with the register and leave-all-room events, and compared in createSocketConnection to
     * decide whether to rebuild.
     */
    private String token;

    private SocketConnection(Activity context, String token) {
        this.context = context.getApplicationContext();
        this.token = token;
        try {
            IO.Options opts = new IO.Options();
            // websocket is tried first, with HTTP long polling as the fallback.
            opts.transports = new String[]{"websocket", "polling"};
            mSocket = IO.socket(NetworkClient.BASE_URL, opts);
        } catch (URISyntaxException e) {
            // This Toast uses the Activity passed in; mSocket stays null, and connect() reports
            // that later.
            Toast.makeText(context, "ERROR" + e.getReason(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lazy singleton: the token of the first call is kept until a call brings another token (a new
     * sign-in), which makes a new connection. Only the application context of the Activity is held.
     */
    public static SocketConnection createSocketConnection(Activity context, String token) {
        // TextUtils.equals treats two nulls as equal, so a null token reuses an instance built
        // with a null token.
        if (socketConnection == null || !TextUtils.equals(socketConnection.token, token))
            socketConnection = new SocketConnection(context, token);
        return socketConnection;
    }

    /**
     * The payload's type field comes from event, but the emit always uses the MESSAGE event name,
     * so several kinds of activity share one channel.
     */
    public void sendMessage(String message, int caseid, int userId, EVENTS event) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(caseIdKey, caseid);
        jsonObject.put(userIdKey, userId);
        jsonObject.put("message", message);
        jsonObject.put("type", event.userActivityEventName);
        mSocket.emit(EVENTS.MESSAGE.userActivityEventName, jsonObject);
    }

    /**
     * Same layout as sendMessage, with the text under medication and sent on the MEDICATION event.
     */
    public void sendMedication(String message, int caseId, int userId) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(caseIdKey, caseId);
        jsonObject.put(userIdKey, userId);
        jsonObject.put("medication", message);
        jsonObject.put("type", EVENTS.MEDICATION.userActivityEventName);
        mSocket.emit(EVENTS.MEDICATION.userActivityEventName, jsonObject);
    }

    public void sendAttachment(int caseid, int userId, Attachment attachment) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(caseIdKey, caseid);
        jsonObject.put(userIdKey, userId);
        jsonObject.put("type", EVENTS.ATTACHMENT.userActivityEventName);
        // The attachment is embedded as a JSON string instead of a nested object, so the receiver
        // must parse it a second time.
        jsonObject.put("attachment", new Gson().toJson(attachment));
        mSocket.emit(EVENTS.ATTACHMENT.userActivityEventName, jsonObject);
    }

    public void sendLocation(int caseId, int userId, Location location) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(caseIdKey, caseId);
        jsonObject.put(userIdKey, userId);
        jsonObject.put("type", EVENTS.LOCATION.userActivityEventName);
        // As with attachments, the location is nested as serialized text.
        jsonObject.put("location", new Gson().toJson(location));
        mSocket.emit(EVENTS.LOCATION.userActivityEventName, jsonObject);
    }

    /**
     * Emits after a 6000 ms delay on the main thread; each call schedules its own emit, so three
     * calls inside that window send three events.
     */
    public void sendLiveLocation(int caseId, int userId) {
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(() -> {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(caseIdKey, caseId);
                jsonObject.put(userIdKey, userId);
                mSocket.emit(EVENTS.LIVE_LOCATION.userActivityEventName, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, 6000L);
    }


    /**
     * Runs on every connect, reconnects included, so the server gets the token again each time.
     */
    private Emitter.Listener onNewConnection = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            // This calls the private no-argument overload below, not itself, so there is no
            // recursion.
            this.call();

        }

        private void call() {
            mainHandler.post(() -> registerUser());

        }
    };

    /**
     * The payload is the raw token string.
     */
    private void registerUser() {
        mSocket.emit(EVENTS.REGISTER.userActivityEventName, token);
    }

    private void leaveAllRoom() {
        mSocket.emit(EVENTS.LEAVE_ALL_ROOM.userActivityEventName, token);
    }

    /**
     * The payload is the bare case id, not a JSON object.
     */
    public void joinRoom(int caseId) {
        mSocket.emit(EVENTS.JOIN_ROOM.userActivityEventName, caseId);
    }

    /**
     * The listeners that an earlier call added are dropped first, so each event is handled once.
     */
    public void connect() {

        if (mSocket == null) {
            Toast.makeText(context, "Socket is null", Toast.LENGTH_SHORT).show();
            return;
        }
        mSocket.off();
        mSocket.on(EVENTS.CONNECTED.userActivityEventName, onNewConnection);
        mSocket.on(EVENTS.ATTACHMENT.userActivityEventName, onNewAttachment);
        mSocket.on(EVENTS.MESSAGE.userActivityEventName, onNewMessage);
        mSocket.on(EVENTS.LOCATION.userActivityEventName, onNewLocation);
        mSocket.on(EVENTS.ON_ERROR.userActivityEventName, onNewERROR);
        mSocket.on(EVENTS.MEDICATION.userActivityEventName, onNewMedication);
        mSocket.on(EVENTS.LIVE_LOCATION.userActivityEventName, onLiveLocation);
        mSocket.connect();
    }

    /**
     * leaveAllRoom is emitted before disconnect, so the server hears it at once.
     * Only the connect listener is removed; the others stay attached.
     */
    public void destroy() {
        if (mSocket != null) {
            leaveAllRoom();
            mSocket.disconnect();
            mSocket.off(EVENTS.CONNECTED.userActivityEventName, onNewConnection);
            Log.d("SOCKET", "destroy");
        }
    }

    /**
     * Shows the event name plus the first argument, if there is one, as a Toast on the main
     * thread; the log line labels it as a disconnect.
     */
    private Emitter.Listener onNewERROR = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            mainHandler.post(() -> Toast.makeText(context, EVENTS.ON_ERROR.userActivityEventName + (args.length > 0 ? " " + args[0] : ""), Toast.LENGTH_SHORT).show());
            Log.e("SOCKET", "DISCONNECTED");
        }
    };


    /**
     * Message, attachment, location and medication events all take this same path into
     * sendBroadCastForReceivedMessage.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            mainHandler.post(() -> {
                sendBroadCastForReceivedMessage(args);
            });
        }
    };


    private Emitter.Listener onNewAttachment = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            mainHandler.post(() -> {
                sendBroadCastForReceivedMessage(args);
            });
        }
    };


    private Emitter.Listener onNewLocation = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            mainHandler.post(() -> {
                sendBroadCastForReceivedMessage(args);
            });
        }
    };

    /**
     * The payload is expected as an array whose first item is an array holding one escaped JSON
     * string.
     */
    private Emitter.Listener onLiveLocation = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            mainHandler.post(() -> {
                if (args == null || args.length <= 0) return;
                try {
                    // JSONArray wraps the varargs array, so args[0] becomes element 0.
                    JSONArray jsonArray = new JSONArray(args);
                    Logger.e("<<>>", "onLiveLocation " + jsonArray);
                    // Example: the text {\"livetrackinglocation\":\"[{...}]\"} loses every
                    // backslash and the quotes around the array, giving
                    // {"livetrackinglocation":[{...}]}.
                    String jsonStr = jsonArray.getJSONArray(0).getString(0).replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]");
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    JSONArray liveLocationJSONArray = jsonObject.optJSONArray("livetrackinglocation");
                    // A missing or empty array produces no broadcast.
                    if (liveLocationJSONArray != null && liveLocationJSONArray.length() > 0) {
                        sendBroadCastForLiveLocationReceived(liveLocationJSONArray);
                    }
                } catch (JSONException e) {
                    // Malformed payloads are only logged.
                    e.printStackTrace();
                }
            });
        }
    };

    private Emitter.Listener onNewMedication = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            mainHandler.post(() -> {
                sendBroadCastForReceivedMessage(args);
            });
        }
    };

    public void sendLastReadActivity(int caseId, int userId, int activityId) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(caseIdKey, caseId);
        jsonObject.put(userIdKey, userId);
        try {
            jsonObject.put("activityid", activityId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mSocket.emit(EVENTS.LAST_READ_ACTIVITY.userActivityEventName, jsonObject);
    }

    /**
     * Sends the same bare case id payload as joinRoom, under a different event name.
     */
    public void checkSocketConnection(int caseId) {
        mSocket.emit(EVENTS.JOIN_ROOM_IF_NOT_EXIST.userActivityEventName, caseId);
    }


    /**
     * Expects args[0] to be a JSONArray and sends it as text under the live-location key;
     * setPackage limits delivery to this app's receivers.
     */
    private void sendBroadCastForLiveLocationReceived(Object... args) {
        try {
            JSONArray jsonArray = (JSONArray) args[0];
            Logger.e("<<>>", jsonArray.toString());
            if (jsonArray.length() > 0) {
                Intent intent = new Intent(Utils.INSTANCE.getKEY_NEW_ACTIVITY_RECEIVED());
                intent.putExtra(Utils.INSTANCE.getKEY_NEW_LIVELOCATION_RECEIVED(), jsonArray.toString());
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        } catch (JsonSyntaxException e) {
            Log.e("ERROIR", e.getMessage());
        }
    }

    /**
     * Only a JSONObject first argument is used: it is mapped to the Activity bean, dropped if it
     * has no type, and serialized again by Gson into the KEY_ACTIVITY extra.
     */
    private void sendBroadCastForReceivedMessage(Object... args) {
        if (args == null || args.length <= 0 || !(args[0] instanceof JSONObject)) return;
        try {
            JSONObject jsonObject = (JSONObject) args[0];
            Logger.e("<<>>", jsonObject.toString());
            com.norvatra.cardionet.bean.Activity activity = new Gson().fromJson(jsonObject.toString(), com.norvatra.cardionet.bean.Activity.class);
            if (activity != null && activity.getType() != null) {
                // Uses the same action as the live-location broadcast; the two differ only in
                // their extra key.
                Intent intent = new Intent(Utils.INSTANCE.getKEY_NEW_ACTIVITY_RECEIVED());
                intent.putExtra(Utils.INSTANCE.getKEY_ACTIVITY(), new Gson().toJson(activity));
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        } catch (JsonSyntaxException e) {
            Log.e("ERROIR", e.getMessage());
        }
    }

}
