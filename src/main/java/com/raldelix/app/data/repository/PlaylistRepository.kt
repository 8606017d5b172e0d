package com.raldelix.app.data.repository

private const val TAG = "IPTV_TIMING"

/** Formata tamanho em bytes para exibição (ex.: "45.2 KB", "1.2 MB"). */
internal fun formatBytes(bytes: Long): String {
    // Zero and negative sizes both display as "0 KB".
    if (bytes <= 0) return "0 KB"
    val units = listOf("B", "KB", "MB", "GB")
    var value = bytes.toDouble()
    var unitIndex = 0
    // Stops at GB, so larger sizes stay in GB with bigger numbers.
    while (value >= 1024 && unitIndex < units.lastIndex) {
        value /= 1024
        unitIndex++
    }
    // Bytes and values of 100 or more show no decimals; e.g. 1536 bytes gives "1.5 KB".
    val decimals = when {
        value >= 100 -> 0
        unitIndex == 0 -> 0
        else -> 1
    }
    return "%.${decimals}f %s".format(value, units[unitIndex])
}
