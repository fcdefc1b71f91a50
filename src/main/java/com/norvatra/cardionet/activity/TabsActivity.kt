/*
 * Hosts a two-page tab screen, cases first and ECGs second, and serves as the network CallBack for
 * its own requests. On creation it reads launch-intent extras to dismiss notifications, forward to
 * the case or ECG screen and show alerts, then asks for permissions. The create-case flow runs
 * from the FAB through a centers request to CreateCaseActivity, then a case-detail request to
 * CaseActivity. isApiCallInProgress and progressDialog track each step of that flow. Live location
 * sharing is driven by the case list stored in AppPreference, and onResume and onPause must stay
 * paired for receivers and the socket.
 */
package com.norvatra.cardionet.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.lorverel.module.locationmanager.LocationManager
import com.lorverel.module.locationmanager.impl.LocationManagerImpl
import com.lorverel.module.locationmanager.models.LocationTrackerConfig
import com.loopj.android.http.RequestParams
import com.norvatra.cardionet.Cardionet
import com.norvatra.cardionet.R
import com.norvatra.cardionet.bean.Case
import com.norvatra.cardionet.bean.Centers
import com.norvatra.cardionet.bean.Location
import com.norvatra.cardionet.bean.Response
import com.norvatra.cardionet.bean.TrackingLocations
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.enums.PermissionState
import com.norvatra.cardionet.extensions.setWidth
import com.norvatra.cardionet.fragment.CaseFragment
import com.norvatra.cardionet.fragment.EcgFragment
import com.norvatra.cardionet.network.CallBack
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.network.SocketConnection
import com.norvatra.cardionet.ui.appUpdate.AppUpdateType
import com.norvatra.cardionet.ui.appUpdate.InAppUpdateViewModel
import com.norvatra.cardionet.ui.filter.FilterUtils
import com.norvatra.cardionet.utils.AppPreference
import com.norvatra.cardionet.utils.CreateCaseEvents
import com.norvatra.cardionet.utils.FLEXIBLE_APP_UPDATE_REQUEST_CODE
import com.norvatra.cardionet.utils.FirebaseAnalyticsManager
import com.norvatra.cardionet.utils.IMMEDIATE_APP_UPDATE_REQUEST_CODE
import com.norvatra.cardionet.utils.InAppUpdateManager
import com.norvatra.cardionet.utils.LocalizationUtil
import com.norvatra.cardionet.utils.NotificationEvents
import com.norvatra.cardionet.utils.NotificationSoundController
import com.norvatra.cardionet.utils.NotificationUtils
import com.norvatra.cardionet.utils.ProfileEvents
import com.norvatra.cardionet.utils.Utils
import com.yayandroid.locationmanager.base.LocationBaseActivity
import com.yayandroid.locationmanager.configuration.Configurations
import com.yayandroid.locationmanager.configuration.LocationConfiguration

/**
 * Displays the Cases and Ecg related tabs
 */
class TabsActivity : LocationBaseActivity(), CallBack {

    /**
     * Read once when the activity is constructed and passed with every NetworkClient call.
     * initializeItems force-unwraps it for the socket token, so the activity needs a stored
     * profile before it starts.
     */
    private val userBean: UserBean? = AppPreference.getUserProfile()
    /**
     * Started and stopped by startTrackingLocation and stopTrackingLocation. It also gets the
     * first look at every permission result in onRequestPermissionsResult.
     */
    private val locationManager: LocationManager = LocationManagerImpl()
    /**
     * Created in initializeItems, connected in onResume and destroyed in onPause.
     */
    private var socketConnection: SocketConnection? = null
    /**
     * Built in initializeItems. It is shown before the centers and case-detail requests and
     * dismissed in both response handlers for every apiId except live tracking.
     */
    private var progressDialog: Dialog? = null

    /**
     * Set when a centers or case-detail request starts and cleared in successResponse or
     * failureResponse. While it is true, further FAB taps send no request.
     */
    private var isApiCallInProgress: Boolean = false
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    /**
     * True only after startTrackingLocation has started the tracker, so stopTrackingLocation is
     * called only when something is running.
     */
    private var isLocationTrackingEnabled = false
    /**
     * Request codes that tell results apart in onActivityResult. They must not clash with each
     * other or with the app-update request codes handled in the same method.
     */
    private val REQUEST_CREATE_NEW_CASE = 345
    private val REQUEST_OPEN_CASE = 456

    /**
     * Created lazily on the first checkForAppUpdate, so the install listener and LiveData observer
     * are set up only once per activity.
     */
    var inAppUpdateManager: InAppUpdateManager? = null

    val appUpdateViewModel: InAppUpdateViewModel by viewModels() // this viewModel holds the app update live data.
    /**
     * Taken from the launch intent and used only in getAnalyticsBundle. It is null when the extra
     * is absent.
     */
    private var centerId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocalizationUtil.applyLocalSelLanguage(this) // translation update.
        setContentView(R.layout.activity_tabs)
        FilterUtils.newInstance(application)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(intent.getIntExtra(Utils.KEY_CASE_ID, 0))
        centerId = intent?.getStringExtra(Utils.KEY_CENTER_ID)
        // Builds the pager, the progress dialog and the socket. It has to run before the FAB can
        // be tapped, because the click handler force-unwraps progressDialog.
        initializeItems()
        notificationIntentNav()
        findViewById<FloatingActionButton>(R.id.addCaseFab).setOnClickListener {
            // A second tap while the centers request is pending sends nothing, but the analytics
            // event below still fires on every tap.
            if (!isApiCallInProgress) {
                isApiCallInProgress = true
                progressDialog!!.show()
                // The Centers response reaches the final else branch of successResponse, which
                // opens CreateCaseActivity for a result.
                NetworkClient.getMethod(this, this, "users/centers", NetworkClient.GET_CENTERS_API_ID, userBean, Centers::class.java)
            }
            FirebaseAnalyticsManager.publishEvents(CreateCaseEvents.CREATE_CASE_ICON_CLICK.value)
        }
        findViewById<TextView>(R.id.actionMenuLogout).setOnClickListener {
            openProfilePage()
        }
        // Asks the server which stored location-sharing cases are still live. The answer is
        // handled in the live-tracking branch of successResponse.
        updateLiveTracking()

        // A take-action launch logs its own event and moves to page 0, the cases list.
        if (intent.getBooleanExtra(Utils.KEY_CASE_ACTION, false)) {
            FirebaseAnalyticsManager.publishEvents(
                    NotificationEvents.TAKE_ACTION_CLICK_DEFAULT.value,
                getAnalyticsBundle()
            )
            findViewById<ViewPager>(R.id.container).setCurrentItem(0, true)
        }
        checkForNotificationPermissionIfNotGranted()

        // Full-screen intent permission only exists from Android 14, so the check is skipped on
        // older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            checkForFullScreenIntentPermissionIfGranted()
        }
    }

    private fun checkForFullScreenIntentPermissionIfGranted() {
        // The preference holds a PermissionState name. The dialog appears only when it equals
        // DENIED; a missing key or any other value does nothing.
        val isPermissionAllowed = AppPreference.getPreference("is_FSI_allowed")
        if (isPermissionAllowed != null && isPermissionAllowed == PermissionState.DENIED.name) {
            notifyRequiredFSIPermission()
        }
    }

    private fun checkForNotificationPermissionIfNotGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isNotificationPermissionGranted()) {
            // Uses request code 1. The result goes through onRequestPermissionsResult, where
            // locationManager sees it first.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    private fun isNotificationPermissionGranted(): Boolean {
        return this.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    private fun openProfilePage() {
        FirebaseAnalyticsManager.publishEvents(ProfileEvents.OPEN_PROFILE.value) // open profile page event.
        startActivity(Intent(this@TabsActivity, UserProfileActivity::class.java))
    }

    private fun notificationIntentNav() {
        // Runs on every creation, so this event is logged even when the activity was not opened
        // from a notification.
        FirebaseAnalyticsManager.publishEvents(
                NotificationEvents.NOTIFICATION_DEFAULT_CLICK.value,
            getAnalyticsBundle()
        )
        val intent = intent
        if (intent != null) {
            // Falls back to 0 when no notification id was passed.
            val notificationId = intent.getIntExtra("NOTIFICATION_ID", 0)
            // Stop playing sound and dismiss the notification
            NotificationSoundController.stopSound()
            NotificationManagerCompat.from(this).cancel(null, notificationId)
        }

        // If both flags are set, the ECG screen wins and the case screen is not opened.
        if (intent.getBooleanExtra(Utils.KEY_OPEN_ECG_ACTIVITY, false)) {
            val ecgIntent = Intent(this, EcgActivity::class.java)
            val ecgInfo = intent.getStringExtra(Utils.KEY_ECG_ID)
            ecgIntent.putExtra(Utils.KEY_ECG_ID, ecgInfo)
            startActivity(ecgIntent)
        } else if (intent.getBooleanExtra(Utils.KEY_OPEN_CASE_ACTIVITY, false)) {
            val caseIntent = Intent(this, CaseActivity::class.java)
            val caseInfo = intent.getStringExtra(Utils.KEY_CASE)
            caseIntent.putExtra(Utils.KEY_CASE, caseInfo)
            startActivity(caseIntent)
        }
        // Clears the flags on the intent so that running this method again on the same intent does
        // not open CaseActivity or EcgActivity a second time.
        intent.putExtra(Utils.KEY_OPEN_CASE_ACTIVITY, false) // reset the value.
        intent.putExtra(Utils.KEY_OPEN_ECG_ACTIVITY, false)
    }

    /**
     * Initialize Tablyout
     */
    private fun initializeItems() {
        // getCount is fixed at 2, so the adapter always holds a CaseFragment at position 0 and an
        // EcgFragment at position 1.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
        // Set up the ViewPager with the sections adapter.
        findViewById<ViewPager>(R.id.container).adapter = mSectionsPagerAdapter
        // Together with the next line, this links tabs and pager both ways: swiping selects the
        // tab, and tapping a tab moves the pager.
        findViewById<ViewPager>(R.id.container).addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(R.id.tabs)))
        findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(findViewById<ViewPager>(R.id.container)))
        findViewById<ViewPager>(R.id.container).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageSelected(position: Int) {
                Log.i("<<CardioNet>>", "onPageSelected")
                // The add-case button makes sense only on the cases page, so it is hidden on the
                // ECG page.
                if (position == 0) {
                    findViewById<FloatingActionButton>(R.id.addCaseFab).show()
                } else {
                    findViewById<FloatingActionButton>(R.id.addCaseFab).hide()
                }
                // Looks up the fragment at the selected tab's index in the fragment manager's
                // list. When that fragment is an EcgFragment, callEcgOnInit is run on it each time
                // its page is selected.
                val callOnResume = supportFragmentManager.fragments[findViewById<TabLayout>(R.id.tabs).selectedTabPosition]
                if (callOnResume != null && callOnResume is EcgFragment) {
                    callOnResume.callEcgOnInit()
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // Used when users are removed from cases:
        showRemoveParticipantsDialog()
        // Shared by the create-case flow; see isApiCallInProgress.
        progressDialog = Utils.getProgressLoader(this, getString(R.string.loading), getString(R.string.pleaseWait))

        // Requires a logged-in user profile; the socket is made here, connected in every onResume and
        // closed in every onPause.
        socketConnection = SocketConnection.createSocketConnection(this, userBean!!.token)
    }

    /**
     * method to display alert dialogue
     * when user is removed from atleast 1 case
     */
    private fun showRemoveParticipantsDialog() {
        // Shown only when the launch intent carries the removed-user flag. The message text comes
        // from a second extra.
        if (intent.getBooleanExtra(Utils.KEY_USER_REMOVED_CASE, false)) {
            val alertDialog: AlertDialog? = AlertDialog.Builder(this).setTitle(getString(R.string.text_alert)).setMessage(intent.getStringExtra(Utils.KEY_USER_REMOVED_CASE_MESSAGE))
                    .setNegativeButton(getString(R.string.action_ok)) { dialog, _ ->
                        dialog.dismiss()
                    }.show()
            // The dialog cannot be cancelled, so only the OK button closes it.
            alertDialog!!.setCancelable(false)
        }
    }

    private fun updateLiveTracking() {
        // For example, if stored entries hold case ids 10 and 12, the request posts caseids
        // [10,12]. If the reply marks 12 with livetracking false, 12 is removed from storage and
        // 10 is kept.
        val trackingLocationsInCases: TrackingLocations = AppPreference.listOfCaseWithLocationSharing
        if (trackingLocationsInCases.liveLocation.size > 0) {
            val caseIds = JsonArray()
            for (live: TrackingLocations.LiveLocation in trackingLocationsInCases.liveLocation) {
                caseIds.add(live.caseid)
            }
            val liveCaseQuery = RequestParams()
            liveCaseQuery.put("caseids", caseIds)
            NetworkClient.postMethod(this, this, liveCaseQuery, "cases/live/tracking", NetworkClient.POST_LIVE_TRACKING_UPDATE_API_ID, userBean, TrackingLocations::class.java)
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered on every resume and unregistered on every pause. Without this pairing,
        // unregisterReceiver in onPause would throw for a receiver that is not registered.
        registerBroadCastReceivers()
        socketConnection?.connect()
        NotificationUtils.checkForNotificationTokenUpdates(this@TabsActivity)
        // Checks the stored case list again on every resume, so tracking follows changes made
        // while the activity was paused.
        startTrackingLocation()
        checkForAppUpdate()
    }

    /**
     * Register two BroadcastReceivers
     */
    private fun registerBroadCastReceivers() {
        val intentFilterNewActivity = IntentFilter()
        intentFilterNewActivity.addAction(Utils.KEY_NEW_ACTIVITY_RECEIVED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the exported flag is passed explicitly; older releases use the
            // two-argument overload.
            registerReceiver(onNewActivityReceived, intentFilterNewActivity, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(onNewActivityReceived, intentFilterNewActivity)
        }
        val intentFilterTrackingLocation = IntentFilter()
        intentFilterTrackingLocation.addAction(Utils.KEY_LOCATION_TRACKING)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(onLocationTrackingUpdated, intentFilterTrackingLocation, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(onLocationTrackingUpdated, intentFilterTrackingLocation)
        }
    }

    override fun getLocationConfiguration(): LocationConfiguration {
        // Default location configuration, using string resources for the permission rationale and
        // the turn-on-GPS prompt.
        return Configurations.defaultConfiguration(getString(R.string.ask_permissions), getString(R.string.request_turn_gps))
    }

    /**
     * Left empty. The fixes that get shared arrive through the lambda passed to locationManager in
     * startTrackingLocation.
     */
    override fun onLocationChanged(location: android.location.Location) {
    }

    override fun onLocationFailed(type: Int) {

    }

    /**
     * Inner Fragment Pager Adapter
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // Position 0 returns a new CaseFragment, and any other position returns a new
            // EcgFragment.
            return if (position == 0) CaseFragment.newInstance() else EcgFragment.newInstance()
        }

        override fun getCount(): Int {
            return 2
        }
    }

    /**
     * Unregister both receivers in onPause();
     * they are registered in onResume().
     */
    override fun onPause() {
        super.onPause()
        // Both receivers are unregistered here because onResume registers them again.
        unregisterReceiver(onNewActivityReceived)
        unregisterReceiver(onLocationTrackingUpdated)
        // onResume calls connect on the same instance again.
        socketConnection?.let { it.destroy() }
    }

    /**
     * Rebroadcasts a received new activity as a new case event
     */
    private val onNewActivityReceived: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Relays each new-activity broadcast as a KEY_NEW_CASE broadcast for any listeners of
            // that action.
            val caseBroadcastIntent = Intent(Utils.KEY_NEW_CASE)
            sendBroadcast(caseBroadcastIntent)
        }
    }

    /**
     * Starts or stops location tracking when the tracked cases change
     */
    private val onLocationTrackingUpdated: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Checks the stored case list again and starts or stops the tracker to match it.
            startTrackingLocation()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CREATE_NEW_CASE && resultCode == Activity.RESULT_OK && data != null) {
            // -1 stands for no id. An OK result without an id therefore does nothing, and no
            // broadcast is sent.
            val id = data.getIntExtra(Utils.KEY_CASE_ID, -1)
            if (id != -1) {
                progressDialog!!.show()
                isApiCallInProgress = true // mark the API call as in progress
                // The reply is handled in the GET_CASE_DETAIL_ID branch of successResponse, which
                // opens CaseActivity on its details page.
                NetworkClient.getMethod(this, this, "cases/" + id, NetworkClient.GET_CASE_DETAIL_ID, userBean, Case::class.java)
                sendBroadcast(Intent(Utils.KEY_NEW_CASE))
            }
        } else if (requestCode == REQUEST_OPEN_CASE && resultCode == Activity.RESULT_OK) {
            findViewById<ViewPager>(R.id.container).setCurrentItem(0, true) // Open case Fragment on Case activity finish
        } else if (requestCode == REQUEST_CREATE_NEW_CASE) {
            sendBroadcast(Intent(Utils.KEY_NEW_CASE))
        }

        // check for update result.
        when (requestCode) {
            // Any result other than RESULT_OK from the immediate-update flow closes this activity.
            IMMEDIATE_APP_UPDATE_REQUEST_CODE -> {
                // update was not accepted - close the app
                if (resultCode != Activity.RESULT_OK) {
                    finish()
                }
            }
            FLEXIBLE_APP_UPDATE_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled flexible update clears the app-wide flag, so the observer in
                    // initListener will not show that popup again.
                    Cardionet.canShowFlexibleUpdatePopup = false
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A null return means locationManager did not handle this request, so the result goes to
        // the base class. That includes the notification permission request.
        if (locationManager.onRequestPermissionsResult(requestCode, permissions, grantResults) == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun <T : Any?> successResponse(responseObject: T, apiId: Int, statusCode: Int) {
        // do nothing else if Api id is Live tracking, else process all other responses
        if (apiId == NetworkClient.POST_LIVE_TRACKING_UPDATE_API_ID) {
            // Parse location response and remove it if any location  is not tracked anymore
            val trackingLocations = responseObject as TrackingLocations?
            for (loc: TrackingLocations.LiveLocation in trackingLocations!!.liveLocation) {
                val caseLocation: Location? = loc.location
                if (!caseLocation!!.livetracking) {
                    AppPreference.removeTracking(loc.caseid!!)
                }
            }
            return
        }
        isApiCallInProgress = false
        progressDialog!!.dismiss()
        // Check for SuccessResponse of "CreateCaseActivity"
        if (apiId == NetworkClient.GET_CASE_DETAIL_ID) {
            // CaseActivity is opened only when both caseid and origincenterid are present;
            // otherwise an error toast is shown.
            val caseObj = responseObject as Case?
            if (caseObj!!.caseid != null && caseObj.origincenterid != null) {
                val caseIntent = Intent(this, CaseActivity::class.java)
                caseIntent.putExtra(Utils.KEY_OPEN_CASE_DETAILS_PAGE, true)
                caseIntent.putExtra(Utils.KEY_CASE, Gson().toJson(caseObj))
                startActivity(caseIntent)
            } else {
                val message = getString(R.string.error_something_went_wrong)
                Utils.showErrorToast(this, message)
            }
        } else if (apiId == NetworkClient.LOGOUT_API_ID) {
            // A successful logout and a failed logout both end on the login screen.
            startLoginActivity()
        } else {
            // Parsing result of get all centers API
            val allCenter: Centers? = responseObject as Centers?
            if (allCenter!!.centers.isNotEmpty()) {
                val intent = Intent(this, CreateCaseActivity::class.java)
                intent.putExtra(Utils.KEY_CENTERS, Gson().toJson(allCenter))
                startActivityForResult(intent, REQUEST_CREATE_NEW_CASE)
            } else {
                val message = getString(R.string.error_no_center_found_fo_case_creation)
                Utils.showErrorToast(this, message)
            }
        }
    }

    override fun failureResponse(jsonResponse: String, apiId: Int, statusCode: Int) {
        // do nothing for live tracking failures
        if (apiId == NetworkClient.POST_LIVE_TRACKING_UPDATE_API_ID) return
        isApiCallInProgress = false
        progressDialog!!.dismiss()
        // Check for failure response code in case Api fails
        if (apiId == NetworkClient.LOGOUT_API_ID) {
            startLoginActivity()
        } else {
            // The raw failure text from NetworkClient is shown as the toast message.
            Utils.showErrorToast(this, jsonResponse)
        }
    }

    // start login activity and close this one
    private fun startLoginActivity() {
        startActivity(Intent(this, LoginActivity::class.java))
        // Finishing removes this screen, so Back from login does not return here.
        finish()
    }

    fun startTrackingLocation() {
        val locationsInCases: TrackingLocations = AppPreference.listOfCaseWithLocationSharing
        // Tracking needs a non-empty list whose first entry has a case id. Otherwise the tracker
        // is stopped, but only if it was started; for example, an empty list with tracking enabled
        // stops it.
        if (locationsInCases.liveLocation.size == 0 || locationsInCases.liveLocation[0].caseid == null) {
            if (isLocationTrackingEnabled) {
                stopTrackingLocation()
            }
        } else {
            isLocationTrackingEnabled = true
            // The tracker is started whenever the list qualifies, and each location fix is passed
            // to sendLiveLocationToServer.
            locationManager.startLocationTracker(this, LocationTrackerConfig()) { location -> sendLiveLocationToServer(location.latitude, location.longitude) }
        }
    }

    private fun sendLiveLocationToServer(latitude: Double, longitude: Double) {
        // The list is read again on every fix, so cases removed from storage stop getting updates
        // right away.
        val trackingLocationInCases: TrackingLocations = AppPreference.listOfCaseWithLocationSharing
        if (trackingLocationInCases.liveLocation.size > 0 && trackingLocationInCases.liveLocation[0].caseid != null) {
            for (liveCaseObj: TrackingLocations.LiveLocation in trackingLocationInCases.liveLocation) {
                val locationObj: Location = liveCaseObj.location!!
                // Only entries with livetracking true are sent. The fix's coordinates are written
                // into the stored Location object before it is serialised as JSON.
                if (locationObj.livetracking!!) {
                    locationObj.lat = latitude
                    locationObj.lng = longitude
                    val params = RequestParams()
                    params.put("location", Gson().toJson(locationObj))
                    // A separate PUT goes to each case's location endpoint. Its callback ignores
                    // both outcomes, so these requests never touch the progress dialog or
                    // isApiCallInProgress.
                    NetworkClient.putMethod(this, object : CallBack {
                        override fun <T : Any?> successResponse(responseObject: T, apiId: Int, statusCode: Int) {}
                        override fun failureResponse(jsonResponse: String, apiId: Int, statusCode: Int) {}
                    }, params, "cases/" + liveCaseObj.caseid!! + "/location", NetworkClient.PUT_LOCATION_API_ID, this.userBean, Response::class.java)
                }
            }
        }
    }

    private fun stopTrackingLocation() {
        isLocationTrackingEnabled = false
        locationManager.stopLocationTracker()
    }

    /**
     * method to check for app update
     */
    private fun checkForAppUpdate() {
        // Initialize the inAppUpdateManager, and the listener for app update once with it
        if (inAppUpdateManager == null) {
            // The listener and observer are set up right after the manager is created, inside this
            // null check, so they are never added twice.
            inAppUpdateManager = InAppUpdateManager(this)
            initListener()
        }
        // check if any update is available
        inAppUpdateManager?.checkAppUpdateAvailability({
            // Runs only when an update is available; asks the view model for release versions. The
            // other two callbacks are empty.
            appUpdateViewModel.getReleaseVersions()
        }, {
        }, {
        })
    }

    /**
     * Listens to install state changes and observes the update type.
     */
    private fun initListener() {
        // listen to the changes in the state of the flexible update
        val installListener = object : InstallStateUpdatedListener {
            override fun onStateUpdate(state: InstallState) {
                when (state.installStatus()) {
                    // Once the download finishes, installation starts at once.
                    InstallStatus.DOWNLOADED -> inAppUpdateManager?.installUpdate()
                    InstallStatus.DOWNLOADING -> {
                        // The flag is app-wide, so the progress is reattached and the toast shown
                        // only once while it stays true.
                        if (appUpdateViewModel.updateType.value == AppUpdateType.FLEXIBLE && !Cardionet.isAppUpdateProgressShowing) {
                            // reattach the progress to the activity
                            inAppUpdateManager?.checkForUpdateInProgressState()
                            Cardionet.isAppUpdateProgressShowing = true
                            Toast.makeText(this@TabsActivity, this@TabsActivity.getString(R.string.text_downloading_update), Toast.LENGTH_SHORT).show()
                        }
                    }
                    InstallStatus.INSTALLED -> {
                        // The listener removes itself after installation, so no further state
                        // changes reach it.
                        if (inAppUpdateManager != null) inAppUpdateManager?.unregisterListener(this)
                    }
                    else -> {}
                }
            }
        }
        inAppUpdateManager?.registerListener(installListener)

        // Set up the observer on the `updateType` LiveData.
        appUpdateViewModel.updateType.observe(this) { updateType ->
            when (updateType) {
                AppUpdateType.FLEXIBLE -> {
                    // The flag is cleared before the popup is shown, so the flexible prompt
                    // appears at most once while it stays false.
                    if (Cardionet.canShowFlexibleUpdatePopup) {
                        Cardionet.canShowFlexibleUpdatePopup = false
                        inAppUpdateManager?.showFlexibleUpdatePopup()
                    }
                }
                AppUpdateType.IMMEDIATE -> {
                    // Unlike the flexible case, the immediate popup is shown on every IMMEDIATE
                    // emission.
                    inAppUpdateManager?.showImmediateUpdatePopup()
                }
                else -> {}
            }
        }
    }

    private fun notifyRequiredFSIPermission() {
        // A custom caution dialog with no title, 90% of the screen width, that an outside touch
        // does not dismiss.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.caution_dialog)
        dialog.setWidth(0.9f)
        dialog.show()

        dialog.findViewById<TextView>(R.id.descriptionTextView).text = getString(R.string.text_FSI_permission_description)
        val dialogueHeader = dialog.findViewById<TextView>(R.id.dialogueHeader)
        dialogueHeader.text = getString(R.string.text_fsi_permission_required)
        dialogueHeader.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_red_caution), null, null, null)
        val positiveButton = dialog.findViewById<Button>(R.id.button_positive)
        positiveButton.text = getText(R.string.text_go_to_settings)
        positiveButton.setOnClickListener {
            // Both buttons clear the stored state, so the prompt does not return until the
            // preference is set to DENIED again.
            AppPreference.removePreference("is_FSI_allowed")
            dialog.dismiss()
            launchFSIPermission()
        }
        val button_negative = dialog.findViewById<Button>(R.id.button_negative)
        button_negative.text = getText(R.string.text_skip)
        button_negative.setOnClickListener {
            AppPreference.removePreference("is_FSI_allowed")
            dialog.dismiss()
        }
    }

    private fun launchFSIPermission() {
        // Opens the system screen for full-screen intent access, limited to this app by the
        // package URI.
        val intent = Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT")
        intent.data = Uri.parse("package:$packageName")
        startActivity(intent)
    }

    // Call the exitSearch() method to exit the search view when the back or exit button is pressed.
    override fun onBackPressed() {
        // Get the current fragment based on the selected tab
        val currentFragment = supportFragmentManager.fragments[findViewById<TabLayout>(R.id.tabs).selectedTabPosition]

        // Check if the current fragment is not null
        currentFragment?.let { fragment ->
            if (fragment is EcgFragment && fragment.isSearchViewActive()) {
                // Call the exitSearch method on the EcgFragment instance
                fragment.exitSearch()
                return  // If the search view is active, exit the search and do not navigate back
            }
            if (fragment is CaseFragment && fragment.isSearchViewActive()) {
                // Call the exitSearch method on the CaseFragment instance
                fragment.exitSearch()
                return  // If the search view is active, exit the search and do not navigate back
            }
        }

        // Navigate back if not in search view
        super.onBackPressed()
    }

    private fun getAnalyticsBundle(): Bundle {
        return Bundle().apply {
            // Stores null when the launch intent carried no center id.
            putString("center_id", centerId)
        }
    }
}
