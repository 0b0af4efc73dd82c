/*
 * Exercises ModelChatLocalStore on the Robolectric application: sessions are filled through the
 * full save and through a single exchange, then listed, reloaded and checked against the title
 * that InfoLocalStore keeps.
 */
package com.rennetro.app.ui.info

import com.rennetro.app.AppTestRunner
import com.rennetro.app.info.InfoLocalStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class ModelChatLocalStoreTest {
    @Test
    fun sessionsAreStoredAndListedNewestFirst() {
        val context = RuntimeEnvironment.getApplication()
        val older = ModelChatLocalStore.createNewSession(context)
        // One padded step and one empty step: the later assertion expects only the trimmed,
        // non-empty step back.
        val message = ModelChatMessage("m1", "user", "text", "你好", 1_000L, steps = listOf(" 检索 ", ""))
        ModelChatLocalStore.saveConversation(context, older, " 合同审查 ", 1_000L, listOf(message))
        val newer = ModelChatLocalStore.createNewSession(context)
        // Only the question is passed; it comes back trimmed as the title, and the session then
        // holds a user message followed by an assistant message.
        ModelChatLocalStore.appendLocalExchange(context, newer, "  起诉状怎么写  ")
        // A session with no titled save stays out of the list.
        ModelChatLocalStore.createNewSession(context)

        val previews = ModelChatLocalStore.loadSessionPreviews(context)
        // The session filled last lists first, and titles are trimmed.
        assertEquals(listOf(newer to "起诉状怎么写", older to "合同审查"), previews.map { it.chatId to it.title })
        assertEquals(listOf(message.copy(steps = listOf("检索"))), ModelChatLocalStore.loadMessages(context, older))
        assertEquals(listOf("user", "assistant"), ModelChatLocalStore.loadMessages(context, newer).map { it.role })
        // The kept preview title follows the latest exchange, not the older titled save.
        assertEquals("起诉状怎么写", InfoLocalStore.storedLoopPreviewTitle(context))
    }
}
