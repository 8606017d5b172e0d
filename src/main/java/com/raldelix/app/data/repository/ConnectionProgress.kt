/*
 * Holds one connection step: the fraction done, a heading and optional detail text.
 */
package com.raldelix.app.data.repository

data class ConnectionProgress(
    val progress: Float,
    val title: String,
    val detail: String? = null,
)
