/*
 * Wraps a list of Hub centers that stays null until assigned.
 */
package com.norvatra.cardionet.bean

import java.util.ArrayList

class Hubs {
    var centers: ArrayList<Hub>? = null
}
