/*
 * Reports API results by id: typed successes, and failures as typed responses or raw JSON with
 * status.
 */
package com.norvatra.cardionet.network

import java.text.ParseException

import org.json.JSONException

interface CallBack {
    @Throws(ParseException::class, JSONException::class)
    fun <T> successResponse(responseObject: T, apiId: Int, statusCode: Int)
    fun <T> failureResponse(response: T, apiId: Int) {}
    fun failureResponse(jsonResponse: String, apiId: Int, statusCode: Int)
}
