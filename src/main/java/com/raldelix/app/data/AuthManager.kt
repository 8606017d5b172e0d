/*
 * Persists login, server address, playback and browsing preferences, favourites and two playlist
 * caches for the app, using one private SharedPreferences file and two JSON files in the app's
 * files directory. Playlist caches are kept in files. Older values found under preference keys are
 * moved into those files when read, and their keys are removed. A failed file write can fall back
 * to preferences when the text is small enough. Size caps are checked on both write and read.
 * logout empties the preferences but leaves the cache files on disk.
 */
package com.raldelix.app.data

import android.content.Context
import android.content.SharedPreferences
import com.raldelix.app.data.api.M3uChannel
import com.raldelix.app.data.api.RelayApi
import com.raldelix.app.data.api.StreamType
import com.raldelix.app.data.api.stableChannelId
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.Writer

class AuthManager(context: Context) {
    private val appContext: Context = context.applicationContext
    private val prefs: SharedPreferences = context.getSharedPreferences("raldelix_prefs", Context.MODE_PRIVATE)
    private val keyToken = "TOKEN"
    private val keyBaseUrl = "BASE_URL"
    private val keyBufferProfile = "BUFFER_PROFILE"
    private val keyPlaylistCache = "PLAYLIST_CACHE_JSON"
    private val keyQuickPlaylistCache = "PLAYLIST_QUICK_CACHE_JSON"
    private val keyPlaybackPosition = "PLAYBACK_POSITION"
    private val keyLiveFavorites = "LIVE_FAVORITES"
    private val keyVodFavorites = "VOD_FAVORITES"
    private val keySeriesFavorites = "SERIES_FAVORITES"
    private val keyLastActivationCode = "LAST_ACTIVATION_CODE"
    private val keyLastCategoryLive = "LAST_BROWSE_CATEGORY_LIVE"
    private val keyLastCategoryVod = "LAST_BROWSE_CATEGORY_VOD"
    private val keyLastCategorySeries = "LAST_BROWSE_CATEGORY_SERIES"
    /**
     * Full playlist cache, written by savePlaylistCache or savePlaylistCacheStream and read by
     * getPlaylistCache or getPlaylistCacheFileIfExists.
     */
    private val playlistCacheFile = File(appContext.filesDir, "playlist_cache.json")
    private val quickPlaylistCacheFile = File(appContext.filesDir, "playlist_quick_cache.json")

    /**
     * Largest playlist, in characters, that may be kept in or migrated from preferences.
     */
    private val maxLegacyPrefsChars: Int = 1_500_000
    /**
     * 250 MiB is 262,144,000. It is compared with String.length in savePlaylistCache and with the
     * file's byte length elsewhere.
     */
    private val maxCacheFileBytes: Long = 250L * 1024L * 1024L
    private val maxQuickCacheBytes: Long = 6L * 1024L * 1024L

    fun saveToken(token: String, baseUrl: String? = null) {
        prefs.edit().apply {
            putString(keyToken, token)
            // When no URL is passed, the stored one (or the default) is written again, so saving a
            // token never clears the address.
            putString(keyBaseUrl, baseUrl ?: getBaseUrl())
            apply()
        }
    }

    fun getToken(): String? = prefs.getString(keyToken, null)

    fun getBaseUrl(): String {
        return prefs.getString(keyBaseUrl, null) ?: RelayApi.defaultBaseUrl
    }

    fun setBaseUrl(url: String?) {
        // Null, empty or whitespace-only input stores the default. For example, "  " trims to ""
        // and becomes RelayApi.defaultBaseUrl.
        val value = url?.trim().orEmpty().ifBlank { RelayApi.defaultBaseUrl }
        prefs.edit().putString(keyBaseUrl, value).apply()
    }

    /**
     * A stored empty token counts as logged out, the same as no token.
     */
    fun isLoggedIn(): Boolean = !getToken().isNullOrEmpty()

    fun clearAuthForReconnect() {
        // Only the token is removed. Base URL, favourites and caches stay, unlike logout.
        prefs.edit().remove(keyToken).apply()
    }

    fun saveLastActivationCode(code: String) {
        prefs.edit().putString(keyLastActivationCode, code).apply()
    }

    /**
     * Gives "" rather than null when nothing was saved.
     */
    fun getLastActivationCode(): String = prefs.getString(keyLastActivationCode, "") ?: ""

    /** Lưu tên category người dùng đang chọn. */
    fun saveLastBrowsedCategoryName(type: StreamType, name: String?) {
        // Blank names are ignored, so the previously saved name is kept.
        if (name.isNullOrBlank()) return
        val key = lastCategoryKey(type) ?: return
        prefs.edit().putString(key, name).apply()
    }

    fun getLastBrowsedCategoryName(type: StreamType): String? {
        val key = lastCategoryKey(type) ?: return null
        // A blank stored value is reported as null.
        return prefs.getString(key, null)?.takeIf { it.isNotBlank() }
    }

    fun clearLastBrowsedCategoryNames() {
        prefs.edit()
            .remove(keyLastCategoryLive)
            .remove(keyLastCategoryVod)
            .remove(keyLastCategorySeries)
            .apply()
    }

    /**
     * Only LIVE, VOD and SERIES have a key. Any other type gives null, and callers then skip the
     * save or return null.
     */
    private fun lastCategoryKey(type: StreamType): String? = when (type) {
        StreamType.LIVE -> keyLastCategoryLive
        StreamType.VOD -> keyLastCategoryVod
        StreamType.SERIES -> keyLastCategorySeries
        else -> null
    }

    fun logout() {
        // Removes every preference key, including favourites and legacy cache values. The cache
        // files on disk are not touched.
        prefs.edit().clear().apply()
    }

    val bufferProfile: BufferProfile get() {
        val key = prefs.getString(keyBufferProfile, BufferProfile.HIGH.key)
        // A missing or unknown stored key falls back to HIGH.
        return BufferProfile.entries.firstOrNull { it.key == key } ?: BufferProfile.HIGH
    }

    fun savePlaylistCache(json: String) {
        // Text over the cap clears both the full and the quick cache rather than leaving older
        // data in place.
        if (json.length.toLong() > maxCacheFileBytes) {
            clearPlaylistCache()
            return
        }
        try {
            playlistCacheFile.writeText(json)
            // After a file write succeeds, the legacy preference copy is dropped so that reads
            // find only one source.
            prefs.edit().remove(keyPlaylistCache).apply()
        } catch (e: Exception) {
            // If the file write throws, text up to 1,500,000 characters goes to preferences
            // instead. Longer text is not stored.
            if (json.length <= maxLegacyPrefsChars) {
                prefs.edit().putString(keyPlaylistCache, json).apply()
            }
        }
    }

    fun savePlaylistCacheStream(writeAction: (Writer) -> Unit): Boolean {
        return try {
            // Creates filesDir if it does not exist.
            playlistCacheFile.parentFile?.mkdirs()
            // Truncates any existing file. `use` closes the writer first, so the length check
            // below sees every flushed byte. If writeAction throws, the partial file is deleted.
            OutputStreamWriter(FileOutputStream(playlistCacheFile), Charsets.UTF_8).buffered().use(writeAction)
            // The size is only known after streaming, so the cap is checked afterwards. An
            // oversized file is deleted and false is returned.
            if (playlistCacheFile.length() > maxCacheFileBytes) {
                playlistCacheFile.delete()
                return false
            }
            prefs.edit().remove(keyPlaylistCache).apply()
            true
        } catch (e: Exception) {
            playlistCacheFile.delete()
            false
        }
    }

    fun saveQuickPlaylistCache(json: String): Boolean {
        // 6 MiB is 6,291,456, compared here with the character count.
        if (json.length.toLong() > maxQuickCacheBytes) return false
        return try {
            quickPlaylistCacheFile.parentFile?.mkdirs()
            quickPlaylistCacheFile.writeText(json)
            prefs.edit().remove(keyQuickPlaylistCache).apply()
            true
        } catch (e: Exception) {
            // The preferences fallback accepts up to 250,000 characters and still reports true.
            if (json.length <= 250_000) {
                prefs.edit().putString(keyQuickPlaylistCache, json).apply()
                true
            } else {
                false
            }
        }
    }

    fun getQuickPlaylistCache(): String? {
        try {
            if (quickPlaylistCacheFile.exists()) {
                val len = quickPlaylistCacheFile.length()
                // An empty or oversized file is deleted, and the code then falls through to the
                // legacy preference value.
                if (len in 1..maxQuickCacheBytes) {
                    return quickPlaylistCacheFile.readText()
                }
                quickPlaylistCacheFile.delete()
            }
        } catch (e: Exception) {
        }
        // Reached when the file is absent, unreadable, empty or too large.
        val legacy = prefs.getString(keyQuickPlaylistCache, null)
        if (!legacy.isNullOrBlank()) {
            // Move the legacy prefs value into the cache file.
            runCatching {
                // Oversized legacy text is not copied to the file, but the key is still removed,
                // so the text is returned only this once.
                if (legacy.length.toLong() <= maxQuickCacheBytes) {
                    quickPlaylistCacheFile.writeText(legacy)
                }
                prefs.edit().remove(keyQuickPlaylistCache).apply()
            }
        }
        // Returns the legacy string even if the migration failed.
        return legacy
    }

    fun getPlaylistCacheFileIfExists(): File? {
        return try {
            // Hands back the File so callers can stream it instead of loading a String. Empty or
            // oversized files are deleted and null is returned.
            if (!playlistCacheFile.exists()) return null
            val size = playlistCacheFile.length()
            if (size <= 0L || size > maxCacheFileBytes) {
                playlistCacheFile.delete()
                return null
            }
            playlistCacheFile
        } catch (e: Exception) {
            null
        }
    }

    fun getPlaylistCache(): String? {
        try {
            if (playlistCacheFile.exists()) {
                // Unlike the quick cache, a bad file here ends the lookup with null instead of
                // trying the legacy key.
                if (playlistCacheFile.length() <= 0L || playlistCacheFile.length() > maxCacheFileBytes) {
                    playlistCacheFile.delete()
                    return null
                }
                return playlistCacheFile.readText()
            }
        } catch (e: Exception) {
        }
        val legacy = prefs.getString(keyPlaylistCache, null)
        if (!legacy.isNullOrBlank()) {
            // A legacy value over 1,500,000 characters wipes both caches and returns null.
            if (legacy.length > maxLegacyPrefsChars) {
                clearPlaylistCache()
                return null
            }
            try {
                if (legacy.length <= maxLegacyPrefsChars) {
                    playlistCacheFile.writeText(legacy)
                }
                // The key is removed while the text is still returned, so later reads find the
                // text only in the file.
                prefs.edit().remove(keyPlaylistCache).apply()
            } catch (e: Exception) {
            }
        }
        return legacy
    }

    fun clearPlaylistCache() {
        try {
            if (playlistCacheFile.exists()) {
                playlistCacheFile.delete()
            }
            if (quickPlaylistCacheFile.exists()) {
                quickPlaylistCacheFile.delete()
            }
        } catch (e: Exception) {
        }
        // The preference keys are removed even if a file deletion threw.
        prefs.edit().remove(keyPlaylistCache).remove(keyQuickPlaylistCache).apply()
    }

    @Throws(IOException::class)
    fun createTempPlaylistDownloadFile(): File {
        // Each call creates a new, uniquely named file in cacheDir. Nothing in this class deletes
        // it.
        return File.createTempFile("playlist_download_", ".m3u", appContext.cacheDir)
    }

    fun savePlaybackPosition(position: Long) {
        prefs.edit().putLong(keyPlaybackPosition, position).apply()
    }

    /**
     * Defaults to 0. One position is shared by all content.
     */
    fun getPlaybackPosition(): Long = prefs.getLong(keyPlaybackPosition, 0L)

    fun getFavoriteIds(type: StreamType): Set<String> {
        val key = favoriteKey(type) ?: return emptySet()
        // The result is copied into a new set, so callers do not hold the instance returned by
        // SharedPreferences.
        return prefs.getStringSet(key, emptySet())?.toSet() ?: emptySet()
    }

    fun isFavorite(channel: M3uChannel): Boolean {
        val key = favoriteKey(channel.type) ?: return false
        // Favourites are matched by an id built from group, name and stream URL, so a changed URL
        // or name no longer matches.
        val id = stableChannelId(channel.group, channel.name, channel.streamUrl)
        return prefs.getStringSet(key, emptySet())?.contains(id) == true
    }

    fun toggleFavorite(channel: M3uChannel): Boolean {
        val key = favoriteKey(channel.type) ?: return false
        val id = stableChannelId(channel.group, channel.name, channel.streamUrl)
        // The set is copied before editing, because the set returned by SharedPreferences must not
        // be modified in place.
        val current = HashSet(prefs.getStringSet(key, emptySet()) ?: emptySet())
        val becameFavorite = if (current.contains(id)) {
            current.remove(id)
            false
        } else {
            current.add(id)
            true
        }
        // commit writes synchronously, unlike the apply calls elsewhere, and its Boolean result is
        // ignored.
        prefs.edit().putStringSet(key, current).commit()
        // True means the channel is now a favourite. The method also returns false for types that
        // have no favourites key.
        return becameFavorite
    }

    private fun favoriteKey(type: StreamType): String? = when (type) {
        StreamType.LIVE -> keyLiveFavorites
        StreamType.VOD -> keyVodFavorites
        StreamType.SERIES -> keySeriesFavorites
        else -> null
    }
}
