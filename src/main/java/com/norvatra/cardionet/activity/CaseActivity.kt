/*
 * Shows one case and keeps it current from three sources. REST fetches go through NetworkClient,
 * and their replies come back to successResponse or failureResponse keyed by api id. Socket events
 * arrive as broadcasts to onNewActivityReceived, and results come back from the screens it starts.
 * The feed list holds activities newest first; showFeed rebuilds the adapter rows from it with
 * date rows, and a reversed RecyclerView puts the newest at the bottom. Chat, actions, locations
 * and attachments go out over the socket through withIds, which sends only when both the case id
 * and the user id are known.
 */
package com.norvatra.cardionet.activity

import android.Manifest
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.loopj.android.http.RequestParams
import com.lorverel.module.locationmanager.LocationManager
import com.lorverel.module.locationmanager.impl.LocationManagerImpl
import com.lorverel.module.locationmanager.models.LocationTrackerConfig
import com.norvatra.cardionet.BaiduLocationPickerActivity
import com.norvatra.cardionet.R
import com.norvatra.cardionet.adapter.ActivityAdapter
import com.norvatra.cardionet.adapter.LiveLocationParticipantsAdapter
import com.norvatra.cardionet.bean.Activities
import com.norvatra.cardionet.bean.Activity
import com.norvatra.cardionet.bean.Attachment
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.bean.ChatMessageCollection
import com.norvatra.cardionet.bean.Location
import com.norvatra.cardionet.bean.Locations
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.enums.EVENTS
import com.norvatra.cardionet.network.CallBack
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.network.SocketConnection
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.ChatEvents
import com.norvatra.cardionet.utils.FirebaseAnalyticsManager
import com.norvatra.cardionet.utils.ImageUtils
import com.norvatra.cardionet.utils.Utils
import com.squareup.picasso.Picasso

import java.io.File

/**
 * Request codes are kept distinct from each other and from LocationTrackerConfig's default 4711,
 * so onRequestPermissionsResult and onActivityResult can route by code alone.
 */
private const val REQUEST_CODE_STORAGE_PERMISSION = 345
private const val REQUEST_VIEW_CASE_DETAILS = 555
private const val REQUEST_CODE_PICK_LOCATION = 777
private const val REQUEST_CODE_PICK_LOCATION_BAIDU = 778
private const val REQUEST_MAP_LOCATION_CHANGES = 789
/**
 * Page size of an activity fetch. A page shorter than this ends the paging in successResponse.
 */
private const val LIMIT = 30

private const val TYPE_LOCATION = "location"
private const val TYPE_CHAT = "chat"
private const val TYPE_EVENT = "event"
private const val TYPE_ACTION = "action"
private const val TYPE_ATTACHMENT = "attachment"

/**
 * One case: its activity feed (newest at the bottom, older pages on scroll), chat and case actions
 * over the socket, attachments, shared and live locations, and the way to its details and maps.
 */
class CaseActivity : AppCompatActivity(), CallBack, ActivityAdapter.OnActivityItemClickListener,
    LiveLocationParticipantsAdapter.ParticipantItemClickListener {

    /**
     * Read once when the activity is constructed; its token opens the socket and its user id is
     * sent with every socket message.
     */
    val userBean: UserBean? = AppPreference.getUserProfile()
    var caseDetails: Case? = null
    var socketConnection: SocketConnection? = null
    /**
     * Raw activities, index 0 the newest. The adapter holds rows derived from this, with the date
     * rows added.
     */
    private val feed = ArrayList<Activity>()
    private val activityAdapter = ActivityAdapter(ArrayList(), userBean?.userid)
    private val liveLocationAdapter = LiveLocationParticipantsAdapter(ArrayList(), this)
    private val locationManager: LocationManager = LocationManagerImpl()
    /**
     * Lazy because cacheDir needs the activity's context, which is not there while the properties
     * are initialised. Camera and gallery both write into this one file, and upload reads it.
     */
    private val photo by lazy { File(cacheDir, "case_attachment.jpg") }
    /**
     * From Android 13 (TIRAMISU) on, reading images needs READ_MEDIA_IMAGES in place of the older
     * storage permission.
     */
    private val storagePermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE
    private var progressDialog: Dialog? = null
    /**
     * Set while an activity page is on its way, so scrolling does not start a second fetch with
     * the same offset.
     */
    private var isLoading = false
    private var hasMore = true
    /**
     * Kept from the chosen option until upload finishes; it picks the analytics event and is still
     * set when the permission result calls openImagePicker again.
     */
    private var viaCamera = false

    /**
     * TakePicture writes into the URI it was launched with and reports true only when a picture
     * was saved.
     */
    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { if (it) upload() }
    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The picked content is copied into the photo file, so both sources reach upload
            // through the same path.
            contentResolver.openInputStream(uri)?.use { input -> photo.outputStream().use { input.copyTo(it) } }
            upload()
        }
    }

    /**
     * The socket is in the rooms of all the user's cases: this case's activities go on top of the
     * feed, and a live location, which names no case, makes the banner fetch this case's locations.
     * Push broadcasts carry only a case id and are left to the socket.
     */
    private val onNewActivityReceived = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A live-location broadcast only refreshes the banner; returning the Unit result of
            // getLocations ends the handler early.
            if (intent.hasExtra(Utils.KEY_NEW_LIVELOCATION_RECEIVED)) return getLocations()
            // A broadcast without an activity JSON is ignored.
            val activity = Gson().fromJson(intent.getStringExtra(Utils.KEY_ACTIVITY) ?: return, Activity::class.java)
            // Activities without a case id are accepted; those for another case are dropped.
            if (activity.caseid != null && activity.caseid != caseDetails?.caseid) return
            // An activity that the feed's own fetch has brought already is not added twice.
            if (activity.activityid != null && feed.any { it.activityid == activity.activityid }) return
            // Added at index 0 as the newest, and the reversed list shows it at the bottom;
            // scrolling to position 0 brings it into view.
            feed.add(0, activity)
            showFeed()
            findViewById<RecyclerView>(R.id.activityRV).scrollToPosition(0)
            // Reports the new activity as read, since the open screen has shown it.
            sendLastRead()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_case)
        // The case passed in is shown at once by showCase; getCase then replaces it with the
        // server's copy.
        caseDetails = Gson().fromJson(intent.getStringExtra(Utils.KEY_CASE), Case::class.java)
        // Opened from an ECG, the ECG screen closes too when this one ends.
        if (intent.getBooleanExtra(Utils.KEY_STARTED_FROM_ECG, false)) setResult(RESULT_OK)
        progressDialog = Utils.getProgressLoader(this, getString(R.string.loading), getString(R.string.pleaseWait))
        activityAdapter.setActivityItemClickListener(this)
        liveLocationAdapter.setClickListener(this)
        // reverseLayout is true, so adapter position 0, the newest row, is drawn at the bottom and
        // higher positions go upward.
        val feedLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)
        findViewById<RecyclerView>(R.id.activityRV).apply {
            layoutManager = feedLayoutManager
            adapter = activityAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // The last visible position is the topmost, oldest row. Example: 30 activities
                    // plus 2 date rows give 32 items, so a fetch starts once position 30 shows.
                    if (hasMore && !isLoading
                        && feedLayoutManager.findLastVisibleItemPosition() >= activityAdapter.itemCount - 2) getActivities()
                }
            })
        }
        findViewById<RecyclerView>(R.id.liveLocationRV).apply {
            layoutManager = LinearLayoutManager(this@CaseActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = liveLocationAdapter
        }
        findViewById<View>(R.id.backIV).setOnClickListener { finish() }
        findViewById<View>(R.id.caseHeaderLayout).setOnClickListener { openCaseDetails() }
        findViewById<View>(R.id.sendIV).setOnClickListener { sendChatMessage() }
        findViewById<View>(R.id.attachIV).setOnClickListener { showAttachOptions() }
        findViewById<View>(R.id.medicationTV).setOnClickListener {
            log(ChatEvents.MEDICATION_GIVEN)
            withIds { caseId, userId -> socketConnection?.sendMedication(ChatMessageCollection.textMedication, caseId, userId) }
        }
        findViewById<View>(R.id.ambulanceTV).setOnClickListener {
            sendAction(ChatEvents.AMBULANCE_DISPATCH, ChatMessageCollection.textAmbulanceDispatch)
        }
        findViewById<View>(R.id.cathLabTV).setOnClickListener {
            sendAction(ChatEvents.CATH_LAB_READY, ChatMessageCollection.textCathLabReady)
        }

        // TabsActivity destroys the socket in its onPause, so it is connected again here.
        socketConnection = SocketConnection.createSocketConnection(this, userBean?.token)
        socketConnection?.connect()
        // Accepting a case joins its room right away; otherwise the room is only checked.
        caseDetails?.caseid?.let {
            if (intent.getBooleanExtra(Utils.KEY_CASE_ACCEPTED, false)) socketConnection?.joinRoom(it)
            else socketConnection?.checkSocketConnection(it)
        }
        // Registered here and unregistered in onDestroy, so live updates reach the feed for as
        // long as the screen exists.
        ContextCompat.registerReceiver(this, onNewActivityReceived,
            IntentFilter(Utils.KEY_NEW_ACTIVITY_RECEIVED), ContextCompat.RECEIVER_EXPORTED)

        // Local data first, then the case, its locations (fetched after the case arrives) and the
        // first activity page from the server.
        showCase()
        getCase()
        getActivities()
        if (intent.getBooleanExtra(Utils.KEY_OPEN_CASE_DETAILS_PAGE, false)) openCaseDetails()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(onNewActivityReceived)
        // Ends a live-location request still waiting for its fix.
        locationManager.stopLocationTracker()
    }

    private fun showCase() {
        findViewById<TextView>(R.id.caseTitleTV).text = caseDetails?.patientname
        findViewById<TextView>(R.id.caseSubtitleTV).text = caseDetails?.origincentername
        // A case without locations hides the banner.
        val locations = caseDetails?.locations ?: ArrayList()
        liveLocationAdapter.locationList.clear()
        liveLocationAdapter.locationList.addAll(locations)
        liveLocationAdapter.notifyDataSetChanged()
        findViewById<View>(R.id.liveLocationRV).visibility = if (locations.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Rebuilds the rows from the feed (newest first), with a date row after each day's oldest
     * activity, which the reversed list draws above that day.
     */
    private fun showFeed() {
        val rows = ArrayList<Activity>()
        feed.forEachIndexed { i, activity ->
            rows.add(activity)
            // A date row follows each activity whose day differs from the next, older one.
            // Example: A (today), B (today), C (yesterday) gives A, B, date(today), C,
            // date(yesterday). Reversed on screen, each date sits above its day.
            val day = Utils.formatDateTimeToCurrentLocale(activity.timestamp, Utils.CHAT_OPEN_DATE_FORMATE)
            if (day != null && day != Utils.formatDateTimeToCurrentLocale(feed.getOrNull(i + 1)?.timestamp, Utils.CHAT_OPEN_DATE_FORMATE))
                rows.add(Activity().apply { type = "time"; timestamp = day })
        }
        // The adapter is refilled from the whole feed each time, so socket additions and older
        // pages end up in the same order.
        activityAdapter.clearActivities()
        activityAdapter.addActivities(rows, this)
        activityAdapter.notifyDataSetChanged()
    }

    private fun getCase() {
        NetworkClient.getMethod(this, this, NetworkClient.GET_CASE_DETAIL + caseDetails?.caseid,
            NetworkClient.GET_CASE_DETAIL_ID, userBean, Case::class.java)
    }

    private fun getLocations() {
        NetworkClient.getMethod(this, this, NetworkClient.GET_LOCATION_API + caseDetails?.caseid + NetworkClient.GET_LOCATION_API_SUFFIX,
            NetworkClient.GET_LOCATION_API_ID, userBean, Locations::class.java)
    }

    /**
     * The offset is the number of activities held, so those that came over the socket are not
     * fetched again.
     */
    private fun getActivities() {
        // Cleared in successResponse or failureResponse for this api id; until then onScrolled
        // starts no further page.
        isLoading = true
        // Example: 30 fetched plus 2 received over the socket give offset=32, so the next page
        // starts after everything already held.
        NetworkClient.getMethod(this, this,
            NetworkClient.GET_ACTIVITY_API + caseDetails?.caseid + NetworkClient.GET_ACTIVITY_API_SUFFEX + "?limit=" + LIMIT + "&offset=" + feed.size,
            NetworkClient.GET_ACTIVITY_API_ID, userBean, Activities::class.java)
    }

    /**
     * Runs send only when both the case id and the user id are present; otherwise nothing is sent
     * and nothing is reported.
     */
    private fun withIds(send: (Int, Int) -> Unit) {
        val caseId = caseDetails?.caseid ?: return
        send(caseId, userBean?.userid ?: return)
    }

    private fun log(event: ChatEvents) = FirebaseAnalyticsManager.publishEvents(event.value)

    /**
     * Uses the adapter's latest activity id and is skipped while the feed is empty.
     */
    private fun sendLastRead() {
        if (feed.isNotEmpty()) withIds { caseId, userId ->
            socketConnection?.sendLastReadActivity(caseId, userId, activityAdapter.getLatestActivityId())
        }
    }

    private fun sendChatMessage() {
        val messageET = findViewById<EditText>(R.id.messageET)
        val message = messageET.text.toString().trim()
        // Messages that are blank after trimming are not sent. The field is cleared even when
        // withIds sends nothing.
        if (message.isEmpty()) return
        withIds { caseId, userId -> socketConnection?.sendMessage(message, caseId, userId, EVENTS.CHAT) }
        messageET.setText("")
    }

    private fun sendAction(event: ChatEvents, text: String) {
        log(event)
        withIds { caseId, userId -> socketConnection?.sendMessage(text, caseId, userId, EVENTS.ACTION) }
    }

    private fun showAttachOptions() {
        log(ChatEvents.ADD_ATTACHMENT_CLICK)
        AlertDialog.Builder(this).setItems(R.array.case_attach_options) { _, which ->
            when (which) {
                // Options 0 and 1 take a photo by camera or gallery, 2 opens the location picker,
                // and any other index shares the live location.
                0, 1 -> {
                    viaCamera = which == 0
                    log(if (viaCamera) ChatEvents.ATTACHMENT_OPTION_CAMERA_CLICK else ChatEvents.ATTACHMENT_OPTION_GALLERY_CLICK)
                    openImagePicker()
                }
                2 -> {
                    log(ChatEvents.SEND_LOCATION)
                    startActivityForResult(Intent(this, BaiduLocationPickerActivity::class.java), REQUEST_CODE_PICK_LOCATION_BAIDU)
                }
                else -> shareLiveLocation()
            }
        }.show()
    }

    private fun openImagePicker() {
        // Without the permission it asks for it. onRequestPermissionsResult calls this method
        // again once the first result is granted.
        if (!Utils.hasPermissions(this, storagePermission))
            return ActivityCompat.requestPermissions(this, arrayOf(storagePermission), REQUEST_CODE_STORAGE_PERMISSION)
        // The authority must match the FileProvider declared for the app, or getUriForFile throws.
        if (viaCamera) cameraLauncher.launch(FileProvider.getUriForFile(this, "$packageName.fileprovider", photo))
        else galleryLauncher.launch("image/*")
    }

    private fun upload() {
        // The compressed bitmap is written back over the same file as JPEG at quality 85, and that
        // file is then posted as the "file" part.
        val bitmap = ImageUtils.getInstant().getCompressedBitmap(photo.path)
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        val params = RequestParams()
        params.put("file", photo)
        // Dismissed by successResponse or failureResponse.
        progressDialog?.show()
        NetworkClient.postMethod(this, this, params, NetworkClient.UPLOAD_ATTACHMENT_API,
            NetworkClient.UPLOAD_ATTACHMENT_API_ID, userBean, Attachment::class.java)
    }

    /**
     * Takes one fix through the location manager; with GPS off the user is asked to turn it on.
     */
    private fun shareLiveLocation() {
        log(ChatEvents.SHARED_LIVE_LOCATION)
        // Built once and called with the first fix that arrives.
        val onLocation = ShowEventsLocationHandler(this)
        // Stopping on the first fix makes this a single reading; showCase then redraws the banner.
        // Without location permission the tracker asks first and, if it is granted, starts again
        // through onRequestPermissionsResult.
        locationManager.startLocationTracker(this, LocationTrackerConfig(), ShowEventsGpsHandler(this)) {
            locationManager.stopLocationTracker()
            onLocation(it)
            showCase()
        }
    }

    /**
     * OK opens the system location settings; cancel only closes the dialog.
     */
    fun requestGPSEnable() {
        AlertDialog.Builder(this).setMessage(R.string.request_turn_gps)
            .setPositiveButton(android.R.string.ok) { _, _ -> startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun openCaseDetails() {
        val detailsIntent = Intent(this, CaseDetailsActivity::class.java)
        detailsIntent.putExtra(Utils.KEY_CASE_DETAILS, Gson().toJson(caseDetails))
        // Passed on so the details screen knows whether the case was opened from an ECG.
        detailsIntent.putExtra(Utils.KEY_STARTED_FROM_ECG, intent.getBooleanExtra(Utils.KEY_STARTED_FROM_ECG, false))
        startActivityForResult(detailsIntent, REQUEST_VIEW_CASE_DETAILS)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed screen changes nothing here.
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            // When the user left the group, the position this screen was opened with (-1 if none)
            // is returned to the caller and the screen closes. Otherwise the case is fetched
            // again.
            REQUEST_VIEW_CASE_DETAILS -> if (data?.getBooleanExtra(Utils.KEY_LEFT_GROUP, false) == true) {
                setResult(RESULT_OK, Intent().putExtra(Utils.KEY_OPENED_CASE_POSITION,
                    intent.getIntExtra(Utils.KEY_OPENED_CASE_POSITION, -1)))
                finish()
            } else getCase()
            REQUEST_MAP_LOCATION_CHANGES -> getLocations()
            REQUEST_CODE_PICK_LOCATION_BAIDU -> if (data != null) {
                val location = Location()
                // Missing coordinates become 0.0.
                location.lat = data.getDoubleExtra("latitude", 0.0)
                location.lng = data.getDoubleExtra("longitude", 0.0)
                log(ChatEvents.SEND_LOCATION_CONFIRMATION)
                withIds { caseId, userId -> socketConnection?.sendLocation(caseId, userId, location) }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first grant result is checked, since exactly one permission was requested.
        if (requestCode == REQUEST_CODE_STORAGE_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) openImagePicker()
        } else if (locationManager.onRequestPermissionsResult(requestCode, permissions, grantResults) == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityItemClicked(activity: Activity, position: Int) {
        log(ChatEvents.ATTACHMENT_CLICKED_ON_CHAT)
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(R.layout.activity_image_dialog)
        val progress = dialog.findViewById<View>(R.id.dialogReceivedAttachmentProgressbar)
        // The spinner is hidden whether loading succeeds or fails.
        Picasso.with(this).load(activity.attachment?.fullsizeurl).into(dialog.findViewById<ImageView>(R.id.dialogReceivedAttachmentIV),
            object : com.squareup.picasso.Callback {
                override fun onSuccess() { progress.visibility = View.GONE }
                override fun onError() { progress.visibility = View.GONE }
            })
        dialog.findViewById<View>(R.id.dialogClose).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    override fun onParticipantClicked(userId: Int?) {
        log(ChatEvents.LIVE_LOCATION_BANNER_CLICK)
        val mapIntent = Intent(this, MapActivity::class.java)
        mapIntent.putExtra(Utils.KEY_CASE, Gson().toJson(caseDetails))
        // A missing user id is sent as -1.
        mapIntent.putExtra(Utils.KEY_USER_ID, userId ?: -1)
        startActivityForResult(mapIntent, REQUEST_MAP_LOCATION_CHANGES)
    }

    override fun <T> successResponse(responseObject: T, apiId: Int, statusCode: Int) {
        when (apiId) {
            NetworkClient.GET_ACTIVITY_API_ID -> {
                val page = (responseObject as Activities).activities
                val firstPage = feed.isEmpty()
                isLoading = false
                // Example: a page of 30 keeps paging on; a page of 12 ends it.
                hasMore = page.size == LIMIT
                feed.addAll(page)
                showFeed()
                // Only the first page reports the latest activity as read; older pages do not
                // change it.
                if (firstPage) sendLastRead()
            }
            NetworkClient.GET_CASE_DETAIL_ID -> {
                caseDetails = responseObject as Case
                showCase()
                // Locations are fetched after the case, so the banner shows the current locations
                // over the ones that came with the case.
                getLocations()
            }
            NetworkClient.GET_LOCATION_API_ID -> {
                caseDetails?.locations = (responseObject as Locations).locations
                showCase()
            }
            NetworkClient.UPLOAD_ATTACHMENT_API_ID -> {
                progressDialog?.dismiss()
                log(if (viaCamera) ChatEvents.ATTACHMENT_SENT_ON_CHAT_VIA_CAMERA else ChatEvents.ATTACHMENT_SENT_ON_CHAT_VIA_GALLERY)
                // The uploaded attachment becomes a case activity only once the socket sends it.
                withIds { caseId, userId -> socketConnection?.sendAttachment(caseId, userId, responseObject as Attachment) }
            }
        }
    }

    override fun failureResponse(jsonResponse: String, apiId: Int, statusCode: Int) {
        // Clearing the flag lets the next scroll retry the same page, because the offset is
        // unchanged.
        if (apiId == NetworkClient.GET_ACTIVITY_API_ID) isLoading = false
        progressDialog?.dismiss()
        Utils.showErrorToast(this, jsonResponse)
    }
}
