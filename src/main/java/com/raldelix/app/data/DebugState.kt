/*
 * Keeps the last request URL, the first 200 characters of its response, its status code and its
 * channel count for display. The fields can be changed only through update and clear.
 */
package com.raldelix.app.data

object DebugState {
    var lastUrl: String = ""
        private set
    var lastResponsePreview: String = ""
        private set
    var lastStatusCode: Int = -1
        private set
    var lastChannelCount: Int = 0
        private set

    fun update(url: String, responseBody: String, statusCode: Int, channelCount: Int) {
        lastUrl = url
        lastResponsePreview = responseBody.take(200)
        lastStatusCode = statusCode
        lastChannelCount = channelCount
    }

    fun clear() {
        lastUrl = ""
        lastResponsePreview = ""
        lastStatusCode = -1
        lastChannelCount = 0
    }
}
