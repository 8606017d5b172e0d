package com.raldelix.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.raldelix.app.data.AuthManager
import com.raldelix.app.data.PlaybackState
import com.raldelix.app.ui.screens.player.LivePlaybackHolder
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith

/** Launches MainActivity as the host does, with the stored base URL pointing at stubs/relay. */
@RunWith(AndroidJUnit4::class)
abstract class AppTestBase {
    // Coroutines resume on the test's main thread, as on a device they resume on the UI thread
    // (the default unconfined dispatcher would go on in the thread that resumed them).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    lateinit var scenario: ActivityScenario<MainActivity>
    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun pointAtRelay() {
        PlaybackState.reset()
        AuthManager(context).setBaseUrl(TestRelay.baseUrl)
    }

    @After fun closeApp() {
        if (::scenario.isInitialized) scenario.close()
        LivePlaybackHolder.release()
    }

    /** Starts with an activation key stored, so the app opens on Home. */
    fun launchHome() {
        AuthManager(context).saveToken(KEY)
        launch()
        await("Categories")
    }

    fun click(text: String) = rule.onAllNodesWithText(text)[0].performClick()

    fun pressBack() {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Closes the app and starts it again, as a new process would (in-memory state gone). */
    fun restart() {
        scenario.close()
        PlaybackState.reset()
        launch()
    }

    fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    fun await(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) {
        try {
            rule.waitUntil(timeoutMs) { shows(text, substring) }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("'$text' not shown; the screen shows: " + screenTexts().joinToString(" | "), e)
        }
    }

    fun screenTexts(): List<String> =
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    companion object {
        const val KEY = "DEMO-KEY-1234"
    }
}
