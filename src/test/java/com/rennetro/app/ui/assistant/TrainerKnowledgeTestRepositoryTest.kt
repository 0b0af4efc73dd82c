/*
 * Exercises the trainer knowledge repositories against the test backend as a signed-in user. The
 * first test ingests text, finds it listed with source "text", and runs a streamed test chat that
 * must quote only the sentence that answers the question. The second test runs a file through
 * upload, ingest, download under its original name, rename and delete. The third test checks that
 * a server error body becomes the exception message the repositories report.
 */
package com.rennetro.app.ui.assistant

import com.rennetro.app.AppTestRunner
import com.rennetro.app.TestUsers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class TrainerKnowledgeTestRepositoryTest {
    @Test
    fun ingestedTextIsInTheKnowledgeBaseAndFoundByTheTestChat() {
        TestUsers.signIn()
        val context = RuntimeEnvironment.getApplication()
        val text = "劳动合同的试用期最长不得超过六个月。加班费按工资的百分之一百五十支付。"
        // The second argument becomes the item's display name, as the next assertion shows.
        assertTrue(TrainerTextUploadRepository(context).ingestText(text, "劳动法要点").getOrThrow().success)
        val item = TrainerKnowledgeBaseRepository(context).fetchKnowledgeList().getOrThrow().single()
        assertEquals("劳动法要点" to "text", item.displayName to item.source)

        val reply = StringBuilder()
        var sources: Any? = null
        // The answer arrives through callbacks: text chunks through onDelta and a metadata map
        // through onMetadata. The assertions right after the call rely on these callbacks having
        // run by the time it returns.
        TrainerKnowledgeTestRepository(context).sendTestChat(
            messages = listOf(mapOf("role" to "user", "content" to "试用期最长多久？")),
            onDelta = { reply.append(it) },
            onMetadata = { sources = it["sourcesCount"] },
            onComplete = {}
        )
        assertTrue(reply.toString(), reply.contains("试用期最长不得超过六个月"))
        // The unrelated second sentence must not leak into the answer.
        assertTrue(!reply.contains("加班费"))
        // One source was used, matching the single ingested item.
        assertEquals(1, sources)
    }

    @Test
    fun uploadedKnowledgeFileIsDownloadedUnderItsNameRenamedAndDeleted() {
        TestUsers.signIn()
        val context = RuntimeEnvironment.getApplication()
        val files = TrainerFileUploadRepository(context)
        // The name contains a space and non-ASCII characters, and the download must give it back
        // unchanged.
        val upload = files.uploadFile("仲裁时效为一年。".toByteArray(), "仲裁 规则.txt", files.mimeTypeFor("txt")).getOrThrow()
        // Ingest reuses the fields the upload returned. They are nullable, hence `!!`.
        assertTrue(files.ingestFile(upload.fileName!!, upload.ossKey!!, upload.ossFileUrl!!, upload.ext!!, upload.fileSize!!).getOrThrow().success)
        val listed = files.fetchUploadedFiles().getOrThrow().single()
        // "fallback.txt" is passed in, yet the assertion expects the uploaded name, so the stored
        // name takes precedence when present.
        val download = files.downloadUploadedFile(listed.id, "fallback.txt").getOrThrow()
        assertEquals("仲裁 规则.txt" to "仲裁时效为一年。", download.fileName to String(download.data))

        val knowledge = TrainerKnowledgeBaseRepository(context)
        knowledge.renameKnowledgeItem(listed.id, "仲裁").getOrThrow()
        assertEquals("仲裁", knowledge.fetchKnowledgeList().getOrThrow().single().displayName)
        // Deleting the uploaded file also removes its knowledge item.
        files.deleteUploadedFile(listed.id).getOrThrow()
        assertTrue(knowledge.fetchKnowledgeList().getOrThrow().isEmpty())
    }

    @Test
    fun errorBodyBecomesTheShownMessage() {
        val context = RuntimeEnvironment.getApplication()
        // No session: the JSON error field is what the repository reports.
        assertEquals("未登录", TrainerKnowledgeBaseRepository(context).fetchKnowledgeList().exceptionOrNull()?.message)
        TestUsers.signIn()
        assertEquals("链接格式不正确", TrainerUrlUploadRepository(context).ingestUrl("ftp:/nowhere").exceptionOrNull()?.message)
        // The test chat shows a failed answer's raw body.
        val failure = runCatching {
            // Unlike the other repositories, sendTestChat throws instead of returning a Result, so
            // runCatching collects the failure for a blank question.
            TrainerKnowledgeTestRepository(context).sendTestChat(listOf(mapOf("role" to "user", "content" to " ")), {}, {}, {})
        }
        assertEquals("问题不能为空", failure.exceptionOrNull()?.message)
    }
}
