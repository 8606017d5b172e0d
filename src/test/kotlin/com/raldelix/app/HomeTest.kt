/*
 * Drives the whole app from MainActivity against the test relay and asserts on the texts Home
 * shows. Each test starts on Home with a stored key through launchHome. restart clears the
 * in-memory PlaybackState, so anything seen after it must come from stored state.
 */
package com.raldelix.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import com.raldelix.app.data.AuthManager
import com.raldelix.app.data.api.StreamType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Browse, search, live preview and favourites, series and exit on Home, from MainActivity. */
class HomeTest : AppTestBase() {
    /**
     * After restart, the last film category and the last TV category come back, which is why Fast
     * Road and World News show without a category being clicked again.
     */
    @Test fun tabsShowTheirCategoriesAndThePickedOneComesBackAfterRestart() {
        launchHome()
        await("Le Grand Voyage")
        assertTrue(shows("Nouveautes FR + EN ST AR") && shows("All Movies") && shows("Favoris"))
        click("Action Movies")
        await("Fast Road")
        click("TV")
        await("Sport One")
        assertFalse(shows("Action Movies"))
        click("News")
        await("World News")
        click("Serie")
        await("Le Bureau")
        assertFalse(shows("News"))
        restart()
        await("Fast Road")
        click("TV")
        await("World News")
    }

    @Test fun searchFiltersEveryChannelOfTheTab() {
        launchHome()
        click("TV")
        await("Sport One")
        // The search field is found as the single node with a set-text action, and its whole text
        // is replaced for each query.
        rule.onNode(hasSetTextAction()).performTextReplacement("news")
        await("City News")
        assertTrue(shows("World News"))
        assertFalse(shows("Sport One"))
        rule.onNode(hasSetTextAction()).performTextReplacement("zzz")
        await("Aucun resultat pour 'zzz'")
    }

    @Test fun previewAndFavouritesSurviveRestart() {
        launchHome()
        click("TV")
        click("Sport Two")
        await("EN COURS")
        click("Ajouter aux Favoris")
        await("Retirer des Favoris")
        restart()
        await("Le Grand Voyage")
        click("TV")
        click("Favoris")
        await("Sport Two")
        assertFalse(shows("Sport One"))
        click("Sport Two")
        click("Retirer des Favoris")
        await("Ajouter aux Favoris")
        // Favourites are checked in AuthManager's store as well as on screen.
        assertTrue(AuthManager(context).getFavoriteIds(StreamType.LIVE).isEmpty())
    }

    @Test fun seriesShowsEpisodesFromTheRelayAndRetourOrBackClosesIt() {
        launchHome()
        click("Serie")
        click("Le Bureau")
        await("S1 E1 - Pilote")
        assertTrue(shows("S1 E2 - Retour") && shows("S2 E1 - Reprise"))
        // Exactly one episodes request for season 2 must reach the relay.
        assertEquals(1, TestRelay.requests.count { it.contains("/api/portal/series/episodes?") && it.contains("season=2") })
        click("Retour")
        await("Mer Calme")
        assertFalse(shows("S1 E1 - Pilote"))
        click("Mer Calme")
        await("S1 E1 - Depart")
        // Back closes the open series first, and the exit dialog must not appear.
        pressBack()
        await("Le Bureau")
        assertFalse(shows("S1 E1 - Depart") || shows("Quitter l'application ?"))
    }

    @Test fun backAsksBeforeLeaving() {
        launchHome()
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        pressBack()
        await("Quitter l'application ?")
        click("Annuler")
        rule.waitForIdle()
        // Cancel keeps the activity running; only the second back followed by Quitter finishes it.
        assertFalse(shows("Quitter l'application ?") || activity.isFinishing)
        pressBack()
        click("Quitter")
        rule.waitForIdle()
        assertTrue(activity.isFinishing)
    }
}
