/*
 * Loads the channel playlist for a logged-in device and keeps it in memory and on disk.
 * authenticate logs in with an activation key, downloads the playlist to a temporary file, parses
 * it into categories, then saves the key and the categories. getCategories looks in memory, then
 * the cache file, then the cached string, and only then downloads. The session token from login
 * sits in currentRealToken; the series calls and buildEpisodeStreamUrl reuse it, and clearCache
 * drops it together with the list. authenticate reads the base URL from authManager, so fetchAll
 * sets that URL first.
 */
package com.raldelix.app.data.repository

import com.raldelix.app.data.AuthManager
import com.raldelix.app.data.api.M3uCategory
import com.raldelix.app.data.api.RelayApi
import com.raldelix.app.data.api.SeriesEpisode
import com.raldelix.app.data.api.SeriesSeason
import com.raldelix.app.data.api.withStableChannelIds
import com.raldelix.app.data.parser.M3uParser
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "IPTV_TIMING"

/** Formata tamanho em bytes para exibição (ex.: "45.2 KB", "1.2 MB"). */
internal fun formatBytes(bytes: Long): String {
    // Sizes of zero or less stop here, so the byte unit is never shown for zero.
    if (bytes <= 0) return "0 KB"
    val units = listOf("B", "KB", "MB", "GB")
    var value = bytes.toDouble()
    var unitIndex = 0
    // Divides by 1024 until the value is below 1024 or the unit is GB. For example, 1,258,291
    // bytes becomes 1228.8 KB and then 1.2 MB.
    while (value >= 1024 && unitIndex < units.lastIndex) {
        value /= 1024
        unitIndex++
    }
    // Plain bytes and values of 100 or more get no decimals. For example, 153,600 bytes gives "150
    // KB" and 46,285 bytes gives "45.2 KB". format uses the default locale, so the decimal mark
    // can be a comma.
    val decimals = when {
        value >= 100 -> 0
        unitIndex == 0 -> 0
        else -> 1
    }
    return "%.${decimals}f %s".format(value, units[unitIndex])
}

class PlaylistRepository(private val authManager: AuthManager) {

    /**
     * The in-memory list; when it is null, the next getCategories reads the disk caches or the
     * network.
     */
    private var cachedCategories: List<M3uCategory>? = null
    /**
     * The session token that login returns. It is separate from the activation key that
     * authManager stores.
     */
    private var currentRealToken: String? = null
    /**
     * True when the held list was downloaded in this session. refreshCategories then returns that
     * list without downloading again.
     */
    private var lastFetchWasNetwork = false
    private val gson = Gson()
    /**
     * A background scope for cache writes; with SupervisorJob, one failed write does not cancel
     * the others.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Returns the held session token, or else logs in with the stored activation key. It gives
     * null when there is no key or the login fails. A failed login leaves the field empty, so each
     * later call tries again.
     */
    private suspend fun ensureToken(): String? {
        if (!currentRealToken.isNullOrBlank()) return currentRealToken
        val activationKey = authManager.getToken() ?: return null
        val baseUrl = authManager.getBaseUrl()
        val loginResult = RelayApi.login(baseUrl, "user", activationKey)
        if (loginResult.isSuccess) currentRealToken = loginResult.getOrNull()
        return currentRealToken
    }

    fun setBaseUrl(url: String?) {
        authManager.setBaseUrl(url)
    }

    /**
     * Points the repository at [serverUrlOverride] (null or blank: the default), then logs in with
     * [activationCode] and downloads the playlist. Returns on success; throws the failure.
     */
    suspend fun fetchAll(
        activationCode: String,
        serverUrlOverride: String?,
        onProgress: ((ConnectionProgress) -> Unit)? = null,
    ) {
        setBaseUrl(serverUrlOverride)
        authenticate(activationCode, onProgress).getOrThrow()
    }

    /**
     * The cached categories, or a fresh download when [force] is set; empty when neither gives any.
     * With [autoExpireCache], an empty result drops the held list and session, so the next load
     * starts afresh.
     */
    suspend fun loadLiveCategories(force: Boolean, autoExpireCache: Boolean): List<M3uCategory> {
        // Any failure becomes an empty list, so callers cannot tell an error from an empty
        // playlist.
        val categories = (if (force) refreshCategories() else getCategories()).getOrNull().orEmpty()
        if (autoExpireCache && categories.isEmpty()) clearCache()
        return categories
    }

    /**
     * Reads the small quick cache that persistQuickCache writes, so the app can show something
     * before the full list loads. It gives null when that cache is absent, unreadable or empty.
     */
    suspend fun getQuickStartCategories(): List<M3uCategory>? = withContext(Dispatchers.IO) {
        runCatching {
            val json = authManager.getQuickPlaylistCache() ?: return@withContext null
            parseCachedJsonSafely(json)?.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    /**
     * Progress moves in stages: 10% at login, 30–75% while downloading, 80% before parsing, 92%
     * while saving and 100% at the end. The activation key in token is saved only after a
     * non-empty playlist arrives, so a failed attempt keeps the earlier stored login.
     */
    suspend fun authenticate(
        token: String,
        onProgress: ((ConnectionProgress) -> Unit)? = null,
    ): Result<List<M3uCategory>> = withContext(Dispatchers.IO) {
        val baseUrl = authManager.getBaseUrl()
        return@withContext try {
            onProgress?.invoke(ConnectionProgress(0.10f, "Connexion au serveur", "Vérification"))
            val loginResult = RelayApi.login(baseUrl, "user", token)
            // A login failure returns at once with its own error, and progress stays at 10%.
            val realToken = loginResult.fold(
                onSuccess = { it },
                onFailure = { return@withContext Result.failure(it) }
            )
            currentRealToken = realToken

            onProgress?.invoke(ConnectionProgress(0.30f, "Téléchargement", "Chargement de la playlist"))
            val categories = fetchAndParsePlaylist(
                baseUrl,
                realToken,
                onDownloadProgress = { downloadedBytes, totalBytes ->
                    val downloadFraction = totalBytes?.takeIf { it > 0L }
                        ?.let { (downloadedBytes.toFloat() / it.toFloat()).coerceIn(0f, 1f) }
                        ?: 0.5f
                    onProgress?.invoke(
                        ConnectionProgress(
                            0.30f + (0.45f * downloadFraction),
                            "Téléchargement",
                            formatBytes(downloadedBytes),
                        )
                    )
                },
                onBeforeParse = {
                    onProgress?.invoke(ConnectionProgress(0.80f, "Traitement", "Organisation des chaînes"))
                },
            ).fold(
                onSuccess = { it },
                onFailure = { return@withContext Result.failure(it) }
            )
            // An empty playlist counts as a failure, so it is never cached and the key is not
            // saved.
            if (categories.isEmpty()) return@withContext Result.failure(Exception("Playlist vide"))

            onProgress?.invoke(ConnectionProgress(0.92f, "Sauvegarde", "${categories.size} catégories"))
            // The memory list and flag are set before the disk write. A write error then reaches
            // the catch below and the call fails, but the list stays in memory. The write runs on
            // this thread, so the cache is on disk before success returns.
            authManager.saveToken(token, baseUrl)
            cachedCategories = categories
            lastFetchWasNetwork = true
            persistCacheSync(categories)
            onProgress?.invoke(ConnectionProgress(1.0f, "Terminé", "Ouverture"))
            Result.success(categories)
        } catch (e: OutOfMemoryError) {
            clearCache()
            authManager.clearPlaylistCache()
            Result.failure(Exception("Mémoire insuffisante"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getCategories(): Result<List<M3uCategory>> = withContext(Dispatchers.IO) {
        // A stored activation key is required even when a list is already held in memory.
        if (authManager.getToken() == null) return@withContext Result.failure(Exception("Not logged in"))
        val baseUrl = authManager.getBaseUrl()

        cachedCategories?.let { return@withContext Result.success(it) }

        // The cache file comes before the cached string. Reading through a stream avoids building
        // the whole JSON as one string.
        authManager.getPlaylistCacheFileIfExists()?.let { cacheFile ->
            try {
                parseCachedFileSafely(cacheFile)?.takeIf { it.isNotEmpty() }?.let { categories ->
                    cachedCategories = categories
                    lastFetchWasNetwork = false
                    return@withContext Result.success(categories)
                }
            } catch (e: OutOfMemoryError) {
                authManager.clearPlaylistCache()
            } catch (_: Exception) {
                // Fall through to the string cache, then the network.
            }
        }

        authManager.getPlaylistCache()?.let { json ->
            try {
                parseCachedJsonSafely(json)?.takeIf { it.isNotEmpty() }?.let { categories ->
                    cachedCategories = categories
                    lastFetchWasNetwork = false
                    return@withContext Result.success(categories)
                }
            } catch (e: OutOfMemoryError) {
                authManager.clearPlaylistCache()
            } catch (_: Exception) {
                // Ignore and fallback to network.
            }
        }

        // The last resort is the network; ensureToken may log in again with the stored key.
        val realToken = ensureToken() ?: return@withContext Result.failure(Exception("Session expirée"))
        val result = fetchAndParsePlaylist(baseUrl, realToken)
        return@withContext result.map {
            cachedCategories = it
            lastFetchWasNetwork = true
            // The disk write runs in the background, so this call can return before the cache is
            // saved.
            persistCacheAsync(it)
            it
        }
    }

    suspend fun refreshCategories(): Result<List<M3uCategory>> = withContext(Dispatchers.IO) {
        // Skips the download when the held list already came from the network in this session.
        // This method never sets the flag, so after a list loaded from disk, each refresh
        // downloads again.
        if (lastFetchWasNetwork && cachedCategories != null) return@withContext Result.success(cachedCategories!!)
        if (authManager.getToken() == null) return@withContext Result.failure(Exception("Not logged in"))

        val baseUrl = authManager.getBaseUrl()
        val realToken = ensureToken() ?: return@withContext Result.failure(Exception("Session expirée"))
        val result = fetchAndParsePlaylist(baseUrl, realToken)
        return@withContext result.map {
            cachedCategories = it
            persistCacheAsync(it)
            it
        }
    }

    /**
     * Uses the same session token path as getCategories; a login failure becomes the "Session
     * expirée" failure.
     */
    suspend fun getSeriesSeasons(movieId: String, srcId: String? = null): Result<List<SeriesSeason>> =
        withContext(Dispatchers.IO) {
            val baseUrl = authManager.getBaseUrl()
            val realToken = ensureToken() ?: return@withContext Result.failure(Exception("Session expirée"))
            RelayApi.fetchSeriesSeasons(baseUrl, realToken, movieId, srcId)
        }

    suspend fun getSeriesEpisodes(movieId: String, seasonNum: Int, srcId: String? = null): Result<List<SeriesEpisode>> =
        withContext(Dispatchers.IO) {
            val baseUrl = authManager.getBaseUrl()
            val realToken = ensureToken() ?: return@withContext Result.failure(Exception("Session expirée"))
            RelayApi.fetchSeriesEpisodes(baseUrl, realToken, movieId, seasonNum, srcId)
        }

    /**
     * Uses the session token if there is one, else the stored activation key, else an empty
     * string. The token and cmd are URL-encoded, and a trailing slash on the base is removed so
     * the path has no double slash.
     */
    fun buildEpisodeStreamUrl(cmd: String): String {
        val token = currentRealToken ?: authManager.getToken().orEmpty()
        val baseUrl = authManager.getBaseUrl()
        val b = baseUrl.trim().removeSuffix("/")
        val encodedToken = URLEncoder.encode(token, "UTF-8")
        val encodedCmd = URLEncoder.encode(cmd, "UTF-8")
        return "$b/api/portal/stream?token=$encodedToken&mt=series&cmd=$encodedCmd"
    }

    /**
     * Clears only the in-memory state. The disk caches stay, so the next getCategories reloads
     * from the file without logging in.
     */
    fun clearCache() {
        cachedCategories = null
        currentRealToken = null
        lastFetchWasNetwork = false
    }

    /** Parses the cached JSON; any failure yields null. */
    private fun parseCachedJsonSafely(json: String): List<M3uCategory>? {
        return runCatching {
            val raw = gson.fromJson<List<M3uCategory>>(
                json,
                object : TypeToken<List<M3uCategory>>() {}.type
            ) ?: return null
            runCatching { raw.withStableChannelIds() }.getOrDefault(raw)
        }.getOrNull()
    }

    /**
     * Works like parseCachedJsonSafely, but reads the file through a stream.
     */
    private fun parseCachedFileSafely(file: File): List<M3uCategory>? {
        return runCatching {
            val raw = file.bufferedReader().use { reader ->
                gson.fromJson<List<M3uCategory>>(
                    reader,
                    object : TypeToken<List<M3uCategory>>() {}.type
                )
            } ?: return null
            runCatching { raw.withStableChannelIds() }.getOrDefault(raw)
        }.getOrNull()
    }

    /**
     * Downloads to a temporary file and then parses it with a streaming reader. The file is
     * deleted in finally whether the call succeeds or fails. If the file cannot be created, a
     * failure is returned. onBeforeParse runs only after a successful download.
     */
    private fun fetchAndParsePlaylist(
        baseUrl: String,
        token: String,
        onDownloadProgress: ((Long, Long?) -> Unit)? = null,
        onBeforeParse: (() -> Unit)? = null,
    ): Result<List<M3uCategory>> {
        val tempFile = try {
            authManager.createTempPlaylistDownloadFile()
        } catch (e: Exception) {
            return Result.failure(e)
        }

        return try {
            RelayApi.fetchPlaylistToFile(baseUrl, token, tempFile, onDownloadProgress).fold(
                onSuccess = {
                    onBeforeParse?.invoke()
                    tempFile.bufferedReader().use { reader ->
                        Result.success(M3uParser.parseFromReader(reader))
                    }
                },
                onFailure = { err -> Result.failure(err) },
            )
        } finally {
            runCatching { tempFile.delete() }
        }
    }

    /**
     * Errors are swallowed. The quick cache is written only if the full cache write succeeds.
     */
    private fun persistCacheAsync(categories: List<M3uCategory>) {
        repositoryScope.launch {
            runCatching {
                authManager.savePlaylistCacheStream { writer ->
                    gson.toJson(categories, writer)
                }
                persistQuickCache(categories)
            }
        }
    }

    private fun persistCacheSync(categories: List<M3uCategory>) {
        authManager.savePlaylistCacheStream { writer ->
            gson.toJson(categories, writer)
        }
        persistQuickCache(categories)
    }

    private fun persistQuickCache(categories: List<M3uCategory>) {
        // Keeps the first 24 categories, each with at most 80 channels. For example, 30 categories
        // of 200 channels give at most 1,920 channels.
        val quick = categories.take(24).map { category ->
            category.copy(channels = category.channels.take(80))
        }
        // An empty list writes nothing, so an older quick cache stays in place.
        if (quick.isNotEmpty()) {
            authManager.saveQuickPlaylistCache(gson.toJson(quick))
        }
    }
}
