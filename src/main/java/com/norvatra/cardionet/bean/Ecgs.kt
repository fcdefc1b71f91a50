/*
 * Wraps a list of Ecg records that starts empty rather than null.
 */
package com.norvatra.cardionet.bean

import java.util.ArrayList

class Ecgs {
    var ecgs: ArrayList<Ecg> = ArrayList()
}
