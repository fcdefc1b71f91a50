/*
 * Extra data of a feed entry: the sender's user name and team name.
 */
package com.norvatra.cardionet.bean

class AdditionalChatData {
    var username: String? = null
    var teamName: String? = null
}
