package com.raldelix.app

import com.raldelix.app.data.api.M3uCategory
import com.raldelix.app.data.api.M3uChannel
import com.raldelix.app.data.api.StreamType
import com.raldelix.app.data.api.normalizeStreamUrlForIdentity
import com.raldelix.app.data.api.stableChannelId
import com.raldelix.app.data.parser.M3uParser
import com.raldelix.app.ui.screens.home.buildAllMoviesCategory
import com.raldelix.app.ui.screens.home.buildFavoritesCategory
import com.raldelix.app.ui.screens.home.buildFeaturedMoviesCategory
import com.raldelix.app.ui.screens.home.defaultCategoryForTab
import com.raldelix.app.ui.screens.home.sortMovieCategories
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the browsing jobs rest on: catalogue order and defaults, playlist parsing, channel ids. */
class RulesTest {
    private fun ch(name: String, url: String = "http://h/$name") = M3uChannel(name, null, "g", url)
    private fun cat(name: String, vararg channels: M3uChannel) = M3uCategory(name, StreamType.VOD, channels.toList())

    @Test fun movieCategoriesOrderAndTabDefaults() {
        val names = listOf("Zoo", "AR Films", "Films AR ST", "FR Films", "New EN ST AR", "Nouveautés FR", "Top 2026", "Ébène")
        assertEquals(
            listOf("Top 2026", "Nouveautés FR", "New EN ST AR", "FR Films", "Films AR ST", "AR Films", "Ébène", "Zoo"),
            sortMovieCategories(names.map { cat(it) }).map { it.name },
        )
        val a = ch("a")
        val b = ch("b")
        val real = listOf(cat("Nouveautés FR", a), cat("Action", a, b))
        assertEquals(listOf(a), buildFeaturedMoviesCategory(real)!!.channels)
        assertNull(buildFeaturedMoviesCategory(listOf(cat("Action", a))))
        assertEquals(listOf(a, b), buildAllMoviesCategory(real)!!.channels)
        assertEquals(listOf(a), buildFavoritesCategory(StreamType.VOD, real, setOf(a.id)).channels)

        val favoris = cat("Favoris", a)
        val all = cat("All Movies", a)
        assertEquals("Recently Added", defaultCategoryForTab(listOf(favoris, cat("Top 2026"), cat("Recently Added")), StreamType.VOD)!!.name)
        assertEquals("Top 2026", defaultCategoryForTab(listOf(favoris, all, cat("Action"), cat("Top 2026")), StreamType.VOD)!!.name)
        assertEquals("Action", defaultCategoryForTab(listOf(favoris, all, cat("Action")), StreamType.VOD)!!.name)
        assertEquals("All Movies", defaultCategoryForTab(listOf(favoris, all), StreamType.VOD)!!.name)
        assertEquals("News", defaultCategoryForTab(listOf(favoris, cat("News")), StreamType.LIVE)!!.name)
        assertEquals("Favoris", defaultCategoryForTab(listOf(favoris, cat("Drama")), StreamType.SERIES)!!.name)
        assertNull(defaultCategoryForTab(emptyList(), StreamType.LIVE))
    }

    @Test fun parserTypesGroupsNamesAndPriority() {
        val parsed = M3uParser.parse(
            """
            #EXTM3U
            #EXTINF:-1 tvg-name="Ignored" group-title="AR | SERIES / SUB-ARED" series-id="7",Show S01E02
            http://h/series/7/1.mp4
            #EXTINF:-1 group-title="Sport Films",Match
            http://h/movie/m.mp4
            #EXTINF:-1 group-title="Trailing /",Clip
            http://h/clip.mkv
            #EXTINF:-1 tvg-name="Named" group-title="Arabic TV",
            http://h/live/1.ts
            #EXTINF:-1 group-title="Mixed",One
            http://h/series/2.mp4
            #EXTINF:-1 group-title="Mixed",Two
            http://h/vod/2.mp4
            #EXTINF:-1 group-title="France",Une
            http://h/x
            not a url
            """.trimIndent()
        )
        val byName = parsed.associateBy { it.name }
        assertEquals(listOf("Arabic TV", "France", "Sport Films", "Mixed", "SUB-ARED", "Trailing /"), parsed.map { it.name })
        assertEquals(StreamType.SERIES, byName.getValue("SUB-ARED").type)
        assertEquals("7", byName.getValue("SUB-ARED").channels.single().movieId)
        assertEquals("Show S01E02", byName.getValue("SUB-ARED").channels.single().name)
        // A live-sounding name blocks the film clue, and the URLs then decide.
        assertEquals(StreamType.VOD, byName.getValue("Sport Films").type)
        assertEquals(StreamType.VOD, byName.getValue("Trailing /").type)
        assertEquals("Named", byName.getValue("Arabic TV").channels.single().name)
        assertEquals(StreamType.LIVE, byName.getValue("Arabic TV").type)
        // One episode and one film: no majority, no name clue and a tie, so it falls to LIVE.
        assertEquals(StreamType.LIVE, byName.getValue("Mixed").type)
        assertEquals(1, byName.getValue("France").channels.size)
    }

    @Test fun stableIdIgnoresVolatileQueryKeysOnly() {
        assertEquals("http://h/a?ch=1#f", normalizeStreamUrlForIdentity("http://h/a?TOKEN=x&ch=1&expires=9#f"))
        assertEquals("http://h/a#f", normalizeStreamUrlForIdentity("http://h/a?token=1&sid#f"))
        assertEquals(stableChannelId("g", "n", "http://h/a?token=1"), stableChannelId(" g", "n ", "http://h/a?token=2"))
        assertNotEquals(stableChannelId("g", "n", "http://h/a?ch=1"), stableChannelId("g", "n", "http://h/a?ch=2"))
        assertNotEquals(stableChannelId("ab", "c", "u"), stableChannelId("a", "bc", "u"))
    }
}
