package com.raldelix.app.data.api

import com.google.gson.annotations.SerializedName

/** The user section of an Xtream login answer; auth is 1 when the credentials were accepted. */
data class UserInfo(
    @SerializedName("username") val username: String?,
    @SerializedName("auth") val auth: Int?,
    @SerializedName("status") val status: String?,
)
