/*
 * Wraps a single nullable string field, response, and has no behavior of its own.
 */
package com.norvatra.cardionet.bean

 class Response {
        var response: String? = null
    }
