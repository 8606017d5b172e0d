/*
 * Two player backends, each with a short string key.
 */
package com.raldelix.app.data

enum class PlayerType(val key: String) {
    EXOPLAYER("exo"),
    VLC("vlc");
}
