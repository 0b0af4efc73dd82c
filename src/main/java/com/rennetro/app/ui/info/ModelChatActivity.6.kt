package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class ModelChatActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

    lateinit var currentChatId: String

    private var webSearchEnabled = false
    private var privateKbEnabled = true

    @Volatile
    private var currentModelStreamThread: Thread? = null

    @Volatile
    private var currentModelConnection: HttpURLConnection? = null

    @Volatile
    private var modelStreamCancelled = false

    @Volatile
    private var lastCancelledAssistantMsgId: String? = null
    private var streamingAutoScroll = false

    private fun submitConversationReport(reason: String, details: String) {
        val chatId = currentChatId.trim()
        // A chat id made only of whitespace is treated as missing.
        if (chatId.isEmpty() || reason.isBlank()) {
            Toast.makeText(this, "缺少报告信息", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, "提交中...", Toast.LENGTH_SHORT).show()
        thread {
            val result = runCatching {
                val connection = openApiConnection("/api/chat/report", "POST")
                connection.doOutput = true
                val payload = JSONObject()
                    .put("chatId", chatId)
                    .put("reason", reason)
                    .put("details", details)
                connection.outputStream.use { output ->
                    output.write(payload.toString().toByteArray(Charsets.UTF_8))
                }
                readJsonResponse(connection)
            }
            runOnUiThread {
                if (result.isSuccess) {
                    Toast.makeText(this, "提交成功", Toast.LENGTH_SHORT).show()
                }
                result.onFailure {
                    Toast.makeText(this, it.message ?: "提交失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    internal fun verifyLawForReply(message: ModelChatMessage) {
        val docContent = extractDocContent(message.text)
        if (!docContent.isNullOrBlank()) {
            val verifyText = "请作为法律审计专家，严格核查以下文书中引用法条的准确性：\n\n$docContent"
            val history = modelHistoryMessages("").toMutableList()
            // A trailing user entry with empty content is dropped so the verification prompt is
            // not preceded by an empty user turn.
            if (history.lastOrNull()?.get("role") == "user" && history.lastOrNull()?.get("content").isNullOrEmpty()) {
                history.removeAt(history.lastIndex)
            }
            history.add(mapOf("role" to "user", "content" to verifyText))

            val responseMsgId = "verify-${UUID.randomUUID()}"
            appendModelAssistantPlaceholderMessage(responseMsgId, "", listOf("正在对比国家现行法律法规执行核查..."))
            startModelStream(responseMsgId, verifyText, history, JSONArray(), mapOf("isVerifyOnly" to true))
        } else {
            Toast.makeText(this, "未找到文档内容", Toast.LENGTH_SHORT).show()
        }
    }

    private fun appendModelAssistantPlaceholderMessage(msgId: String, placeholder: String, steps: List<String>) {
        val modelMessages = ModelChatLocalStore.loadMessages(this, currentChatId).toMutableList()
        modelMessages += ModelChatMessage(
            id = msgId,
            role = "assistant",
            type = "text",
            text = placeholder,
            createdAt = System.currentTimeMillis(),
            status = "streaming",
            steps = steps
        )
        persistModelConversation(modelMessages)
        streamingAutoScroll = true
        setModelResponseStreaming(true)
        renderCurrentConversation(scrollToTail = true)
    }

    private fun startModelStream(assistantMsgId: String, userRawInput: String, history: List<Map<String, String>>, userFiles: JSONArray = JSONArray(), extraPayload: Map<String, Any?>? = null) {
        setModelResponseStreaming(true)
        modelStreamCancelled = false
        currentModelStreamThread = thread(name = "model-chat-stream") {
            var connection: HttpURLConnection? = null
            val result = runCatching {
                connection = openApiConnection("/api/chat/medlaw-graph", "POST").apply {
                    doOutput = true
                    // A read timeout of 0 means the read waits with no limit, so a long pause
                    // between stream events never fails the request by itself.
                    readTimeout = 0
                    setRequestProperty("Accept", "text/event-stream")
                }
                currentModelConnection = connection
                val payload = JSONObject()
                    .put("chatId", currentChatId)
                    .put("model", "Thinking")
                    .put("stream", true)
                    .put("webSearch", webSearchEnabled)
                    .put("privateKb", privateKbEnabled)
                    .put("userRawInput", userRawInput)
                    .put("userFiles", userFiles)
                
                // Extra fields are applied after the fixed ones, so they can override any of them
                // except "messages", which is written afterwards.
                extraPayload?.forEach { (k, v) -> payload.put(k, v) }

                payload.put("messages", JSONArray().apply {
                    history.forEach { msg ->
                        put(JSONObject().put("role", msg["role"]).put("content", msg["content"]))
                    }
                })
                connection?.outputStream?.use { output ->
                    output.write(payload.toString().toByteArray(Charsets.UTF_8))
                }
                // A null connection yields -1, which fails the status check below.
                val code = connection?.responseCode ?: -1
                if (code !in 200..299) {
                    val detail = connection?.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                    throw IllegalStateException(detail.ifBlank { "模型接口调用失败" })
                }

                val accumulated = StringBuilder()
                var lastFlushAt = System.nanoTime()
                connection?.inputStream?.bufferedReader(Charsets.UTF_8)?.useLines { lines ->
                    for (rawLine in lines) {
                        // The cancel flag and interrupt are only checked between lines, so a read
                        // that is blocked waiting for the next line is not interrupted by either.
                        if (modelStreamCancelled || Thread.currentThread().isInterrupted) break
                        val line = rawLine.trim()
                        // Server-sent event comment lines start with ":" and carry no data.
                        if (line.isEmpty() || line.startsWith(":")) continue
                        if (!line.startsWith("data:")) continue
                        val data = line.removePrefix("data:").trim()
                        // "[DONE]" marks the end of the stream, so reading stops even if the
                        // connection stays open.
                        if (data == "[DONE]") break
                        // A data line that isn't valid JSON is skipped instead of ending the
                        // stream.
                        val event = runCatching { JSONObject(data) }.getOrNull() ?: continue
                        
                        // "step" is used first, and "reasoning" only when "step" is blank.
                        val stepContent = event.optString("step").ifBlank { event.optString("reasoning") }.trim()
                        if (stepContent.isNotEmpty()) {
                            runOnUiThread { appendAssistantStep(assistantMsgId, stepContent) }
                        }

                        // The text chunk is taken from "result" first, then
                        // choices[0].delta.content, then choices[0].message.content; empty strings
                        // fall through to the next source and end as "".
                        val delta = event.optString("result").ifEmpty {
                            event.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("delta")?.optString("content")?.ifEmpty { null }
                            ?: event.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")?.optString("content")?.ifEmpty { null }
                            ?: ""
                        }
                        if (delta.isNotEmpty()) {
                            accumulated.append(delta)
                            val now = System.nanoTime()
                            // Nanoseconds are converted to seconds, so 500_000_000 ns becomes 0.5.
                            val intervalSeconds = (now - lastFlushAt) / 1_000_000_000.0
                            val requiredInterval = modelStreamFlushInterval(accumulated.length)
                            
                            // UI updates are throttled. The text is copied first because the
                            // builder keeps growing on this thread while the UI callback runs
                            // later.
                            if (intervalSeconds >= requiredInterval) {
                                val textSnapshot = accumulated.toString()
                                runOnUiThread { updateModelAssistantMessage(assistantMsgId, textSnapshot, false) }
                                lastFlushAt = now
                            }
                        }
                    }
                }
                accumulated.toString()
            }
            // This cleanup runs after the runCatching block whether the stream succeeded, failed
            // or was cancelled.
            connection?.disconnect()
            currentModelConnection = null
            currentModelStreamThread = null
            runOnUiThread {
                // A stop matching this message's id counts as a user cancel even after the flag
                // has been reset. The id is cleared so the match applies only once.
                val cancelledByUser = modelStreamCancelled || lastCancelledAssistantMsgId == assistantMsgId
                if (lastCancelledAssistantMsgId == assistantMsgId) lastCancelledAssistantMsgId = null
                setModelResponseStreaming(false)
                result.onSuccess { finalText ->
                    if (!cancelledByUser) {
                        // A stream that ends without any text is shown with the same message as a
                        // failure.
                        val content = finalText.ifBlank { "请求失败，请稍后重试" }
                        updateModelAssistantMessage(assistantMsgId, content, true)
                    }
                }.onFailure { error ->
                    if (!cancelledByUser) {
                        updateModelAssistantMessage(assistantMsgId, "请求失败，请稍后重试", true)
                        Toast.makeText(this, error.message ?: "模型回复失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, ModelChatActivity::class.java)
    }
}
