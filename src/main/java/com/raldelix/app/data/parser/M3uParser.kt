/*
 * Turns M3U playlist text into typed, grouped channel lists. Lines are read one at a time: each
 * #EXTINF line stores a pending name, logo, group and id, and the next non-comment line uses them
 * as its stream URL and then clears them. Every stream gets a type guessed from its name and URL
 * and is filed under a shortened group name. When input ends, each group gets one type from its
 * name keywords and per-type counts, and that type is applied to all its channels. Groups are then
 * ordered by categoryPriority tier and then alphabetically.
 */
package com.raldelix.app.data.parser

import com.raldelix.app.data.api.M3uCategory
import com.raldelix.app.data.api.M3uChannel
import com.raldelix.app.data.api.StreamType
import java.io.BufferedReader
import java.io.Reader

/**
 * M3U Parser - تصنيف القنوات والأفلام والمسلسلات
 */
object M3uParser {

    // Pre-compiled attribute regex
    private val attrRegex = Regex("""([a-z0-9_-]+)=["']([^"']*)["']""", RegexOption.IGNORE_CASE)

    /**
     * Wraps any non-buffered reader in an 8192-char buffer. useLines closes the reader once the
     * block returns, which is safe because parseLines consumes the whole sequence into a list
     * before returning.
     */
    fun parseFromReader(reader: Reader): List<M3uCategory> {
        return (reader as? BufferedReader ?: BufferedReader(reader, 8192)).useLines { parseLines(it) }
    }

    /**
     * Runs the same pipeline on an in-memory string, split on any line break.
     */
    fun parse(m3uContent: String): List<M3uCategory> = parseLines(m3uContent.lineSequence())

    private fun parseLines(lines: Sequence<String>): List<M3uCategory> {
        // LinkedHashMap keeps groups in first-seen order. The final sort is stable, so groups that
        // tie on tier and lowercase name keep that order.
        val channelsByCategory = LinkedHashMap<String, MutableList<M3uChannel>>(128)
        // Pending #EXTINF state: it is filled by an #EXTINF line and consumed and reset by the
        // next non-comment line.
        var currentName = ""
        var currentLogo = ""
        var currentGroup = ""
        var currentMovieId: String? = null

        for (raw in lines) {
            val line = raw.trim()
            // Trimming drops indentation and trailing carriage returns, so blank or CRLF lines are
            // handled.
            if (line.isEmpty()) continue

            if (line.startsWith("#EXTINF:", ignoreCase = true)) {
                // Per-stream attributes are kept until the URL line that follows
                val data = parseExtInf(line)
                // A second #EXTINF before any URL overwrites the first one's values.
                currentName = data.name
                currentLogo = data.logo
                currentGroup = data.group
                currentMovieId = data.movieId
            } else if (!line.startsWith("#")) {
                // parseExtInf never returns an empty name, so any line after an #EXTINF is
                // accepted. A bare line with no #EXTINF is kept only if it starts with lowercase
                // "http".
                if (currentName.isNotEmpty() || line.startsWith("http")) {
                    // These fallbacks only take effect for bare http lines, since parseExtInf
                    // already supplies "Unknown" and "General".
                    val finalName = currentName.ifEmpty { "Unknown" }
                    val fullGroup = currentGroup.ifEmpty { "General" }
                    val urlLower = line.lowercase()

                    // ===== TYPE DETECTION =====
                    // Series check (before VOD to avoid mislabeling)
                    val isSeries = finalName.matches(Regex(".*s\\d+\\s?e\\d+.*", RegexOption.IGNORE_CASE)) ||
                            finalName.lowercase().contains("episode") ||
                            finalName.lowercase().contains("saison") ||
                            finalName.lowercase().contains("season") ||
                            finalName.lowercase().contains("حلقة") ||
                            line.lowercase().contains("series_id") ||
                            line.lowercase().contains("series-id")

                    // Any series signal wins over VOD and live patterns. For example, "Show
                    // S01E02" matches the SxxEyy regex, so it becomes SERIES even when its URL
                    // ends in .mp4.
                    val isDefinitelySeries = urlLower.contains("/series/") ||
                            line.contains("movie-id=") ||
                            line.lowercase().contains("series_id=") ||
                            line.lowercase().contains("series-id=") ||
                            urlLower.contains("&mt=series") ||
                            urlLower.contains("?mt=series") ||
                            isSeries

                    // VOD check — strong signals
                    val strongVodPattern = urlLower.contains("/movie/") ||
                            urlLower.endsWith(".mp4") ||
                            urlLower.endsWith(".mkv") ||
                            urlLower.endsWith(".avi") ||
                            urlLower.endsWith(".m4v") ||
                            urlLower.contains("/vod/") ||
                            urlLower.contains("&mt=movie") ||
                            urlLower.contains("?mt=movie")

                    // Live check
                    val strongLivePattern = urlLower.endsWith(".ts") ||
                            urlLower.contains("/live/") ||
                            urlLower.contains("live.m3u8")

                    // This per-stream type only feeds the group counts below, because each
                    // channel's type is later replaced by its group's type.
                    val calculatedType = when {
                        isDefinitelySeries -> StreamType.SERIES
                        strongVodPattern -> StreamType.VOD
                        strongLivePattern -> StreamType.LIVE
                        else -> StreamType.LIVE
                    }

                    // Clean group name: Handle / prefix paths (e.g. "AR | SERIES / SUB-ARED" -> "SUB-ARED")
                    var cleanedGroup = fullGroup
                    // Keeps only the text after the last '/', '|' or '>'. For "AR | SERIES /
                    // SUB-ARED" that gives "SUB-ARED". A trailing separator leaves the name
                    // unchanged, and whitespace-only text after a separator falls back to the full
                    // name.
                    val lastIdx = fullGroup.lastIndexOfAny(charArrayOf('/', '|', '>'))
                    if (lastIdx >= 0 && lastIdx < fullGroup.length - 1) {
                        cleanedGroup = fullGroup.substring(lastIdx + 1).trim().ifEmpty { fullGroup }
                    }

                    // Different full group names that shorten to the same text end up in one
                    // category.
                    channelsByCategory.getOrPut(cleanedGroup) { mutableListOf() }.add(
                        M3uChannel(
                            name = finalName,
                            logo = currentLogo.takeIf { it.isNotEmpty() },
                            group = cleanedGroup,
                            streamUrl = line,
                            type = calculatedType,
                            movieId = currentMovieId
                        )
                    )
                }
                // The reset runs after every non-comment line, even a dropped one, so attributes
                // never carry over to a later URL.
                currentName = ""
                currentLogo = ""
                currentGroup = ""
                currentMovieId = null
            }
        }

        // ===== PRIORITY SORT =====
        // Priority order: ARABIC > FRENCH > SPORTS > OTHER
        return channelsByCategory.map { (name, channels) ->
            val vodCount = channels.count { it.type == StreamType.VOD }
            val seriesCount = channels.count { it.type == StreamType.SERIES }
            // Live counts every channel that is neither VOD nor SERIES.
            val liveCount = channels.count { it.type != StreamType.VOD && it.type != StreamType.SERIES }
            val nameLower = name.lowercase()

            // These are plain substring checks, so live-style words veto the name-based series and
            // VOD checks. For example, "Sport Series" contains "sport", so containsSeries is
            // false.
            val isLiveMovieChannel = listOf("channel", "sport", "chaine", "chaîne", "tv", "music", "news", "bein", "ssc").any { nameLower.contains(it) }
            val containsSeries = !isLiveMovieChannel && listOf("serie", "série", "serien", "seriale", "serije", "seriy", "sorozat", "dizi", "сериал", "shahid", "netflix", "episodes", "shows", "season", "مسلسل", "دراما", "apple tv", "رمضان", "ramadan", "srs", "\u06cc\u0639\u0631\u0636", "\u064a\u0639\u0631\u0636", "برامج", "تابي").any { nameLower.contains(it) }
            val containsVod = !isLiveMovieChannel && listOf("film", "vod", "movie", "cinema", "ciném", "disney", "apple tv", "amazon", "hbo", "box office", "osn").any { nameLower.contains(it) }

            // Dominance means being strictly more than twice each of the other counts. Live 5, VOD
            // 2, series 0 gives 5 > 4 and 5 > 0, so the group is mostly live. Live 4 with VOD 2
            // fails because 4 > 4 is false.
            val isMostlyLive = liveCount > vodCount * 2 && liveCount > seriesCount * 2
            val isMostlyVod = vodCount > liveCount * 2 && vodCount > seriesCount * 2
            val isMostlySeries = seriesCount > liveCount * 2 && seriesCount > vodCount * 2

            val catType = when {
                // 1. Group name provides a direct and definitive contextual clue (highest priority)
                containsSeries -> StreamType.SERIES
                // A movie-like name loses to clear live dominance. "Movies" with 10 live and 1 VOD
                // skips this branch and ends up LIVE at the isMostlyLive check.
                containsVod && !isMostlyLive -> StreamType.VOD

                // 2. One type outnumbers each of the others more than twice
                isMostlySeries -> StreamType.SERIES
                isMostlyVod -> StreamType.VOD
                isMostlyLive -> StreamType.LIVE

                // 3. Fallback on name clues if URL pattern is ambiguous
                containsVod -> StreamType.VOD

                // 4. Weak dominance checks (series vs VOD vs Live) for mixed groups
                seriesCount > vodCount && seriesCount >= liveCount -> StreamType.SERIES
                // Used for mixed groups. With VOD 3, series 2, live 3, no type dominates, so the
                // series check fails and VOD wins because 3 > 2 and 3 >= 3.
                vodCount > seriesCount && vodCount >= liveCount -> StreamType.VOD

                // 5. Default fallback to LIVE
                else -> StreamType.LIVE
            }

            // Every channel takes the group's type, so a group never holds mixed types.
            val normalizedChannels = channels.map { it.copy(type = catType) }

            M3uCategory(name, catType, normalizedChannels)
        }.sortedWith(compareBy(
            { categoryPriority(it.name) },   // 1st: priority tier
            { it.name.lowercase() }           // 2nd: alphabetical within tier
        ))
    }

    /**
     * Returns sort priority for a category name.
     * Lower number = higher priority (shown first).
     * 0=ARABIC, 1=FRENCH, 2=SPORTS, 3=OTHER
     */
    fun categoryPriority(name: String): Int {
        // Tiers are checked in order and the first substring hit wins, so "French Sports" returns
        // 1, not 2.
        val n = name.lowercase()
        // Tier 0: ARABIC (highest priority)
        if (listOf("arabic", "arabe", "arab", "عرب", "العرب", "عربية", "العربية", "arabia")
                .any { n.contains(it) }) return 0
        // Tier 1: FRENCH
        if (listOf("french", "france", "francais", "français", "فرنسي", "فرنسية")
                .any { n.contains(it) }) return 1
        // Tier 2: SPORTS
        if (listOf("sport", "sports", "football", "soccer", "foot", "رياض", "رياضي",
                "bein", "ssc").any { n.contains(it) }) return 2
        // Tier 3: OTHER (alphabetical)
        return 3
    }

    /**
     * Fields pulled from one #EXTINF line and handed to parseLines as pending state.
     */
    private data class ExtInfData(val name: String, val logo: String, val group: String, val movieId: String?)

    private fun parseExtInf(line: String): ExtInfData {
        // Single pass over all attribute matches
        var tvgName = ""
        var tvgLogo = ""
        var groupTitle = ""
        var movieId: String? = null

        /**
         * Keys may use either quote style, and a value stops at the first quote of either kind.
         * tvg-name and the logo keep their first occurrence, while group-title and the id keep
         * their last.
         */
        for (m in attrRegex.findAll(line)) {
            when (m.groupValues[1].lowercase()) {
                "tvg-name" -> if (tvgName.isEmpty()) tvgName = m.groupValues[2].trim()
                "tvg-logo", "tvg-logo-small" -> if (tvgLogo.isEmpty()) tvgLogo = m.groupValues[2].trim()
                "group-title" -> groupTitle = m.groupValues[2].trim()
                "movie-id", "series-id", "movie_id", "series_id" -> movieId = m.groupValues[2].trim()
            }
        }

        /**
         * The display name is the trimmed text after the last comma. If it is empty, tvg-name is
         * used, then "Unknown".
         */
        val afterComma = line.lastIndexOf(',').takeIf { it >= 0 }
            ?.let { line.substring(it + 1).trim() } ?: ""
        val name = afterComma.takeIf { it.isNotEmpty() } ?: tvgName.ifEmpty { "Unknown" }

        /**
         * The group defaults to "General", so the pending group is never empty after an #EXTINF.
         */
        return ExtInfData(name, tvgLogo, groupTitle.ifEmpty { "General" }, movieId)
    }
}
