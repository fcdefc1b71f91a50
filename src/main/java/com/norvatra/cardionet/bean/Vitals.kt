/*
 * Stores five vital readings as nullable strings, with no units or ranges enforced.
 */
package com.norvatra.cardionet.bean

class Vitals{
    var pulse: String? = null
    var bp: String? = null
    var rr: String? = null
    var o2: String? = null
    var weight: String? = null
}
