/*
 * Holds one live channel record. Only name, stream_id and category_id must be present; every other
 * field may be null.
 */
package com.raldelix.app.data.api

data class LiveChannel(
    val num: Int?,
    val name: String,
    val stream_type: String?,
    val stream_id: Int,
    val stream_icon: String?,
    val epg_channel_id: String?,
    val added: String?,
    val category_id: String,
    val custom_sid: String?,
    val tv_archive: Int?,
    val direct_source: String?,
    val tv_archive_duration: Int?
)
