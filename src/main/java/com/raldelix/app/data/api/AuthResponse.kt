/*
 * Gson maps the user_info and server_info JSON objects; either may be null.
 */
package com.raldelix.app.data.api

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("user_info") val userInfo: UserInfo?,
    @SerializedName("server_info") val serverInfo: ServerInfo?
)
