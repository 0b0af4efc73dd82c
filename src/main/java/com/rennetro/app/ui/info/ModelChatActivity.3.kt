package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.rennetro.app.R
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityModelChatBinding
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class ModelChatActivity :
    AppCompatActivity(),
    TextToSpeech.OnInitListener {
    internal lateinit var binding: ActivityModelChatBinding
    private var conversationMorePopup: PopupWindow? = null
    internal lateinit var repository: FriendChatRepository
    private var tts: TextToSpeech? = null
    private var pendingForwardReply: ModelChatMessage? = null

    internal var currentChatId: String? = null
    private var sessionToken: String = ""
    /**
     * Registered as a property initializer because result launchers must be registered before the
     * activity starts. A cancelled picker drops the pending reply so it cannot be forwarded later
     * by mistake.
     */
    private val selectChatLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) {
                pendingForwardReply = null
                return@registerForActivityResult
            }
            val target = SelectChatActivity.parseSelectedTarget(result.data)
            val selectedReply = pendingForwardReply
            // Cleared before the null check, so every result consumes the pending reply, even one
            // that ends up unused.
            pendingForwardReply = null
            if (target == null || selectedReply == null) return@registerForActivityResult
            forwardModelReply(selectedReply, listOf(target.peerUserId))
        }

    internal fun openModelChatFilePreview(
        message: ModelChatMessage,
        sourceView: View,
    ) {
        // Blank fields become null so the preview treats them as absent rather than as empty
        // values.
        val fileUrl =
            message.fileUrl.takeIf {
                it.isNotBlank()
            }
        // The name falls back to the message text, then to a generic label.
        val fileName =
            message.fileName
                .ifBlank { message.text.ifBlank { "文件" } }
        val payload =
            FriendChatMediaModels.FilePayload(
                fileName = fileName,
                sizeLabel = FileIconHelper.formatSize(message.fileSizeBytes),
                sizeBytes = message.fileSizeBytes,
                fileUrl = fileUrl,
                docId = message.docId.takeIf { it.isNotBlank() },
                ossKey = message.ossKey.takeIf { it.isNotBlank() },
                localPath = message.localPath.takeIf { it.isNotBlank() },
                fileLocalPath = message.fileLocalPath.takeIf { it.isNotBlank() },
                mimeType = message.mimeType.ifBlank { "application/octet-stream" },
                fileExtension = message.fileExtension.ifBlank { fileName.substringAfterLast('.', "").lowercase() },
            )
        Log.d(
            "ModelChatFileClick",
            "click msgId=${message.id} name=${payload.fileName} ext=${payload.fileExtension} docId=${payload.docId} local=${payload.localPath} fileLocal=${payload.fileLocalPath} fileUrl=${payload.fileUrl?.take(120)}",
        )
        startActivity(
            ChatFilePreviewActivity.createIntent(sourceView.context, message.id, payload).apply {
                // This flag marks the preview as opened from model chat.
                putExtra("extra_model_chat_file", true)
            },
        )
    }

    internal fun speakModelReply(message: ModelChatMessage) {
        val text = replyPlainText(message).trim()
        if (text.isEmpty()) {
            Toast.makeText(this, "文本内容为空", Toast.LENGTH_SHORT).show()
            return
        }
        // The engine is created on first use and then reused. This activity is its init listener.
        val engine =
            tts ?: TextToSpeech(this, this).also {
                tts = it
            }
        // A new reply interrupts whatever is playing. The utterance id ties speech to the message
        // id.
        engine.stop()
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "model-reply-${message.id}")
    }

    internal fun promptForwardModelReply(message: ModelChatMessage) {
        val text = replyPlainText(message).trim()
        if (text.isEmpty()) {
            Toast.makeText(this, "文本内容为空，无法转发", Toast.LENGTH_SHORT).show()
            return
        }
        // Keeps a copy whose text is already trimmed, so the text that was checked for emptiness
        // is the text that gets forwarded.
        pendingForwardReply = message.copy(text = text)
        selectChatLauncher.launch(SelectChatActivity.createIntent(this))
    }

    private fun forwardModelReply(
        message: ModelChatMessage,
        peerIds: List<String>,
    ) {
        val token = AuthSessionStore.currentAccessToken(this)
        val userId = AuthSessionStore.currentUserId(this)
        val text = replyPlainText(message).trim()
        // Forwarding reads the session from AuthSessionStore, while favoriting checks the
        // sessionToken field.
        if (token.isBlank() || userId.isBlank()) {
            Toast.makeText(this, "未登录或会话失效", Toast.LENGTH_SHORT).show()
            return
        }
        if (text.isEmpty()) {
            Toast.makeText(this, "文本内容为空，无法转发", Toast.LENGTH_SHORT).show()
            return
        }
        // Network work runs off the main thread. A failure for one peer stops the loop, and peers
        // earlier in the list have already been sent to.
        thread {
            val result =
                runCatching {
                    peerIds.forEach { peerId ->
                        val peerUserId = BeanChatCenterRepository.ensurePrivateDirectPeerId(token, userId, peerId)
                        val connection =
                            openApiConnection(
                                "/api/chat/messages/send-message",
                                "POST",
                            )
                        connection.doOutput = true
                        val body =
                            JSONObject().apply {
                                // A fresh id for every peer, so each forwarded copy is a distinct
                                // message.
                                put("id", UUID.randomUUID().toString())
                                put("userId", userId)
                                put("peerUserId", peerUserId)
                                put("type", "text")
                                put("text", text)
                                put("mediaItems", JSONArray())
                                put("fileItems", JSONArray())
                                put("voiceItems", JSONArray())
                                put(
                                    "timestamp",
                                    DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(System.currentTimeMillis())),
                                )
                            }
                        // Kotlin's toByteArray() encodes as UTF-8, so the Chinese text survives
                        // the request.
                        connection.outputStream.use { it.write(body.toString().toByteArray()) }
                        readJsonResponse(connection)
                    }
                }
            // Toasts must be shown on the UI thread. The exception message, if present, is shown
            // in place of the generic failure text.
            runOnUiThread {
                result.onSuccess {
                    Toast.makeText(this, "转发成功", Toast.LENGTH_SHORT).show()
                }
                result.onFailure {
                    Toast.makeText(this, it.message ?: "转发失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun showConversationMoreMenu() {
        // Only one menu popup exists at a time.
        conversationMorePopup?.dismiss()
        val popupView =
            LayoutInflater.from(this).inflate(R.layout.view_model_chat_more_menu, null, false)
        val menuContainer = popupView.findViewById<LinearLayout>(R.id.menuContainer)
        val actions =
            listOf(
                ConversationMoreAction("转发", R.drawable.ic_model_chat_menu_forward, false) {
                    promptForwardCurrentConversation()
                },
                ConversationMoreAction("共享", R.drawable.ic_model_chat_menu_share, false) {
                    shareCurrentConversation()
                },
                ConversationMoreAction("归档", R.drawable.ic_model_chat_menu_archive, false) {
                    confirmArchiveCurrentConversation()
                },
                ConversationMoreAction("报告", R.drawable.ic_model_chat_menu_report, false) {
                    presentConversationReportDialog()
                },
                ConversationMoreAction("删除", R.drawable.ic_model_chat_menu_delete, true) {
                    confirmDeleteCurrentConversation()
                },
            )
        actions.forEach { action ->
            val item = LayoutInflater.from(this).inflate(R.layout.item_model_chat_more_action, menuContainer, false)
            bindConversationMoreAction(item, action)
            menuContainer.addView(item)
        }
        // A focusable popup takes touches outside and the back key, so either one dismisses it.
        val popupWindow =
            PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true,
            ).apply {
                isOutsideTouchable = true
                elevation = dp(12)
                // Clears the reference however the popup closes, so a later dismiss() does not act
                // on a closed window.
                setOnDismissListener {
                    conversationMorePopup = null
                }
            }
        // The popup is measured up front, capped at 220dp wide, because its width is needed for
        // the offset before it is shown.
        popupView.measure(
            View.MeasureSpec.makeMeasureSpec(dpInt(220), View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        // Align the popup's right edge with the more button.
        val xOff = binding.btnMore.width - popupView.measuredWidth - dpInt(2)
        // E.g. a 40dp button with a 200dp popup gives xOff = 40 - 200 - 2 = -162dp.
        popupWindow.showAsDropDown(binding.btnMore, xOff, dpInt(6), Gravity.END)
        conversationMorePopup = popupWindow
    }

    private fun bindConversationMoreAction(
        itemView: View,
        action: ConversationMoreAction,
    ) {
        val icon = itemView.findViewById<ImageView>(R.id.ivIcon)
        val title = itemView.findViewById<TextView>(R.id.tvTitle)
        // Destructive actions tint both the icon and the title red.
        val tintColor = if (action.destructive) Color.parseColor("#FF3B30") else Color.parseColor("#2C2C2E")
        // This cast requires the icon's parent in the item layout to be a LinearLayout.
        val iconLayoutParams = icon.layoutParams as LinearLayout.LayoutParams
        // The share icon is sized by width, the others by height.
        if (action.iconRes == R.drawable.ic_model_chat_menu_share) {
            iconLayoutParams.width = dpInt(16)
            iconLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            iconLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            iconLayoutParams.height = dpInt(16)
        }
        icon.layoutParams = iconLayoutParams
        icon.setImageResource(action.iconRes)
        icon.imageTintList = ColorStateList.valueOf(tintColor)
        title.text = action.title
        title.setTextColor(tintColor)
        itemView.setOnClickListener {
            // The popup closes before the action runs, so any dialog the action opens is not under
            // the menu.
            conversationMorePopup?.dismiss()
            action.onClick.invoke()
        }
    }

    internal fun promptFavoriteTagForModelReply(message: ModelChatMessage) {
        val text = replyPlainText(message).trim()
        if (text.isEmpty()) {
            Toast.makeText(this, "文本内容为空，无法收藏", Toast.LENGTH_SHORT).show()
            return
        }
        val input = EditText(this).apply {
            hint = "请输入收藏标签"
            setSingleLine()
        }
        AlertDialog.Builder(this)
            .setTitle("请输入收藏标签")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val tag = input.text?.toString()?.trim().orEmpty()
                if (tag.isEmpty()) {
                    Toast.makeText(this, "请输入标签", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                saveModelReplyFavorite(message, text, tag)
            }
            .show()
    }

    private fun saveModelReplyFavorite(
        message: ModelChatMessage,
        bodyText: String,
        tag: String,
    ) {
        // No request is sent without a session token.
        if (sessionToken.isBlank()) {
            Toast.makeText(this, "未登录或会话失效", Toast.LENGTH_SHORT).show()
            return
        }
        thread {
            val result =
                runCatching {
                    val connection = openApiConnection("/api/favorites", "POST")
                    connection.doOutput = true
                    val body =
                        JSONObject().apply {
                            put("kind", "text")
                            put("source", "chat_message")
                            put("title", bodyText)
                            put("summary", bodyText)
                            // The tag is appended for search, e.g. body "hi" with tag "work" gives
                            // "hi Mool work".
                            put("searchText", "$bodyText Mool $tag")
                            put(
                                "payload",
                                JSONObject().apply {
                                    put("kind", "text")
                                    put("text", bodyText)
                                },
                            )
                            put("tags", JSONArray().put(tag))
                            // Sorted by the message's creation time, not the save time. A
                            // createdAt of 0 gives "1970-01-01T00:00:00Z".
                            put(
                                "sortAt",
                                DateTimeFormatter.ISO_INSTANT.format(
                                    Instant.ofEpochMilli(message.createdAt),
                                ),
                            )
                            put("messageId", message.id)
                            // With org.json, putting a null removes the key, so the field is
                            // omitted when no chat is open.
                            put("conversationId", currentChatId)
                            put("peerUserId", "loop")
                        }
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                    val response = readJsonResponse(connection)
                    // The new favorite is cached only after the response has been read without an
                    // exception.
                    getFavoriteRepository().cacheCreatedFavorite(body.toString(), response)
                    response
                }
            runOnUiThread {
                result.onSuccess {
                    Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show()
                }
                result.onFailure {
                    Toast.makeText(this, it.message ?: "收藏失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, ModelChatActivity::class.java)
    }
}
