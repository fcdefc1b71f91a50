/*
 * Holds an attachment id with its full-size and thumbnail URLs.
 */
package com.norvatra.cardionet.bean

class Attachment{
    var attachmentid: String? = null
    var fullsizeurl: String? = null
    var thumbnailurl: String? = null
}
