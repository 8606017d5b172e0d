package com.raldelix.app

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.raldelix.app.data.AuthManager
import com.raldelix.app.data.api.M3uChannel
import com.raldelix.app.data.api.StreamType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.io.IOException

/** Start, login, quick start, reconnect, disconnect and the crash log, from MainActivity. */
class SessionTest : AppTestBase() {
    private val auth get() = AuthManager(context)

    private fun connect(key: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(key)
        rule.onNodeWithText("Connecter").performClick()
    }

    @Test fun startGoesToLoginWithoutKeyAndHomeWithOne() {
        launch()
        await("Connecter")
        scenario.close()
        auth.saveToken(KEY)
        launch()
        await("Action Movies")
        assertFalse(shows("Connecter"))
    }

    @Test fun loginWithListedKeyReachesHomeWithThePlaylist() {
        launch()
        await("Connecter")
        connect(KEY)
        await("Categories")
        await("Action Movies")
        rule.onNodeWithText("TV").performClick()
        await("Sports")
        assertEquals(KEY, auth.getToken())
    }

    @Test fun refusedEmptyOrUnreachableLoginStaysOnLogin() {
        launch()
        await("Connecter")
        connect("  ")
        assertEquals(2, rule.onAllNodes(hasText("Entrez votre clé d'activation")).fetchSemanticsNodes().size)
        connect("NOT-A-KEY")
        await("Invalid activation key", substring = true)
        assertNull(auth.getToken())
        scenario.close()
        auth.setBaseUrl("http://127.0.0.1:1")
        launch()
        await("Connecter")
        rule.onNode(hasSetTextAction()).assert(hasText("NOT-A-KEY"))
        connect(KEY)
        rule.waitUntil(20_000) { !shows("Connexion...") }
        assertTrue(shows("Connecter"))
        assertFalse(shows("Categories"))
        assertNull(auth.getToken())
    }

    @Test fun quickStartShowsHomeFromTheCacheWithoutDownload() {
        launch()
        await("Connecter")
        connect(KEY)
        await("Action Movies")
        // The next start can't reach any server: what Home shows comes from the caches.
        auth.setBaseUrl("http://127.0.0.1:1")
        restart()
        await("Action Movies")
        rule.onNodeWithText("TV").performClick()
        await("Sports")
        // A cache write that fails midway leaves no partial file to be read back as a cache.
        assertFalse(auth.savePlaylistCacheStream { it.write("[{"); throw IOException("cut") })
        assertNull(auth.getPlaylistCacheFileIfExists())
    }

    @Test fun reconnectKeepsTheKeyAndDownloadsAfresh() {
        auth.saveToken(KEY)
        auth.saveLastActivationCode(KEY)
        launch()
        await("Action Movies")
        rule.onNodeWithText("R").performClick()
        await("Connecter")
        rule.onNode(hasSetTextAction()).assert(hasText(KEY))
        assertNull(auth.getToken())
        val downloads = TestRelay.count("GET /api/playlist")
        rule.onNodeWithText("Connecter").performClick()
        await("Action Movies")
        assertEquals(downloads + 1, TestRelay.count("GET /api/playlist"))
    }

    @Test fun disconnectWipesKeyFavouritesAndSettings() {
        auth.saveToken(KEY)
        auth.saveLastActivationCode(KEY)
        auth.toggleFavorite(M3uChannel("Sport One", null, "Sports", "http://x/live/sport1.ts", type = StreamType.LIVE))
        launch()
        await("Action Movies")
        rule.onNodeWithText("D").performClick()
        await("Connecter")
        rule.onNode(hasSetTextAction()).assert(hasText(""))
        assertNull(auth.getToken())
        assertTrue(auth.getFavoriteIds(StreamType.LIVE).isEmpty())
        assertEquals("http://203.0.113.10:4000", auth.getBaseUrl())
    }

    @Test fun uncaughtExceptionWritesCrashLogAndReachesPreviousHandler() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var reached: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> reached = e }
        try {
            launch()
            val boom = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            val log = File(context.filesDir, "last_crash.log").readText()
            assertTrue(log, log.contains("type=java.lang.IllegalStateException") && log.contains("message=boom"))
            assertEquals(boom, reached)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
