/*
 * Wraps one private SharedPreferences file named "userData" for strings, booleans, the JSON user
 * profile and a JSON list of location-tracked cases. initPreferences must run first: until then
 * sharedPreference is null, so getters return null or an empty object and writers do nothing. The
 * service methods open the same file from a passed Context, so they work without that
 * initialization. Values are written with apply, which updates memory at once and disk in the
 * background.
 */
package com.norvatra.cardionet.utils

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.norvatra.cardionet.bean.Location
import com.norvatra.cardionet.bean.TrackingLocations
import com.norvatra.cardionet.bean.UserBean

object AppPreference {
    /**
     * Held for the process lifetime, which is why only a non-Activity context is accepted.
     */
    private var sharedPreference: SharedPreferences? = null
    /**
     * Used as the default in getString so that a missing key reads as null.
     */
    private val VALUE_NOT_SET: String? = null

    const val PREFERENCE_KEY = "userData"
    const val PREFERENCE_USER_KEY = "user"
    private const val MSG_ILLEGAL_ARGS = "The argument should be the application context!"
    const val LOCATION_TRACKING = "LOCATION_TRACKING_ENABLED"


    const val FCM_ID = "FCM_ID"
    const val BAIDU_CHANNEL_ID = "BAIDU_CHANNEL_ID"
    const val FCM_ID_SYNCED = "FCM_ID_SYNCED"
    const val BAIDU_ID_SYNCED = "BAIDU_ID_SYNCED"
    
    // Language and system preference keys
    const val PREFERENCE_SYSTEM_LANGUAGE = "system_language"
    const val PREFERENCE_SELECTED_LANGUAGE = "selectedLanguage"
    const val PREFERENCE_LANGUAGE_SUGGESTION_SHOWN = "language_suggestion_shown"
    const val PREFERENCE_IS_FULL_SCREEN_INTENT_ALLOWED = "is_FSI_allowed"
    
    // Available languages
    val availableLanguages = listOf("en", "zh", "es", "in")


    /** Method to initialize the preference variable
     * Note for the application : here we are passing context as
     * ApplicationContext and so no memory leak will occur,
     * whoever is using this class they need to follow same
     */
    @Throws(IllegalArgumentException::class)
    fun initPreferences(applicationContext: Context) {
        // Only an Activity is rejected; any other Context, including a Service, passes this check.
        if (applicationContext is Activity) {
            throw IllegalArgumentException(MSG_ILLEGAL_ARGS)
        }

        // Only the first call opens the file; later calls keep the first instance whatever context
        // they pass.
        if (AppPreference.sharedPreference == null) {
            AppPreference.sharedPreference =
                applicationContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
        }
    }

    /** Get the value stored on the preference key
     * @param preference - represent preference key
     ***/
    @Synchronized
    fun getPreference(preference: String): String? {
        return sharedPreference?.getString(preference, VALUE_NOT_SET)
    }

    /**
     * Store key,value pair in the shared preference
     * @param preference - represent preference key
     * @param value - value to be stored on the preference key
     ***/
    @Synchronized
    fun setPreference(preference: String, value: String) {
        sharedPreference?.edit()?.putString(preference, value)?.apply()
    }

    @Synchronized
    fun getBooleanPreference(preference: String): Boolean? {
        // A missing key reads as false; null means only that initPreferences has not run.
        return sharedPreference?.getBoolean(preference, false)
    }

    /**
     * Store boolean key,value pair in the shared preference
     * @param preference - represent preference key
     * @param value - value to be stored on the preference key
     ***/
    @Synchronized
    fun setBooleanPreference(preference: String, value: Boolean) {
        sharedPreference?.edit()?.putBoolean(preference, value)?.apply()
    }

    @Synchronized
    fun removePreference(preference: String) {
        sharedPreference?.edit()?.remove(preference)?.apply()
    }
    @Synchronized
    fun clearPreference() {
        // Removes every key in the file: profile, selected language, tracking list and push ids
        // alike.
        sharedPreference?.edit()?.clear()?.apply()
    }

    @Synchronized
    fun saveUserProfile(userBean: UserBean) {
        // The bean is stored as Gson JSON under "user"; getUserProfile parses it back the same
        // way.
        val userProfile = Gson().toJson(userBean)
        sharedPreference?.edit()?.putString(PREFERENCE_USER_KEY, userProfile)?.apply()
    }

    @Synchronized
    fun getUserProfile(): UserBean? {
        // Returns null both before initialization and when no profile has been saved.
        val userBeanPref = sharedPreference?.getString(PREFERENCE_USER_KEY, null) ?: return null
        return Gson().fromJson(userBeanPref, UserBean::class.java)
    }

    /** Method to accept preference name from service which is running on lock screen
     * Service use this method to get preference
     */
    @Synchronized
    fun getPreferenceFromService(context: Context, preference: String): String? {
        // Opens the file directly from the given context, so it reads the same data as the
        // singleton without needing initPreferences.
        val sharedPreference= context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)

        return sharedPreference.getString(preference, VALUE_NOT_SET)
    }

    @Synchronized
    fun getUserProfileFromService(context: Context): UserBean? {
        val sharedPreference= context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
        val userBeanPref = sharedPreference.getString(PREFERENCE_USER_KEY, null)
        return if (userBeanPref != null)
            Gson().fromJson(userBeanPref, UserBean::class.java)
        else
            null
    }



    /**
     * Reads the stored tracking JSON, updates it and writes the whole list back. A case that is
     * already present is only flagged as live and keeps its stored location; the passed location
     * is used only for a new case.
     */
    fun saveCaseIdForTracking(location: com.norvatra.cardionet.bean.Location,caseid: Int) {
        sharedPreference?.run {
            var trackingLocation: TrackingLocations? = null
            val savedLocation = getString(LOCATION_TRACKING, null)
            // A missing or empty value starts a fresh empty list.
            if(savedLocation.isNullOrEmpty()) trackingLocation = TrackingLocations() else
                trackingLocation = Gson().fromJson(savedLocation,TrackingLocations::class.java)

            var isNewCase: Boolean = true
            // Every entry with this caseid is flagged, so duplicates are all marked.
            for(liveLocation in trackingLocation!!.liveLocation) {
                if(liveLocation.caseid == caseid) {
                    isNewCase = false
                    liveLocation.location?.livetracking=true
                }
            }
            if(isNewCase) {
                //new case
                val trackingInfo: TrackingLocations.LiveLocation = TrackingLocations().LiveLocation()
                trackingInfo.location = location
                trackingInfo.caseid = caseid
                trackingLocation.liveLocation.add(trackingInfo)
            }
            // The whole list is written back, so the stored value is created on the first call.
            edit()?.putString(LOCATION_TRACKING, Gson().toJson(trackingLocation))?.apply()
        }
    }

    /**
     * Deletes at most one entry for caseid per call and always rewrites the stored list, even when
     * nothing matched.
     */
    fun removeTracking(caseid: Int) {
        sharedPreference?.run {
            var trackingLocation: TrackingLocations? = null
            val savedLocation = getString(LOCATION_TRACKING, null)
            if(savedLocation.isNullOrEmpty()) trackingLocation = TrackingLocations() else
                trackingLocation = Gson().fromJson(savedLocation,TrackingLocations::class.java)

            var caseIndex = -1
            for(liveLocation in trackingLocation!!.liveLocation) {
                if(liveLocation.caseid == caseid) {
                    caseIndex = trackingLocation!!.liveLocation.indexOf(liveLocation)
                }
            }
            if(caseIndex > -1) {
                trackingLocation.liveLocation.removeAt(caseIndex)
            }
            edit()?.putString(LOCATION_TRACKING, Gson().toJson(trackingLocation))?.apply()
        }
    }

    /**
     * Parses the stored JSON again on each read, so the returned object is a new copy and changes
     * to it are not saved.
     */
    val listOfCaseWithLocationSharing : TrackingLocations get() {
        sharedPreference?.run {
            var trackingLocation: TrackingLocations? = null
            val savedLocation = getString(LOCATION_TRACKING, null)
            // Only a missing key gives a fresh empty list here; any stored string goes to Gson.
            if(savedLocation == null) trackingLocation = TrackingLocations() else
                trackingLocation = Gson().fromJson(savedLocation,TrackingLocations::class.java)

            return trackingLocation!!
        }
        // Reached only before initPreferences has run.
        return TrackingLocations()
    }
}
