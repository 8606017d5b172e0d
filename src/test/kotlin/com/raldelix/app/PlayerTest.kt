/*
 * Checks full-screen playback by counting the stream requests the relay receives and by sending
 * raw key events through MainActivity.dispatchKeyEvent, so the live player's key handler runs as
 * it would on a device.
 */
package com.raldelix.app

import android.os.Looper
import android.view.KeyEvent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Full-screen playback of films, episodes and live channels, and the live player's keys. */
class PlayerTest : AppTestBase() {
    /** Waits until the player has asked the relay for [path] once more than [before] times. */
    private fun awaitStream(path: String, before: Int) = rule.waitUntil(20_000) {
        // Advancing the main looper by 50 ms per check lets the player's posted work run under
        // Robolectric while the test waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        TestRelay.count("GET $path") > before
    }

    private fun key(code: Int) {
        scenario.onActivity {
            // Down and up are sent as a pair, as a remote would send them, so the activity's
            // swallowing of a consumed key's up is exercised too.
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        rule.waitForIdle()
    }

    @Test fun filmAndEpisodePlayTheirOwnStreamAndBackRestoresHome() {
        launchHome()
        click("Action Movies")
        // The count is taken before the click, so only a new request for the film satisfies
        // awaitStream.
        val film = TestRelay.count("GET /movie/night-chase.mp4")
        click("Night Chase")
        awaitStream("/movie/night-chase.mp4", film)
        assertFalse(shows("Categories"))
        pressBack()
        await("Fast Road")
        assertFalse(shows("Le Grand Voyage"))

        click("Serie")
        click("Le Bureau")
        await("S1 E2 - Retour")
        val episode = TestRelay.count("GET /api/portal/stream?")
        click("S1 E2 - Retour")
        awaitStream("/api/portal/stream?", episode)
        // The most recent stream request must name this episode; earlier requests do not count.
        assertTrue(TestRelay.requests.last { it.startsWith("GET /api/portal/stream?") }.contains("mt=series&cmd=ep-101-1-2"))
        pressBack()
        await("S1 E1 - Pilote")
        assertTrue(shows("Retour") && shows("Le Bureau"))
    }

    @Test fun liveKeysSwitchWrapAndPickFromTheOverlay() {
        launchHome()
        click("TV")
        click("Sport Two")
        await("EN COURS")
        // The first click shows the preview, and the second opens full screen.
        click("Sport Two")
        rule.waitUntil(10_000) { !shows("Categories") }
        assertTrue(shows("Sport Two"))

        val three = TestRelay.count("GET /live/sport3.ts")
        key(KeyEvent.KEYCODE_CHANNEL_UP)
        await("Sport Three")
        awaitStream("/live/sport3.ts", three)
        // The next key press from Sport Three wraps round to Sport One.
        key(KeyEvent.KEYCODE_DPAD_UP)
        await("Sport One")

        // Center opens the overlay, whose title text is checked; down and then center picks Sport
        // Two and closes it.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        await("تغيير القناة")
        assertTrue(shows("Sport Three") && shows("S"))
        val two = TestRelay.count("GET /live/sport2.ts")
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        awaitStream("/live/sport2.ts", two)
        assertFalse(shows("تغيير القناة") || shows("Sport One"))

        key(KeyEvent.KEYCODE_DPAD_CENTER)
        await("تغيير القناة")
        // The first back closes only the overlay, and the second leaves the player.
        key(KeyEvent.KEYCODE_BACK)
        assertFalse(shows("تغيير القناة") || shows("Categories"))
        key(KeyEvent.KEYCODE_BACK)
        await("Categories")
    }
}
