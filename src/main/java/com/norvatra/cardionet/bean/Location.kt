/*
 * A shared location: coordinates, the sharing user, map type and whether live tracking is on (off
 * by default).
 */
package com.norvatra.cardionet.bean

class Location {
    var lat: Double? = null
    var lng: Double? = null
    var userid: Int? = null
    var username: String? = null
    var livetracking: Boolean = false
    var mapType: String? = null
}
