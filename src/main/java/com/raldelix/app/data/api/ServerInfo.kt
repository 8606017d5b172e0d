package com.raldelix.app.data.api

import com.google.gson.annotations.SerializedName

/** The server section of an Xtream login answer: where its streams are served. */
data class ServerInfo(
    @SerializedName("url") val url: String?,
    @SerializedName("port") val port: String?,
)
