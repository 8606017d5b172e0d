package com.raldelix.app

import com.raldelix.app.data.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** ApiClient.getXtreamApi against the relay stand-in's player_api.php. */
class XtreamTest {
    @Test fun loginListsLiveCategoriesAndStreamsAndRefusesBadCredentials() = runBlocking {
        val api = ApiClient.getXtreamApi(TestRelay.baseUrl)
        val key = AppTestBase.KEY
        assertEquals(1, api.login(key, key).userInfo?.auth)
        val categories = api.getLiveCategories(key, key)
        assertEquals(listOf("Sports", "News"), categories.map { it.categoryName })
        val news = api.getLiveStreams(key, key, categoryId = categories[1].categoryId)
        assertEquals(listOf("World News", "City News"), news.map { it.name })
        assertTrue(news.all { it.category_id == categories[1].categoryId && it.direct_source!!.startsWith(TestRelay.baseUrl) })
        assertEquals(5, api.getLiveStreams(key, key).size)
        assertEquals(0, api.login(key, "wrong").userInfo?.auth)
    }
}
