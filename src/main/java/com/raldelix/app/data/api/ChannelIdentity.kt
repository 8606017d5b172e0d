/*
 * Derives stable channel IDs by hashing the group, the name and a stream URL stripped of
 * session-style query parameters. Rotating tokens therefore leave the ID unchanged.
 * withStableChannelIds applies this to each channel in every category.
 */
package com.raldelix.app.data.api

import java.security.MessageDigest

/** Query params thường là token / session. */
private val VOLATILE_QUERY_KEYS =
    setOf(
        "token", "session", "ts", "sid", "jwt", "expire", "expires", "sign",
        "auth", "key", "access_token", "refresh", "hash", "signature", "rnd", "random", "nonce", "valid",
    )

/**
 * Chuẩn hóa URL stream: bỏ volatile query, giữ nguyên phần còn lại (kể cả fragment).
 */
fun normalizeStreamUrlForIdentity(url: String): String {
    val trimmed = url.trim()
    if (trimmed.isEmpty()) return trimmed
    val hashIdx = trimmed.indexOf('#')
    val beforeHash = if (hashIdx >= 0) trimmed.substring(0, hashIdx) else trimmed
    val qIdx = beforeHash.indexOf('?')
    if (qIdx < 0) return trimmed
    val base = beforeHash.substring(0, qIdx)
    val query = beforeHash.substring(qIdx + 1)
    val frag = if (hashIdx >= 0) trimmed.substring(hashIdx) else ""
    if (query.isEmpty()) return base + frag
    val kept =
        query
            .split("&")
            .asSequence()
            .map { it.trim() }
            .filter { part ->
                val eq = part.indexOf('=')
                // Keys match case-insensitively, and a part without '=' counts as a bare key, so
                // both "Token=1" and "sid" are dropped.
                val key = (if (eq >= 0) part.substring(0, eq) else part).lowercase()
                key !in VOLATILE_QUERY_KEYS
            }
            .toList()
    val rebuilt = base + if (kept.isNotEmpty()) "?" + kept.joinToString("&") else ""
    return rebuilt + frag
}

/**
 * ID ổn định từ nhóm + tên hiển thị + URL đã chuẩn hóa (SHA-256, dạng hex).
 */
fun stableChannelId(
    group: String,
    name: String,
    streamUrl: String,
): String {
    // NUL separators keep fields apart, so group "ab" with name "c" hashes differently from group
    // "a" with name "bc".
    val payload = "${group.trim()}\u0000${name.trim()}\u0000${normalizeStreamUrlForIdentity(streamUrl)}"
    val digest = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { b -> "%02x".format(b) }
}

fun M3uChannel.withStableId(): M3uChannel = copy(id = stableChannelId(group, name, streamUrl))

fun List<M3uCategory>.withStableChannelIds(): List<M3uCategory> =
    map { cat ->
        cat.copy(
            channels =
                cat.channels.map { ch ->
                    runCatching { ch.withStableId() }.getOrElse { ch }
                },
        )
    }
