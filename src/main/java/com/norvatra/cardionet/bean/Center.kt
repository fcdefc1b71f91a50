package com.norvatra.cardionet.bean

/**
 * Describes a center by id, name, coordinator flag and user id.
 */
class Center {
    var centerid: String? = null
    var centername: String? = null
    var iscoordinator: Int? = null
    var userid: Int? = null
}
