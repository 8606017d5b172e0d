/*
 * Holds one season's number and name, and its episodeCount as a plain stored value.
 */
package com.raldelix.app.data.api

data class SeriesSeason(val seasonNum: Int, val name: String, val episodeCount: Int)
