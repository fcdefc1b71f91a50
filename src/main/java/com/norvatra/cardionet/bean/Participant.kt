package com.norvatra.cardionet.bean

/**
 * A case member (internal user) or an invited team (external); status is the add-participants
 * state, participationstatus the state within the case.
 */
class Participant {
    var userid: Int? = null
    var centerid: Int? = null
    var centername: String? = null
    var title: String? = null
    var firstname: String? = null
    var lastname: String? = null
    var designation: String? = null
    var userPhoneNumber: String? = null
    var participationstatus: String? = null
    var status: String? = null
    var teamid: Int? = null
    var teamname: String? = null
    var distance: String? = null
    var duration: String? = null
    var centerLocation: CenterLocation? = null
    @JvmField
    var iscoordinator: Int? = null

    fun getIscoordinator() = iscoordinator
}
