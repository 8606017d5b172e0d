/*
 * Holds one episode of a series: its number, its name and its cmd string.
 */
package com.raldelix.app.data.api

data class SeriesEpisode(val episodeNum: Int, val name: String, val cmd: String)
