/*
 * Wraps a list of Location entries that starts empty rather than null.
 */
package com.norvatra.cardionet.bean

import java.util.ArrayList

class Locations {
    var locations: ArrayList<Location> = ArrayList()
}
