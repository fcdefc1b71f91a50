/*
 * Wraps a mutable list of Participant objects that starts empty rather than null.
 */
package com.norvatra.cardionet.bean

import java.util.ArrayList

class Participants {
    var participants = ArrayList<Participant>()
}
