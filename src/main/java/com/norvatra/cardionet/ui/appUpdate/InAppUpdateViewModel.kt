/*
 * Decides which in-app update kind to post by reading release records from Firestore.
 * getReleaseVersions queries android_releases and reads only the first matching document.
 * parseAppUpdateData turns that document's releases list into AppReleaseData entries sorted by
 * version. checkIfAppInReleaseList then finds the fixed current version, and getUpdateType
 * inspects the releases after it. The outcome goes out through updateType, and missing or
 * unreadable data mostly yields FLEXIBLE.
 */
package com.norvatra.cardionet.ui.appUpdate

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.norvatra.cardionet.bean.AppReleaseData

class InAppUpdateViewModel : ViewModel() {
    /**
     * Observers receive IMMEDIATE or FLEXIBLE. Assignments use value, so they must happen on the
     * main thread, which is where Firestore listeners run by default.
     */
    var updateType = MutableLiveData<AppUpdateType>()
    private var releaseDataList: MutableList<AppReleaseData> = mutableListOf()

    fun getReleaseVersions() {
        try {
            val docRef = Firebase.firestore.collection("android_releases").whereEqualTo("appId", "com.norvatra.cardionet")

            // The query runs asynchronously, so updateType changes only after this method has
            // returned.
            docRef.get().addOnSuccessListener { document ->
                if(!document.isEmpty) {
                    val data = document.documents[0].data
                    if(data != null) {
                        val appReleaseData = data as? HashMap<String, Any?>

                        if(appReleaseData != null) {
                            parseAppUpdateData(appReleaseData)
                        } else {
                            updateType.value = AppUpdateType.FLEXIBLE
                        }
                    }
                } else {
                    // Show flexible
                    updateType.value = AppUpdateType.FLEXIBLE
                }
            }.addOnFailureListener {
                updateType.value = AppUpdateType.FLEXIBLE
            }
        } catch (e: Exception) {
            updateType.value = AppUpdateType.FLEXIBLE
        }
    }

    fun parseAppUpdateData(appReleaseData: HashMap<String, Any?>) {
        // The list is reset so that a repeated parse does not append to an earlier list.
        releaseDataList = mutableListOf()
        val releases = appReleaseData["releases"] as? ArrayList<*>
        // When the releases field is missing or not a list, FLEXIBLE is posted.
        if (releases == null) updateType.value = AppUpdateType.FLEXIBLE
        releases?.let {
            for(i in 0 until releases.size) {
                // Entries that are not maps, or that lack versionNumber, are skipped. An
                // unparseable versionNumber still adds an entry, with a null version.
                val releaseData = releases[i] as? HashMap<String, Any?>
                releaseData?.let {
                    val versionNumberData = releaseData["versionNumber"]
                    versionNumberData?.let {
                        releaseDataList.add(
                            AppReleaseData(
                                getVersionData(versionNumberData),
                                releaseData["releasedOn"] as? String,
                                releaseData["updateType"] as? String
                            )
                        )
                    }
                }
            }

            if(releaseDataList.isNotEmpty()) {
                if(releaseDataList.size > 1) {
                    // Sorts in ascending order with nulls first, so higher indices hold newer
                    // releases; for example, [210100, null, 210000] becomes [null, 210000,
                    // 210100].
                    releaseDataList.sortBy { it.versionNumber }
                }
                checkIfAppInReleaseList()
            } else {
                updateType.value = AppUpdateType.FLEXIBLE
            }
        }
    }

    /**
     * Accepts a numeric String or a Long: "210000" gives 210000, while "" or "2.1" gives null, and
     * so does any other type, such as Double.
     */
    private fun getVersionData(versionNumberData: Any?): Long? {
        return try {
            when(versionNumberData) {
                is String -> {
                    if(versionNumberData.toString().isNotEmpty()) {
                        versionNumberData.toString().toLong()
                    } else {
                        null
                    }
                }
                is Long -> {
                    versionNumberData
                }
                else -> {
                    null
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun checkIfAppInReleaseList() {
        // If no release carries this version number, IMMEDIATE is posted.
        val currentVersionPos = releaseDataList.indexOfFirst { it.versionNumber == 210000L }
        if(currentVersionPos != -1) {
            getUpdateType(currentVersionPos)
        } else {
            updateType.value = AppUpdateType.IMMEDIATE
        }
    }

    private fun getUpdateType(position: Int) {
        // True when any release after the current one asks for Immediate, ignoring case. For
        // example, with sorted [210000 Flexible, 210100 immediate] and position 0, index 1 is
        // checked and IMMEDIATE is posted. If the current release is the last entry, the range is
        // empty and FLEXIBLE is posted.
        val result = (position + 1 until releaseDataList.size).any { releaseDataList[it].updateType?.lowercase() == AppUpdateType.IMMEDIATE.value.lowercase() }

        if(result) {
            updateType.value = AppUpdateType.IMMEDIATE
        } else {
            updateType.value = AppUpdateType.FLEXIBLE
        }
    }
}
