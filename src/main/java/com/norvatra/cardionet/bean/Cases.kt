package com.norvatra.cardionet.bean

/**
 * Wraps a list of Case objects, starting as an empty list.
 */
class Cases {
    var cases: ArrayList<Case> = arrayListOf()
}
