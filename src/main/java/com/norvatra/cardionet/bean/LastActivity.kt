/*
 * Holds a single nullable message text, null until set.
 */
package com.norvatra.cardionet.bean

class LastActivity {
    var message: String? = null
}
