/*
 * Wraps a list of Attachment entries that is initialised empty.
 */
package com.norvatra.cardionet.bean

class Attachments {
    var attachments: ArrayList<Attachment> = arrayListOf()
}
