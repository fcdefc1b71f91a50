/*
 * The user's profile and token; CreateCaseActivity reads it from AppPreference and passes it with
 * each request.
 */
package com.norvatra.cardionet.bean

class UserBean {
    var userid: Int? = null
    var token: String? = null
    var email: String? = null
    var title: String? = null
    var firstname: String? = null
    var lastname: String? = null
    var mobile: String? = null
}
