/*
 * Holds a list of Activity records, starting empty rather than null.
 */
package com.norvatra.cardionet.bean

class Activities {
    var activities: ArrayList<Activity> = arrayListOf()
}
