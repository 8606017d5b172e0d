package com.raldelix.app.ui.session

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.raldelix.app.data.AuthManager
import com.raldelix.app.data.api.M3uCategory
import com.raldelix.app.data.api.StreamType

/**
 * Session-scoped cache for M3U category browsing.
 */
class BrowsingSessionViewModel(private val authManager: AuthManager) : ViewModel() {

    /** Per-tab last-browsed category display name (e.g. "Sports"). */
    private val memory = mutableMapOf<StreamType, String>()

    /** Last non-empty category list remembered in this session. */
    private var cachedCategories: List<M3uCategory> = emptyList()

    init {
        // Restore persisted last-browsed category names for every tab.
        StreamType.entries.forEach { tab ->
            authManager.getLastBrowsedCategoryName(tab)?.let { memory[tab] = it }
        }
    }

    // ── Last-selected M3U category (per tab) ─────────────────────────────────

    /**
     * Returns the remembered category name for [tab], loading it from [authManager]
     * when not cached; null if none is stored.
     */
    fun peekBrowseCategoryName(tab: StreamType): String? {
        memory[tab]?.let { return it }
        // A null result is not cached, so a tab with nothing stored reads from authManager again
        // on every call.
        return authManager.getLastBrowsedCategoryName(tab)?.also { memory[tab] = it }
    }

    /**
     * Persists the user's last-selected category name for [tab].
     * Null or blank names are ignored.
     */
    fun rememberBrowse(tab: StreamType, categoryName: String?) {
        // Blank names are dropped, so an empty selection never overwrites the remembered name in
        // memory or in storage.
        if (categoryName.isNullOrBlank()) return
        memory[tab] = categoryName
        authManager.saveLastBrowsedCategoryName(tab, categoryName)
    }

    // ── Category list cache ──────────────────────────────────────────────────

    /** Cached category list, or empty when not yet loaded this session. */
    fun peekCategories(): List<M3uCategory> = cachedCategories

    /** Stores the given category list for reuse; empty lists are ignored. */
    fun rememberCategories(categories: List<M3uCategory>) {
        // An empty list never replaces a stored one, so an empty load keeps the last non-empty
        // list for this session.
        if (categories.isNotEmpty()) cachedCategories = categories
    }

    /**
     * Clears all session cache and removes persisted category names.
     */
    fun clearSession() {
        memory.clear()
        cachedCategories = emptyList()
        // Persisted names are removed too, otherwise peekBrowseCategoryName would reload them
        // after the clear.
        authManager.clearLastBrowsedCategoryNames()
    }

    class Factory(private val authManager: AuthManager) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            BrowsingSessionViewModel(authManager) as T
    }
}
