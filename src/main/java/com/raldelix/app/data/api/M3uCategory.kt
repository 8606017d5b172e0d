package com.raldelix.app.data.api

/** A named group of channels of one stream type. */
data class M3uCategory(val name: String, val type: StreamType, val channels: List<M3uChannel>)
