package com.raldelix.app

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Test

/**
 * The app's start here (README): stubs/relay runs, MainActivity starts under Robolectric with the
 * stored base URL pointing at it, and the text of each screen reached is printed. With -Dkey=KEY
 * it also connects with that activation key. Not named *Test: only README's start command runs it.
 */
class StartApp : AppTestBase() {
    @Test fun start() {
        println("relay: ${TestRelay.baseUrl}")
        rule.mainClock.autoAdvance = false
        launch()
        printScreen("Splash")
        rule.mainClock.autoAdvance = true
        await("Connecter")
        printScreen("Login")
        val key = System.getProperty("key")?.takeIf { it.isNotBlank() } ?: return
        rule.onNode(hasSetTextAction()).performTextReplacement(key)
        rule.onNodeWithText("Connecter").performClick()
        rule.waitUntil(30_000) { shows("Categories") || shows("Login failed", substring = true) }
        await("Favoris")
        printScreen(if (shows("Categories")) "Home" else "Login")
    }

    private fun printScreen(name: String) = println("== $name: " + screenTexts().joinToString(" | "))
}
