/*
 * Classifies and orders playlist categories for the home screen by keywords in their names, and
 * builds synthetic favorites, featured and all-movies categories. Every name check goes through
 * normalizeCatalogText, then matches either substrings of that text or whole tokens from
 * tokenizeCatalogText. The synthetic categories are later recognized only by their fixed names.
 */
package com.raldelix.app.ui.screens.home

import com.raldelix.app.data.api.M3uCategory
import com.raldelix.app.data.api.M3uChannel
import com.raldelix.app.data.api.StreamType
import java.text.Normalizer

/**
 * defaultCategoryForTab tells synthetic categories from playlist ones solely by these exact names,
 * so a playlist category with the same name is treated as synthetic.
 */
internal const val ALL_MOVIES_CATEGORY_NAME = "All Movies"
internal const val FAVORITES_CATEGORY_NAME = "Favoris"
internal const val FEATURED_MOVIES_CATEGORY_NAME = "Nouveautes FR + EN ST AR"

internal fun findCategoryNameContainingChannel(
    channel: M3uChannel,
    tab: StreamType,
    categories: List<M3uCategory>
): String? {
    // Only categories of the given tab are searched and the earliest match in list order wins;
    // null when no category holds the channel id.
    return categories.firstOrNull {
        it.type == tab && it.channels.any { ch -> ch.id == channel.id }
    }?.name
}

/**
 * Lower priority values sort first, and ties sort by normalized name, so accents and punctuation
 * do not affect alphabetical order.
 */
internal fun sortMovieCategories(categories: List<M3uCategory>): List<M3uCategory> {
    return categories.sortedWith(
        compareBy<M3uCategory> { movieCategoryPriority(it.name) }
            .thenBy { normalizeCatalogText(it.name) }
    )
}

internal fun buildFavoritesCategory(
    currentTab: StreamType,
    categories: List<M3uCategory>,
    favoriteIds: Set<String>
): M3uCategory {
    // Categories of every type passed in are scanned, not only currentTab; a channel listed in
    // several categories is kept once, at its first position.
    val favoriteChannels = categories
        .asSequence()
        .flatMap { it.channels.asSequence() }
        .filter { it.id in favoriteIds }
        .distinctBy { it.id }
        .toList()

    // defaultCategoryForTab skips favorites by comparing against this name.
    return M3uCategory(FAVORITES_CATEGORY_NAME, currentTab, favoriteChannels)
}

internal fun buildFeaturedMoviesCategory(categories: List<M3uCategory>): M3uCategory? {
    // Example: "New FR" and "New EN ST AR" sharing channel id 7 yield a single copy of channel 7.
    val featuredChannels = categories
        .asSequence()
        .filter { isNewFrenchMovieCategory(it.name) || isNewEnglishArabicSubtitleCategory(it.name) }
        .flatMap { it.channels.asSequence() }
        .distinctBy { it.id }
        .toList()

    // Unlike the favorites category, an empty result yields null rather than an empty category.
    if (featuredChannels.isEmpty()) return null
    return M3uCategory(FEATURED_MOVIES_CATEGORY_NAME, StreamType.VOD, featuredChannels)
}

internal fun buildAllMoviesCategory(categories: List<M3uCategory>): M3uCategory? {
    val allMovies = categories
        .asSequence()
        .flatMap { it.channels.asSequence() }
        .distinctBy { it.id }
        .toList()

    if (allMovies.isEmpty()) return null
    return M3uCategory(ALL_MOVIES_CATEGORY_NAME, StreamType.VOD, allMovies)
}

internal fun defaultCategoryForTab(
    categories: List<M3uCategory>,
    currentTab: StreamType
): M3uCategory? {
    if (categories.isEmpty()) return null
    return when (currentTab) {
        StreamType.VOD -> {
            // Preference: a recently-added category, then one naming 2026, then the first
            // non-synthetic category, then All Movies, then featured, then anything but favorites.
            // Example: [Favoris, All Movies, Action] with no recent or 2026 match picks Action.
            categories.firstOrNull { isRecentAddedCategory(it.name) }
                ?: categories.firstOrNull { isYear2026Category(it.name) }
                ?: categories.firstOrNull { 
                    it.name != FAVORITES_CATEGORY_NAME && 
                    it.name != FEATURED_MOVIES_CATEGORY_NAME && 
                    it.name != ALL_MOVIES_CATEGORY_NAME 
                }
                ?: categories.firstOrNull { it.name == ALL_MOVIES_CATEGORY_NAME }
                ?: categories.firstOrNull { it.name == FEATURED_MOVIES_CATEGORY_NAME }
                ?: categories.firstOrNull { it.name != FAVORITES_CATEGORY_NAME }
                ?: categories.firstOrNull()
        }
        StreamType.LIVE -> {
            // Favorites is chosen only when it is the sole category.
            categories.firstOrNull { it.name != FAVORITES_CATEGORY_NAME } ?: categories.firstOrNull()
        }
        StreamType.SERIES -> {
            categories.firstOrNull()
        }
        else -> null
    }
}

/**
 * Checks run top to bottom and the first match wins, so "New FR 2026" gets -1, and an
 * Arabic-subtitle category never reaches the plain Arabic check.
 */
private fun movieCategoryPriority(name: String): Int = when {
    isYear2026Category(name) -> -1      // 2026 first
    isNewFrenchMovieCategory(name) -> 0      // 1. new FR
    isNewEnglishArabicSubtitleCategory(name) -> 1  // 2. new EN + AR ST
    isFrenchMovieCategory(name) -> 2         // 3. FR (old)
    isArabicSubtitleMovieCategory(name) -> 3 // 4. AR subtitle (old)
    isArabicMovieCategory(name) -> 4         // 5. AR (old)
    else -> 10                               // other
}

/**
 * Detects categories whose name includes "2026".
 */
private fun isYear2026Category(name: String): Boolean {
    val normalized = normalizeCatalogText(name)
    // Substring match on normalized text, so any longer digit run containing 2026 also qualifies.
    return normalized.contains("2026")
}

/**
 * Detects "recently added" categories: a token starting with recent/recen/recem
 * together with a token starting with ajout/added, or the token "add".
 */
private fun isRecentAddedCategory(name: String): Boolean {
    val tokens = tokenizeCatalogText(name)
    val hasRecent = tokens.any { it.startsWith("recent") || it.startsWith("recen") || it.startsWith("recem") }
    val hasAdded = tokens.any { it.startsWith("ajout") || it.startsWith("added") || it == "add" }
    return hasRecent && hasAdded
}

private fun isNewFrenchMovieCategory(name: String): Boolean {
    val normalized = normalizeCatalogText(name)
    // The keyword test is by substring on the normalized name, while the French test is by whole
    // token.
    return hasNewKeyword(normalized) && isFrenchMovieCategory(name)
}

/**
 * Detects New English categories with Arabic subtitles.
 */
private fun isNewEnglishArabicSubtitleCategory(name: String): Boolean {
    val normalized = normalizeCatalogText(name)
    return hasNewKeyword(normalized) &&
            hasEnglishKeyword(normalized) &&
            isArabicSubtitleMovieCategory(name)
}

private fun isFrenchMovieCategory(name: String): Boolean {
    val tokens = tokenizeCatalogText(name)
    return "fr" in tokens ||
            "vf" in tokens ||
            "french" in tokens ||
            "france" in tokens ||
            "francais" in tokens
}

/**
 * Detects categories where Arabic subtitle is present.
 */
private fun isArabicSubtitleMovieCategory(name: String): Boolean {
    val normalized = normalizeCatalogText(name)
    val tokens = tokenizeCatalogText(name)

    val hasArabic = hasArabicKeyword(normalized)

    // Phrase checks run on the space-separated normalized text, so "vost" also matches inside
    // "vostfr".
    val hasSubtitle =
        "st" in tokens ||
                "sub" in tokens ||
                "subs" in tokens ||
                "subtitle" in tokens ||
                "subtitles" in tokens ||
                normalized.contains("sous titrage") ||
                normalized.contains("sous titre") ||
                normalized.contains("vost") ||
                normalized.contains("sub ar") ||
                normalized.contains("st ar") ||
                normalized.contains("vost ar") ||
                normalized.contains("arab sub")

    return hasArabic && hasSubtitle
}

/**
 * Detects Arabic dubbed/standard Arabic categories, excluding Arabic subtitle only.
 */
private fun isArabicMovieCategory(name: String): Boolean {
    val normalized = normalizeCatalogText(name)
    return hasArabicKeyword(normalized) && !isArabicSubtitleMovieCategory(name)
}

private fun hasNewKeyword(normalized: String): Boolean {
    // These are substring tests, so "nouveau" also matches "nouveautes".
    return "new" in normalized ||
            "nouveau" in normalized ||
            "nouveaux" in normalized ||
            "recent" in normalized ||
            "latest" in normalized
}

private fun hasEnglishKeyword(normalized: String): Boolean {
    // Normalizing already normalized text leaves it unchanged, so callers may pass either form.
    val tokens = tokenizeCatalogText(normalized)
    return "en" in tokens ||
            "eng" in tokens ||
            "english" in tokens ||
            "vo" in tokens
}

private fun hasArabicKeyword(normalized: String): Boolean {
    val tokens = tokenizeCatalogText(normalized)
    return "ar" in tokens ||
            "arab" in tokens ||
            "arabe" in tokens ||
            "arabic" in tokens
}

private fun tokenizeCatalogText(value: String): Set<String> {
    // Tokens are deduplicated and unordered, so only the presence of a word can be tested, not its
    // position.
    return normalizeCatalogText(value)
        .split(" ")
        .filter { it.isNotBlank() }
        .toSet()
}

private fun normalizeCatalogText(value: String): String {
    // Example: "Nouveautés FR + EN ST-AR" becomes "nouveautes fr en st ar". NFD splits accented
    // letters into base letter plus combining mark, which the \p{M} pass removes; any remaining
    // non-ASCII letter turns into a space.
    return value
        .lowercase()
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .replace(Regex("\\p{M}+"), "")
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()
}
