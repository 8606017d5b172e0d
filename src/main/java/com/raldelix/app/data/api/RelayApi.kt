/*
 * Talks to a relay HTTP server: it trades an activation code for a token, downloads a playlist
 * into a local file, and loads series seasons and episodes as lists. Each public call first
 * normalizes the base URL and then runs synchronously through one shared OkHttpClient, so it
 * blocks the calling thread. login and fetchPlaylistToFile loop up to MAX_RETRY_ATTEMPTS times
 * with a growing pause, while the two series calls make a single attempt. Failures are returned as
 * Result.failure values, and the playlist download also records its outcome in DebugState.
 */
package com.raldelix.app.data.api

import com.raldelix.app.data.DebugState
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit

/**
 * Stateless apart from the shared client, so concurrent callers only share its connection pool.
 */
object RelayApi {
    // Default values
    private const val DEFAULT_BASE_URL = "http://203.0.113.10:4000"
    private const val PLAYLIST_ENDPOINT = "/api/playlist"
    /**
     * Counts total attempts, not extra retries, so 2 means the first try plus one retry.
     */
    private const val MAX_RETRY_ATTEMPTS = 2
    /**
     * The pause grows linearly with the attempt index and is skipped after the final attempt.
     */
    private const val RETRY_DELAY_MS = 350L
    private const val DOWNLOAD_BUFFER_SIZE = 64 * 1024
    /**
     * Progress is reported once at least this many bytes have arrived since the previous report,
     * not on every buffer read.
     */
    private const val PROGRESS_STEP_BYTES = 256 * 1024L

    // Short connect/read/write timeouts, with retry on connection failure
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Sends only the trimmed activation code as activation_key and returns the token string from a
     * successful JSON reply.
     */
    fun login(
        baseUrl: String = DEFAULT_BASE_URL,
        username: String,
        activationCode: String
    ): Result<String> {
        val normalizedBase = normalizeUrl(baseUrl)
        val url = "$normalizedBase/api/login"
        var lastError: Exception? = null
        var attempt = 0
        // Each pass either returns, or sets lastError and falls through to the pause and the next
        // attempt.
        while (attempt < MAX_RETRY_ATTEMPTS) {
            try {
                val json = JSONObject()
                    .put("activation_key", activationCode.trim())
                    .toString()

                val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())
                val request = Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", "IPTV-Origin-Client/1.0")
                    .post(body)
                    .build()
                val response = client.newCall(request).execute()
                val responseString = response.body?.string() ?: ""
                if (response.isSuccessful) {
                    val json = JSONObject(responseString)
                    val token = json.optString("token")
                    // A successful HTTP status with an empty or absent token ends the loop at once
                    // instead of retrying.
                    return if (!token.isNullOrEmpty()) {
                        Result.success(token)
                    } else {
                        Result.failure(Exception("No token in response"))
                    }
                } else {
                    // Uses the server's "error" field when the body is JSON; otherwise, or when
                    // that field is absent, the message falls back to the status code, e.g. "Error
                    // 502".
                    val errorMsg = try {
                        JSONObject(responseString).optString("error", "Error ${response.code}")
                    } catch (e: Exception) { "Error ${response.code}" }
                    // These client errors are not retried
                    if (response.code in listOf(400, 401, 403)) {
                        return Result.failure(Exception("Login failed: $errorMsg"))
                    }
                    // Other failing statuses, such as 500 or 502, are remembered and tried again.
                    lastError = Exception("Login failed: $errorMsg")
                }
            } catch (e: Exception) {
                val err = Exception(e.message ?: "Login request failed")
                lastError = err
                // Any IOException, including timeouts and unresolved hosts, is retried; other
                // exceptions, such as a JSONException from a malformed success body, end the loop
                // at once.
                val retryable = (e is SocketTimeoutException) ||
                                (e is ConnectException) ||
                                (e is UnknownHostException) ||
                                (e is IOException)
                if (!retryable) {
                    return Result.failure(err)
                }
            }
            // With MAX_RETRY_ATTEMPTS at 2, this sleeps 350 ms after attempt 0 and never after
            // attempt 1.
            if (attempt < MAX_RETRY_ATTEMPTS - 1) {
                Thread.sleep(RETRY_DELAY_MS * (attempt + 1))
            }
            attempt++
        }
        // lastError is normally the failure from the last attempt; the generic message only covers
        // a loop that never recorded one.
        return Result.failure(lastError ?: Exception("Login request failed"))
    }

    /**
     * Streams the playlist straight to targetFile instead of holding it in memory, then checks
     * that the written file looks like M3U before reporting success.
     */
    fun fetchPlaylistToFile(
        baseUrl: String = DEFAULT_BASE_URL,
        token: String,
        targetFile: File,
        onProgress: ((downloadedBytes: Long, totalBytes: Long?) -> Unit)? = null
    ): Result<File> {
        if (token.isBlank()) {
            return Result.failure(Exception("Token is required"))
        }

        val normalizedBase = normalizeUrl(baseUrl)
        // The token is trimmed and form-encoded so characters such as & or = cannot break the
        // query string.
        val encodedToken = URLEncoder.encode(token.trim(), StandardCharsets.UTF_8.toString())
        val url = "$normalizedBase$PLAYLIST_ENDPOINT?token=$encodedToken"

        var lastError: Exception? = null
        for (attempt in 0 until MAX_RETRY_ATTEMPTS) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", "IPTV-Origin-Client/1.0")
                    .get()
                    .build()

                // use closes the response on every branch, including the early returns inside the
                // when.
                client.newCall(request).execute().use { response ->
                    val body = response.body
                    when {
                        // Auth failures and a missing endpoint return without retrying, because
                        // repeating the same request cannot change them.
                        response.code == 401 || response.code == 403 -> {
                            return Result.failure(Exception("Invalid token or access denied (${response.code})"))
                        }
                        response.code == 404 -> {
                            return Result.failure(Exception("Playlist endpoint not found: /api/playlist"))
                        }
                        // Other failing statuses and a null body only set lastError, so the for
                        // loop pauses and tries again.
                        !response.isSuccessful -> {
                            lastError = Exception("Server error: ${response.code} - ${response.message}")
                        }
                        body == null -> {
                            lastError = Exception("Empty playlist response")
                        }
                        else -> {
                            targetFile.parentFile?.mkdirs()
                            // contentLength() is -1 when the server sends no length, so totalBytes
                            // becomes null and callers see an unknown total.
                            val totalBytes = body.contentLength().takeIf { it > 0 }
                            var downloadedBytes = 0L
                            var lastProgressUpdate = 0L

                            // An initial 0-byte report lets the caller show the download as
                            // started before any data arrives.
                            onProgress?.invoke(0L, totalBytes)
                            body.byteStream().use { input ->
                                targetFile.outputStream().buffered(DOWNLOAD_BUFFER_SIZE).use { output ->
                                    val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                                    while (true) {
                                        val read = input.read(buffer)
                                        if (read == -1) break

                                        output.write(buffer, 0, read)
                                        downloadedBytes += read.toLong()

                                        // With 64 KiB reads, a full-speed stream reports after the
                                        // 4th read at 262144 bytes, then again at 524288, and so
                                        // on.
                                        if (downloadedBytes - lastProgressUpdate >= PROGRESS_STEP_BYTES) {
                                            onProgress?.invoke(downloadedBytes, totalBytes)
                                            lastProgressUpdate = downloadedBytes
                                        }
                                    }
                                    output.flush()
                                }
                            }

                            // The final report falls back to downloadedBytes as the total, so a
                            // caller without a Content-Length still sees the download reach
                            // completion.
                            onProgress?.invoke(downloadedBytes, totalBytes ?: downloadedBytes)

                            // The check runs on the finished file, and a rejected file is deleted
                            // so no non-playlist content is left at the target path.
                            if (!isM3uFile(targetFile)) {
                                targetFile.delete()
                                return Result.failure(Exception("Server returned non-M3U content"))
                            }

                            // Only the first 200 characters of the file go to DebugState, which
                            // keeps the debug record small for large playlists.
                            DebugState.update(url, readFilePreview(targetFile, 200), response.code, 0)
                            return Result.success(targetFile)
                        }
                    }
                }
            } catch (e: UnknownHostException) {
                // Each network exception records -1 as the status, since no HTTP response exists,
                // and its message replaces lastError for the final result.
                DebugState.update(url, "Error: ${e.message}", -1, 0)
                lastError = Exception("Cannot reach server host")
            } catch (e: ConnectException) {
                DebugState.update(url, "Error: ${e.message}", -1, 0)
                lastError = Exception("Connection refused. Check server URL/port")
            } catch (e: Exception) {
                DebugState.update(url, "Error: ${e.message}", -1, 0)
                lastError = Exception(e.message ?: "Network request failed")
            }

            if (attempt < MAX_RETRY_ATTEMPTS - 1) {
                Thread.sleep(RETRY_DELAY_MS * (attempt + 1))
            }
        }

        // Reached only when every attempt failed, so any partial file from an interrupted download
        // is removed; runCatching keeps a failed delete from replacing the real error.
        runCatching { targetFile.delete() }
        return Result.failure(lastError ?: Exception("Network request failed"))
    }

    /**
     * Accepts the file if any of its first 30 lines carries an M3U tag or, after trimming, starts
     * with http; a read error counts as not M3U.
     */
    private fun isM3uFile(file: File): Boolean {
        return try {
            file.useLines { lines ->
                lines.take(30).any { line ->
                    line.contains("#EXTM3U") || line.contains("#EXTINF") || line.trim().startsWith("http")
                }
            }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Makes one read call, so it can return fewer than maxChars characters even when the file is
     * longer; it returns an empty string on error.
     */
    private fun readFilePreview(file: File, maxChars: Int): String {
        return try {
            InputStreamReader(FileInputStream(file), StandardCharsets.UTF_8).use { reader ->
                val buffer = CharArray(maxChars)
                val read = reader.read(buffer)
                if (read <= 0) "" else String(buffer, 0, read)
            }
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Makes a single request, and an absent "seasons" array gives an empty list rather than a
     * failure.
     */
    fun fetchSeriesSeasons(
        baseUrl: String,
        token: String,
        movieId: String,
        src: String? = null
    ): Result<List<SeriesSeason>> {
        if (token.isBlank()) {
            return Result.failure(Exception("Token is required"))
        }
        val normalizedBase = normalizeUrl(baseUrl)
        val encodedToken = URLEncoder.encode(token.trim(), StandardCharsets.UTF_8.toString())
        val encodedMovieId = URLEncoder.encode(movieId, StandardCharsets.UTF_8.toString())
        // The src parameter is added only when src is non-null, so the URL stays unchanged
        // otherwise.
        val srcParam = src?.let { "&src=${URLEncoder.encode(it.trim(), StandardCharsets.UTF_8.toString())}" } ?: ""
        val url = "$normalizedBase/api/portal/series/seasons?token=$encodedToken&mid=$encodedMovieId$srcParam"

        return try {
            val request = Request.Builder()
                .url(url)
                .addHeader("User-Agent", "IPTV-Origin-Client/1.0")
                .get()
                .build()
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                return Result.failure(Exception("Failed to load seasons: HTTP ${response.code}"))
            }
            val json = JSONObject(body)
            val arr = json.optJSONArray("seasons")
            val seasons = mutableListOf<SeriesSeason>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Array entries that are not JSON objects are skipped instead of failing the
                    // whole list.
                    val it = arr.optJSONObject(i) ?: continue
                    // A missing season_num becomes 0, and a missing name is built from the number,
                    // e.g. season_num 3 gives "Season 3".
                    seasons.add(
                        SeriesSeason(
                            it.optInt("season_num"),
                            it.optString("season_name", "Season ${it.optInt("season_num")}"),
                            it.optInt("episodes_count")
                        )
                    )
                }
            }
            Result.success(seasons)
        } catch (e: Exception) {
            Result.failure(Exception(e.message ?: "Failed to load seasons"))
        }
    }

    /**
     * Same single-attempt shape as fetchSeriesSeasons, with the season number added to the query
     * as a plain integer.
     */
    fun fetchSeriesEpisodes(
        baseUrl: String,
        token: String,
        movieId: String,
        seasonNum: Int,
        src: String? = null
    ): Result<List<SeriesEpisode>> {
        if (token.isBlank()) {
            return Result.failure(Exception("Token is required"))
        }
        val normalizedBase = normalizeUrl(baseUrl)
        val encodedToken = URLEncoder.encode(token.trim(), StandardCharsets.UTF_8.toString())
        val encodedMovieId = URLEncoder.encode(movieId, StandardCharsets.UTF_8.toString())
        val srcParam = src?.let { "&src=${URLEncoder.encode(it.trim(), StandardCharsets.UTF_8.toString())}" } ?: ""
        val url = "$normalizedBase/api/portal/series/episodes?token=$encodedToken&mid=$encodedMovieId&season=$seasonNum$srcParam"

        return try {
            val request = Request.Builder()
                .url(url)
                .addHeader("User-Agent", "IPTV-Origin-Client/1.0")
                .get()
                .build()
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                return Result.failure(Exception("Failed to load episodes: HTTP ${response.code}"))
            }
            val json = JSONObject(body)
            val arr = json.optJSONArray("episodes")
            val eps = mutableListOf<SeriesEpisode>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val it = arr.optJSONObject(i) ?: continue
                    // A missing cmd becomes an empty string, and a missing name falls back to
                    // "Episode N" from episode_num.
                    eps.add(
                        SeriesEpisode(
                            it.optInt("episode_num"),
                            it.optString("episode_name", "Episode ${it.optInt("episode_num")}"),
                            it.optString("cmd")
                        )
                    )
                }
            }
            Result.success(eps)
        } catch (e: Exception) {
            Result.failure(Exception(e.message ?: "Failed to load episodes"))
        }
    }

    private fun normalizeUrl(url: String): String {
        var normalized = url.trim().removeSuffix("/")
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            normalized = "http://$normalized"
        }
        return normalized
    }

    // Default relay base URL
    val defaultBaseUrl: String = DEFAULT_BASE_URL
}
