/*
 * Holds ECG rate, interval and axis readings as nullable strings, so each value stays unparsed
 * text.
 */
package com.norvatra.cardionet.bean

class Measurements {

    var VentricularRate: String? = null
    var AtrialRate: String? = null
    var PRInterval: String? = null
    var QRSDuration: String? = null
    var QTInterval: String? = null
    var PAxis: String? = null
    var RAxis: String? = null
    var TAxis: String? = null
    var QTCorrected: String? = null

}
