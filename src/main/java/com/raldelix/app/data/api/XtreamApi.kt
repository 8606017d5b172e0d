/*
 * Retrofit describes three GET calls to player_api.php, each sending the username and password as
 * query parameters. The default action value picks what the endpoint returns, and login sends no
 * action. A null categoryId is left out of the query, so that request then carries only the
 * credentials and the action.
 */
package com.raldelix.app.data.api

import retrofit2.http.GET
import retrofit2.http.Query

/** Xtream-style player_api.php: login, live categories and live streams. */
interface XtreamApi {
    @GET("player_api.php")
    suspend fun login(
        @Query("username") username: String,
        @Query("password") password: String,
    ): AuthResponse

    @GET("player_api.php")
    suspend fun getLiveCategories(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_live_categories",
    ): List<LiveCategory>

    @GET("player_api.php")
    suspend fun getLiveStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null,
        @Query("action") action: String = "get_live_streams",
    ): List<LiveChannel>
}
