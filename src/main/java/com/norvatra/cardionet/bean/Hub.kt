/*
 * Holds a center's numeric id and name, both nullable.
 */
package com.norvatra.cardionet.bean

class Hub {
    var centerid: Int? = null
    var centername: String? = null
}
