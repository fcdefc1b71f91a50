/*
 * Holds one ECG record as nullable fields, plus a priority countdown. setSentToAtlasTime must run
 * first to fill sentToAtlasAtInMillisecs; until then getEcgPriorityTimeLeft returns 0.
 */
package com.norvatra.cardionet.bean

import com.norvatra.cardionet.utils.Utils
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class Ecg {
    var ecgid: String? = null
    var patientid: String? = null
    var userid: Int? = null
    var centerid: String? = null
    var caseid: String? = null
    var centername: String? = null
    var patientName: String? = null
    var imageurl: String? = null
    var imageThumbnailUrl: String? = null
    var acquiredon: String? = null
    var age: String? = null
    var gender: String? = null
    var diagnosis: String? = null
    var measurements: Measurements? = null
    var isPrioritised: Int? = null
    var isLastEcg: Boolean? = null
    var skip: Int? = null
    var casestatus: String? = null
    var iscritical: Int? = null
    var sentToAtlasAt: String? = null
    val status: String? = null
    var isHighRisk: Boolean = false
    val tags: ArrayList<String>? = null
    var sentToAtlasAtInMillisecs: Long? = null
    var prioritisationPreference: PrioritizationPreference? = null
    var haserror: Int? = null

    enum class Tags {
        CRITICAL,
        STEMI_CRITICAL
    }

    /**
     * Caches sentToAtlasAt as converted by Utils.getTimeInMillisecs; getEcgPriorityTimeLeft
     * subtracts this value from the current time.
     */
    fun setSentToAtlasTime() {
        sentToAtlasAtInMillisecs = Utils.getTimeInMillisecs(sentToAtlasAt)
    }

    /**
     * Returns the remaining milliseconds of the priority window, whose length is the preference
     * value in seconds. A 300 s window sent 100 000 ms ago leaves 300 000 − 100 000 = 200 000, and
     * the result turns negative once the window has passed.
     */
    fun getEcgPriorityTimeLeft(): Long {
        val currentTimeInMillisecond = System.currentTimeMillis()
        sentToAtlasAtInMillisecs?.let { sentToAtlas ->
            prioritisationPreference?.value?.let { priority ->
                val priorityInMillisecond =  TimeUnit.SECONDS.toMillis(priority.toLong())
                // A zero or negative window, or any missing time or preference, falls through to
                // 0.
                if (priorityInMillisecond > 0) {
                    return priorityInMillisecond - (currentTimeInMillisecond - sentToAtlas)
                }
            }
        }
        return 0
    }
}
