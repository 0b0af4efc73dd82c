/*
 * Drives FavoriteRepository against the favorites server at TestUsers.baseUrl. A favorite is
 * posted over plain HTTP, and the repository caches it from the request and the server's reply.
 * The test then lists, retags and deletes it, checking both the server and the local cache after
 * each step. The signed-in session is saved through AuthSessionStore before the repository is
 * built, and every later call runs under that session.
 */
package com.rennetro.app.ui.info

import com.rennetro.app.AppTestRunner
import com.rennetro.app.TestUsers
import com.rennetro.app.auth.AuthSessionStore
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class FavoriteRepositoryTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /** POST /api/favorites as the chat screens send it; returns the answer's text. */
    private fun postFavorite(token: String, body: String): String {
        // Posting over HttpURLConnection rather than through the repository means the cached item
        // can only come from what cacheCreatedFavorite is handed; inputStream throws on an error
        // status, so a refused post fails the test here.
        val connection = URL("${TestUsers.baseUrl}/api/favorites").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }

    /** The cache store is one per process, opened on the first test's application: each test starts as a fresh install. */
    @Before
    fun freshCache() {
        // Sets the private static field instance to null by reflection, so the next
        // FavoriteRepository opens its store on this test's application instead of reusing one
        // bound to an earlier test's application.
        FavoriteCacheStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun favoriteIsCreatedListedRetaggedAndDeleted() {
        val user = TestUsers.byPhone()
        AuthSessionStore.save(context, user.token, user.id)
        val repository = FavoriteRepository(context)
        val request = JSONObject()
            .put("kind", "text")
            .put("source", "chat_message")
            .put("title", "周五开会")
            .put("summary", "周五开会")
            .put("payload", JSONObject().put("kind", "text").put("text", "周五开会").put("senderName", "Mool"))
            .put("tags", JSONArray().put("工作"))
            .toString()
        // Both the raw request and the server's answer go in. The cache then holds exactly one
        // item: title from title, sender from payload.senderName, tag text from the one entry in
        // tags.
        repository.cacheCreatedFavorite(request, postFavorite(user.token, request))
        val created = repository.fetchCachedItems().getOrThrow().single()
        assertEquals(listOf("周五开会", "Mool", "工作"), listOf(created.title, created.senderName, created.tagText))

        // The server's list must contain the same single id that was cached, so cache and server
        // agree on the item's identity.
        val listed = repository.fetchRemoteFavoriteItems().getOrThrow()
        assertEquals(listOf(created.id), listed.map { it.id })

        // The tag is sent with spaces on both sides; the server list and the TAG-filtered cache
        // must both show it trimmed.
        assertTrue(repository.updateFavoriteTag(created.id, " 生活 ").getOrThrow())
        assertEquals("生活", repository.fetchRemoteFavoriteItems().getOrThrow().single().tagText)
        assertEquals("生活", repository.fetchCachedItems(FavoriteRepository.FilterCategory.TAG).getOrThrow().single().tagText)

        // A successful delete answers true and removes the item from both the server list and the
        // cache.
        assertTrue(repository.deleteFavorite(created.id).getOrThrow())
        assertTrue(repository.fetchRemoteFavoriteItems().getOrThrow().isEmpty())
        assertTrue(repository.fetchCachedItems().getOrThrow().isEmpty())
        // Gone on the server, so a second delete is refused and reported as false.
        assertEquals(false, repository.deleteFavorite(created.id).getOrThrow())
    }
}
