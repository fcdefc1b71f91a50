/*
 * Holds one case's details, including patient, center, status, latest activity and vitals. Most
 * scalar fields are nullable and default to null. The collections and nested objects start as
 * empty instances, so callers can read them without null checks.
 */
package com.norvatra.cardionet.bean

class Case {
    var caseid: Int? = null
    var centerid: String? = null
    var centername: String? = null
    var ecgid: String? = null
    var origincenterid: String? = null
    var origincentername: String? = null
    var originuserid: Int? = null
    var patientname: String? = null
    var age: Int? = null
    var description: String? = null
    var diagnosis: String? = null
    var gender: String? = null
    var severity: String? = null
    var status: String? = null
    var started: String? = null
    var ecgstatus: String? = null
    var lastactivitytime: String? = null
    var isLastCase: Boolean? = null
    var lastactivityEventName: String? = null
    var lastactivityusername: String? = null
    var lastActivityAdditionalData: AdditionalChatData? = null
    var unreadmessage: Int? = null
    var participationstatus: String? = null
    /**
     * centerLocation and vitals start as fresh empty objects, while lastactivity stays null until
     * it is set.
     */
    var centerLocation = CenterLocation()
    /**
     * The referredcenters, participants, locations and attachments lists begin empty; tags, in
     * contrast, may be null.
     */
    var referredcenters = arrayListOf<ReferredCenter>()
    var lastactivity: LastActivity? = null
    var vitals = Vitals()
    var videocallenabled: String? = null
    var mobile: String? = null

    var participants = arrayListOf<Participant>()
    var locations = arrayListOf<Location>()
    var attachments = arrayListOf<Attachment>()
    var tags: ArrayList<String>? = null

    /**
     * Recomputed on each read from the current locations list, so it follows reassignment of
     * locations.
     */
    val locationCount get() = locations.size
}
