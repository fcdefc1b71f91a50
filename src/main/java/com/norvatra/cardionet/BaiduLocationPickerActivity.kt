/*
 * Lets the user pick a point on a Baidu map and returns its latitude and longitude to the caller.
 * A LocationClient reports fixes every second into MyLocationListenner: each fix moves the
 * my-location overlay, and only the first one recenters the map, fills the description text and
 * becomes the selection. Typing in the SearchView requests suggestions, whose results fill a
 * RecyclerView through setOrUpdateAdapter. Tapping a result calls onSearchedClicked, which
 * replaces the selection and marker and writes the result into the SearchView, with
 * isSearchAllowed skipping the echoed text change. The send button returns the selection with
 * RESULT_OK, and onDestroy releases the client and the search.
 */
package com.norvatra.cardionet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baidu.location.BDLocation
import com.baidu.location.BDLocationListener
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener
import com.baidu.mapapi.search.sug.SuggestionResult
import com.baidu.mapapi.search.sug.SuggestionSearch
import com.baidu.mapapi.search.sug.SuggestionSearchOption
import com.norvatra.cardionet.adapter.SearchLocationAdapter
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.utils.Utils

class BaiduLocationPickerActivity : AppCompatActivity(), SearchLocationAdapter.SearchedLocationSelectionListener {

    var lastX = 0.0
    var mCurrentDirection = 0
    var mCurrentLat = 0.0
    var mCurrentLon = 0.0
    var mCurrentAccracy: Float = 0.toFloat()
    var locData: MyLocationData? = null
    var mLocClient: LocationClient? = null
    var locationListener = MyLocationListenner()
    /**
     * Selected coordinates returned to the caller; written by the first fix and by each search
     * pick, so whichever came last is what gets sent.
     */
    var mSelectedLat: Double = 0.toDouble()
    var mSelectedLon: Double = 0.toDouble()
    /**
     * Cleared after the first fix so later fixes, arriving every 1000 ms, never move the camera or
     * overwrite a point the user picked.
     */
    var isFirstLoc = true
    var searchedAdapter: SearchLocationAdapter? = null
    private var mSuggestionSearch: SuggestionSearch? = null
    /**
     * One-shot flag: set false just before the query text is filled in programmatically, and set
     * back to true by the first text change that follows.
     */
    var isSearchAllowed: Boolean = true

    /**
     * A null or empty result is turned into an empty list, so the shown results are cleared rather
     * than left showing suggestions for an older query.
     */
    val searchSuggestionListener: OnGetSuggestionResultListener = object : OnGetSuggestionResultListener {
        override fun onGetSuggestionResult(res: SuggestionResult?) {
            // Search can sometimes return a null object
            if (res?.allSuggestions == null || res.allSuggestions.isEmpty()) {
                setOrUpdateAdapter(ArrayList<SuggestionResult.SuggestionInfo>())
            } else {
                setOrUpdateAdapter(res.allSuggestions);
            }
        }
    }

    /**
     * initSearch runs first, so the suggestion listener is in place before location updates start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_baidu_location_picker)
        initSearch()
        val mapView = findViewById<MapView>(R.id.mBaiduMapView)
        val mBaiduMap = mapView.map
        mBaiduMap.isMyLocationEnabled = true
        mLocClient = LocationClient(this)
        mLocClient?.registerLocationListener(locationListener)
        val option = LocationClientOption()

        option.isOpenGps = true // 打开gps
        option.setCoorType("gcj02") // 设置坐标类型
        // A span of 1000 ms asks for repeated fixes about once a second instead of a single fix,
        // so the listener keeps firing until stop() in onDestroy.
        option.setScanSpan(1000)

        mLocClient?.setLocOption(option)
        mLocClient?.start()

        // While the description text is blank, tapping does nothing and the activity stays open.
        findViewById<ImageView>(R.id.sendLOcationBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val mLocationDescriptionTv = findViewById<TextView>(R.id.locationDescriptionTv)
                var locationDescription = mLocationDescriptionTv.text.toString()
                if (locationDescription.trim().isNotEmpty()) {
                    val intent = Intent()
                    // Both extras are Doubles under the keys "latitude" and "longitude"; a caller
                    // must read them with these exact keys.
                    intent.putExtra("latitude", mSelectedLat)
                    intent.putExtra("longitude", mSelectedLon)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        })

        findViewById<ImageView>(R.id.mBackButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

    }

    private fun initSearch() {

        mSuggestionSearch = SuggestionSearch.newInstance()
        mSuggestionSearch?.setOnGetSuggestionResultListener(searchSuggestionListener)

        findViewById<SearchView>(R.id.mSearchView).isIconified = false;
        findViewById<SearchView>(R.id.mSearchView).queryHint = getString(R.string.place_picker_search_hint)

        findViewById<SearchView>(R.id.mSearchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Every keystroke sends a new suggestion request while online; responses arrive
            // asynchronously in searchSuggestionListener.
            override fun onQueryTextChange(newText: String?): Boolean {
                if (isSearchAllowed) {
                    if (NetworkClient.isNetworkConnected(this@BaiduLocationPickerActivity)) {
                        // The city passed in the suggestion request is fixed to "Beijing" whatever
                        // the user's position.
                        mSuggestionSearch?.requestSuggestion(SuggestionSearchOption()
                            .city("Beijing")
                            .keyword(newText))
                    } else {
                        Utils.showErrorToast(this@BaiduLocationPickerActivity, getString(R.string.no_network_error))
                    }
                } else {
                    // Skip the text change caused by filling in a selected result
                    isSearchAllowed = true
                }
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit handling to the SearchView; results come only from
                // text changes.
                return false
            }
        })

        findViewById<RecyclerView>(R.id.mSearchResultsRv).layoutManager = LinearLayoutManager(this)
    }

    /**
     * The adapter is built once, with this activity as its selection listener, and later result
     * lists go through updateAdapter. The list is made visible again because onSearchedClicked
     * hides it after a pick.
     */
    private fun setOrUpdateAdapter(allResults: MutableList<SuggestionResult.SuggestionInfo>) {
        if (findViewById<RecyclerView>(R.id.mSearchResultsRv).visibility == View.GONE) {
            findViewById<RecyclerView>(R.id.mSearchResultsRv).visibility = View.VISIBLE
        }

        if (searchedAdapter == null) {
            searchedAdapter = SearchLocationAdapter(this, allResults, this)
            findViewById<RecyclerView>(R.id.mSearchResultsRv).adapter = searchedAdapter
        } else {
            searchedAdapter?.updateAdapter(allResults)
        }

    }

    /**
     * The MapView receives pause, resume and destroy from the matching activity callbacks below.
     */
    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mBaiduMapView).onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mBaiduMapView).onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<MapView>(R.id.mBaiduMapView).onDestroy()
        // The listener is unregistered, the location client started in onCreate is stopped and the
        // suggestion search is released.
        mLocClient?.unRegisterLocationListener(locationListener)
        mLocClient?.stop()
        mSuggestionSearch?.destroy()
    }

    /**
     * An inner class, so each fix writes straight into the activity's location and selection
     * fields.
     */
    inner class MyLocationListenner : BDLocationListener {

        override fun onReceiveLocation(location: BDLocation) {
            //mapView 销毁后不在处理新接收的位置
            if (findViewById<MapView>(R.id.mBaiduMapView) == null) {
                return
            }
            mCurrentLat = location.latitude
            mCurrentLon = location.longitude
            // The fix's radius is used as the accuracy both here and in the overlay data below.
            mCurrentAccracy = location.radius
            locData = MyLocationData.Builder()
                .accuracy(location.radius)
                // 此处设置开发者获取到的方向信息，顺时针0-360
                .direction(mCurrentDirection.toFloat()).latitude(location.latitude)
                .longitude(location.longitude).build()
            // Runs on every fix, so the my-location marker follows the device even after the first
            // fix.
            findViewById<MapView>(R.id.mBaiduMapView).map.setMyLocationData(locData)

            if (isFirstLoc) {
                isFirstLoc = false

                val ll = LatLng(location.latitude, location.longitude)
                val builder = MapStatus.Builder()
                // The camera animates to the fix at zoom level 18, the same zoom used for search
                // picks.
                builder.target(ll).zoom(18.0f)
                findViewById<MapView>(R.id.mBaiduMapView).map.animateMapStatus(
                    MapStatusUpdateFactory.newMapStatus(
                        builder.build()
                    )
                )
                val mLocationDescriptionTv = findViewById<TextView>(R.id.locationDescriptionTv)
                // Shows the raw coordinates, for example "39.915 , 116.404", until a search pick
                // replaces them with the result's key.
                mLocationDescriptionTv.text = location.latitude.toString() + " , " + location.longitude.toString()
                if (findViewById<LinearLayout>(R.id.locationDescriptionLl).visibility == View.GONE) findViewById<LinearLayout>(
                    R.id.locationDescriptionLl
                ).visibility = View.VISIBLE
                mSelectedLat = location.latitude
                mSelectedLon = location.longitude

            }
        }
    }

    /**
     * Each pick replaces the earlier marker with its own, and the picked point replaces the current
     * selection.
     */
    override fun onSearchedClicked(search: SuggestionResult.SuggestionInfo, position: Int) {
        val ll = LatLng(search.pt.latitude, search.pt.longitude)
        val bitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker_enabled)
        mSelectedLat = ll.latitude
        mSelectedLon = ll.longitude
        val option = MarkerOptions().position(ll).icon(bitmap).zIndex(0).period(20)
        findViewById<MapView>(R.id.mBaiduMapView).map.clear()
        findViewById<MapView>(R.id.mBaiduMapView).map.addOverlay(option)
        // The list stays hidden until the next suggestion result calls setOrUpdateAdapter.
        findViewById<RecyclerView>(R.id.mSearchResultsRv).visibility = View.GONE
        val builder = MapStatus.Builder()
        builder.target(ll).zoom(18.0f)
        findViewById<MapView>(R.id.mBaiduMapView).map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))
        findViewById<TextView>(R.id.locationDescriptionTv).text = search.key;
        // Must come before setQuery: setQuery changes the text, and the listener would otherwise
        // send a new suggestion request and reopen the list.
        isSearchAllowed = false
        findViewById<SearchView>(R.id.mSearchView).setQuery(search.key, false)
        findViewById<SearchView>(R.id.mSearchView).clearFocus()
        findViewById<MapView>(R.id.mBaiduMapView).showZoomControls(false)
        // Hiding the keyboard together with clearFocus leaves the map and the send button
        // uncovered.
        Utils.hideKeyboardFrom(this, findViewById(R.id.mSearchView))
        if (findViewById<LinearLayout>(R.id.locationDescriptionLl).visibility == View.GONE) findViewById<LinearLayout>(
            R.id.locationDescriptionLl
        ).visibility = View.VISIBLE
    }
}
