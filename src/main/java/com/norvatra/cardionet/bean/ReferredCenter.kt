/*
 * Holds two nullable strings, centername and referredon, with no parsing or checks.
 */
package com.norvatra.cardionet.bean

class ReferredCenter{
    var centername: String? = null
    var referredon: String? = null

}
