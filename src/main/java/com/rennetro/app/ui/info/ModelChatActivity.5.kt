package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class ModelChatActivity : AppCompatActivity(), TextToSpeech.OnInitListener {
    private var currentChatId: String = ""

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, ModelChatActivity::class.java)
        }
    }

    private fun shareCurrentConversation() {
        val shareMessages = currentConversationShareMessages()
        if (shareMessages.isEmpty()) {
            Toast.makeText(this, "还没有聊天内容，无法分享", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, "正在生成分享链接...", Toast.LENGTH_SHORT).show()
        thread {
            // Network, HTTP and JSON errors are all caught here and become a Toast with the
            // error's message, or a default text when the message is null.
            val result = runCatching {
                // 调用后端创建分享记录并返回 shareId
                val connection = openApiConnection("/api/chat/share", "POST")
                connection.doOutput = true
                val messagesArray = JSONArray()
                shareMessages.forEach { message ->
                    messagesArray.put(
                        JSONObject()
                            .put("role", message["role"])
                            .put("content", message["content"])
                    )
                }
                val body = JSONObject().put("messages", messagesArray)
                connection.outputStream.use {
                    // The body is written as UTF-8 bytes so Chinese text keeps its encoding. The
                    // use block closes the stream before the response is read.
                    it.write(body.toString().toByteArray(Charsets.UTF_8))
                }
                val responseText = readJsonResponse(connection)
                val payload = JSONObject(responseText)
                // The id is read from the top-level "id" first, then from "data.id". For example,
                // {"data":{"id":"abc"}} gives "abc". A blank value in both places ends in the
                // exception below.
                val shareId = payload.optString("id")
                    .trim()
                    .ifBlank {
                        payload.optJSONObject("data")
                            ?.optString("id")
                            .orEmpty()
                            .trim()
                    }
                // Throwing here makes runCatching report a failure, so this message is what the
                // failure Toast shows.
                if (shareId.isBlank()) {
                    throw IllegalStateException("分享链接生成失败")
                }
                "https://web.chatapp.example/share/$shareId"
            }
            // Toasts and startActivity must run on the main thread, so the result from the worker
            // thread is handed back here before any UI work.
            runOnUiThread {
                result.onSuccess { shareUrl ->
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, shareUrl)
                    }
                    startActivity(Intent.createChooser(shareIntent, "共享"))
                }.onFailure { error ->
                    Toast.makeText(this, error.message ?: "分享失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun currentConversationShareMessages()
            : List<Map<String, String>> {
        // 将本地消息转换为后端需要的 role/content 结构
        return ModelChatLocalStore.loadMessages(this, currentChatId)
            .filter { it.msgType == "text" }
            .mapNotNull { message ->
                val content = replyPlainText(message).trim()
                // Messages that are empty after trimming are dropped. If every message is dropped,
                // the share is refused before any request is made.
                if (content.isEmpty()) {
                    null
                } else {
                    // Every role other than "user", including unknown ones, is sent as
                    // "assistant".
                    val role = if (message.role == "user") "user" else "assistant"
                    mapOf("role" to role, "content" to content)
                }
            }
    }

    private fun confirmArchiveCurrentConversation() {
        if (!canManageCurrentConversation()) {
            Toast.makeText(this, "还没有聊天内容，无法归档", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("归档此对话")
            .setMessage("归档后，此对话将移至归档列表，不再显示在最近聊天中。")
            .setNegativeButton("取消", null)
            .setPositiveButton("确认归档") { _, _ ->
                archiveCurrentConversation()
            }
            .show()
    }

    private fun archiveCurrentConversation() {
        // The trimmed id is taken before the thread starts, so the request and the later removal
        // both use this id even if currentChatId changes in the meantime.
        val chatId = currentChatId.trim()
        if (chatId.isEmpty()) {
            Toast.makeText(this, "当前对话不可归档", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, "归档中...", Toast.LENGTH_SHORT).show()
        thread {
            val result = runCatching {
                // 调用后端归档接口
                val connection = openApiConnection("/api/chat/$chatId", "PATCH")
                connection.doOutput = true
                val body = JSONObject().put("isArchived", true)
                connection.outputStream.use {
                    it.write(body.toString().toByteArray(Charsets.UTF_8))
                }
                readJsonResponse(connection)
            }
            runOnUiThread {
                result.onSuccess {
                    handleConversationRemoved(chatId, "已归档")
                }.onFailure { error ->
                    Toast.makeText(
                        this,
                        error.message ?: "归档失败，请重试",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun confirmDeleteCurrentConversation() {
        if (!canManageCurrentConversation()) {
            Toast.makeText(this, "还没有聊天内容，无法删除", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("删除此对话")
            .setMessage("删除后将无法恢复，此对话会从聊天记录中永久移除。")
            .setNegativeButton("取消", null)
            .setPositiveButton("确认删除") { _, _ ->
                deleteCurrentConversation()
            }
            .show()
    }

    private fun deleteCurrentConversation() {
        val chatId = currentChatId.trim()
        if (chatId.isEmpty()) {
            Toast.makeText(this, "当前对话不可删除", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, "删除中...", Toast.LENGTH_SHORT).show()
        thread {
            val result = runCatching {
                // 调用后端删除接口
                val connection = openApiConnection("/api/chat/$chatId", "DELETE")
                // DELETE sends no body, so doOutput stays unset, unlike the PATCH and POST calls.
                readJsonResponse(connection)
            }
            runOnUiThread {
                result.onSuccess {
                    handleConversationRemoved(chatId, "已删除")
                }.onFailure { error ->
                    Toast.makeText(
                        this,
                        error.message ?: "删除失败，请重试",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun handleConversationRemoved(chatId: String, successMessage: String) {
        // 从本地列表移除对话，并刷新 UI
        val sessions = ModelChatLocalStore.loadSessionPreviews(this)
            .filterNot { it.chatId == chatId }
        // The saved list is rewritten without the removed id. An id that was not in the list
        // leaves the list unchanged.
        ModelChatLocalStore.replaceSessions(this, sessions)
        // If the removed chat is still the open one, a new session replaces it, so currentChatId
        // never points at a removed chat when the screens redraw below.
        if (currentChatId == chatId) {
            currentChatId = ModelChatLocalStore.createNewSession(this)
        }
        renderCurrentConversation()
        renderHistory()
        Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show()
    }

    private fun canManageCurrentConversation(): Boolean {
        // Managing needs both some messages and a matching entry in the saved session previews. If
        // either is missing, archive, delete and report are refused.
        if (currentConversationForwardMessages().isEmpty()) {
            return false
        }
        return ModelChatLocalStore.loadSessionPreviews(this)
            .any { it.chatId == currentChatId }
    }

    private fun presentConversationReportDialog() {
        if (!canManageCurrentConversation()) {
            Toast.makeText(this, "还没有聊天内容，无法报告", Toast.LENGTH_SHORT).show()
            return
        }
        val reasonOptions = listOf(
            "内容不准确",
            "内容违法违规",
            "包含隐私信息",
            "其他问题"
        )
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpInt(20), dpInt(12), dpInt(20), 0)
        }
        val radioGroup = RadioGroup(this).apply {
            orientation = RadioGroup.VERTICAL
        }
        reasonOptions.forEachIndexed { index, reason ->
            val radio = RadioButton(this).apply {
                // Each button gets a unique generated id so that checkedRadioButtonId maps to
                // exactly one button.
                id = View.generateViewId()
                text = reason
                // The first reason starts checked, so a reason is normally selected on submit.
                isChecked = index == 0
            }
            radioGroup.addView(radio)
        }
        val inputView = EditText(this).apply {
            hint = "补充说明（选填）"
            minLines = 3
            maxLines = 5
            gravity = Gravity.TOP or Gravity.START
        }
        container.addView(radioGroup)
        container.addView(
            inputView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpInt(12)
            }
        )
        AlertDialog.Builder(this)
            .setTitle("报告此对话")
            .setView(container)
            .setNegativeButton("取消", null)
            .setPositiveButton("提交") { _, _ ->
                val selectedId = radioGroup.checkedRadioButtonId
                // When nothing is checked, the id is -1, the lookup gives null and the reason is
                // empty, which leads to the Toast below.
                val selectedButton = radioGroup.findViewById<RadioButton>(selectedId)
                val reason = selectedButton?.text?.toString().orEmpty().trim()
                if (reason.isEmpty()) {
                    Toast.makeText(this, "请选择报告原因", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val details = inputView.text?.toString().orEmpty().trim()
                submitConversationReport(reason, details)
            }
            .show()
    }
}
