/*
 * Holds a mutable list of LiveLocation entries, each pairing a Location with a caseid.
 */
package com.norvatra.cardionet.bean

import java.util.ArrayList

class TrackingLocations {

    var liveLocation = ArrayList<LiveLocation>()

    /**
     * Because this class is inner, each LiveLocation can only be created through an existing
     * TrackingLocations instance.
     */
    inner class LiveLocation {
        var location: Location? = null
        var caseid: Int? = null
    }
}
