/*
 * Turns a category name into a URL-safe Base64 route segment and back, so any name can sit in a
 * path. A dash stands for no category. Decoding returns null for blank, dash or malformed input.
 */
package com.raldelix.app.ui.navigation

import android.util.Base64

object BrowseKeyCodec {

    private const val EMPTY = "-"

    fun encode(categoryName: String?): String {
        if (categoryName.isNullOrBlank()) return EMPTY
        val bytes = categoryName.toByteArray(Charsets.UTF_8)
        return Base64.encodeToString(
            bytes,
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
    }

    fun decode(segment: String?): String? {
        val trimmed = segment?.trim().orEmpty()
        if (trimmed.isEmpty() || trimmed == EMPTY) return null
        return runCatching {
            String(
                Base64.decode(
                    trimmed,
                    Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
                ),
                Charsets.UTF_8,
            )
        }.getOrNull()
    }
}
