package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.graphics.drawable.PictureDrawable
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.caverock.androidsvg.SVG
import com.rennetro.app.databinding.ActivityModelChatBinding
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class ModelChatActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

    private lateinit var binding: ActivityModelChatBinding

    private var sessionToken: String = ""

    private var currentChatId: String? = null
    private var currentKeyboardBottomInset = 0

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, ModelChatActivity::class.java)
        }
    }


    private fun updateWelcomeOverlayLayout() {
        if (binding.welcomeOverlay.visibility != View.VISIBLE) {
            return
        }
        // Post so the logo and greeting heights are read after layout, and check visibility again
        // because the overlay may be hidden before the post runs.
        binding.welcomeOverlay.post {
            if (binding.welcomeOverlay.visibility != View.VISIBLE) return@post
            val minTopPadding = dpInt(24)
            val bottomInset = currentKeyboardBottomInset.coerceAtLeast(0)
            // Example: an 800px overlay with a 300px keyboard inset gives a 500px viewport, and
            // 200px of content gives 150px top padding. Content taller than the viewport falls
            // back to the 24dp floor.
            val viewportHeight = (binding.welcomeOverlay.height - bottomInset).coerceAtLeast(0)
            val logoHeight = binding.ivWelcomeLogo.height
            val greetingHeight = binding.tvWelcomeGreeting.height
            val greetingMargin = (binding.tvWelcomeGreeting.layoutParams as? LinearLayout.LayoutParams)?.topMargin.orZero()
            val contentHeight = logoHeight + greetingHeight + greetingMargin
            val topPadding = ((viewportHeight - contentHeight) / 2).coerceAtLeast(minTopPadding)
            binding.welcomeOverlay.setPadding(
                binding.welcomeOverlay.paddingLeft,
                topPadding,
                binding.welcomeOverlay.paddingRight,
                bottomInset
            )
            binding.welcomeOverlay.translationY = 0f
        }
    }

    private fun Int?.orZero(): Int = this ?: 0

    private fun bindRawSvg(view: ImageView, rawRes: Int) {
        runCatching {
            resources.openRawResource(rawRes).use { input ->
                val svg = SVG.getFromInputStream(input)
                val picture = svg.renderToPicture()
                // A software layer lets the PictureDrawable render even where the hardware canvas
                // cannot draw a Picture.
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                view.setImageDrawable(PictureDrawable(picture))
            }
        }.onFailure {
            // On any read or parse failure, clear the image so a previous drawable does not stay
            // visible.
            view.setImageDrawable(null)
        }
    }

    private fun refreshSessionsFromCloud() {
        if (sessionToken.isBlank()) return
        thread {
            val sessionResult = runCatching {
                val conn = openApiConnection("/api/chat/list", "GET")
                val json = JSONObject(readJsonResponse(conn))
                if (!json.optBoolean("success")) {
                    // The thrown error is caught by runCatching and only logged, so local data
                    // stays untouched.
                    error(json.optString("message", "加载失败"))
                }
                // Three response shapes are accepted. If none matches, the list is empty and the
                // local session list is still replaced by it.
                val arr = json.optJSONArray("data")
                    ?: json.optJSONArray("items")
                    ?: json.optJSONObject("data")?.optJSONArray("items")
                    ?: JSONArray()
                val list = mutableListOf<ModelChatSessionPreview>()
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    // Fall back from id to chatId and from title to name. Items that still lack
                    // either are dropped.
                    val chatId = item.optString("id").trim().ifBlank { item.optString("chatId").trim() }
                    val title = item.optString("title").trim().ifBlank { item.optString("name").trim() }
                    if (chatId.isBlank() || title.isBlank()) continue
                    // If no timestamp parses, the current time is used, so such sessions sort to
                    // the top.
                    val updatedAt = parseIsoMillis(item.optString("updatedAt"))
                        ?: parseIsoMillis(item.optString("createdAt"))
                        ?: parseIsoMillis(item.optString("updated_at"))
                        ?: System.currentTimeMillis()
                    list.add(ModelChatSessionPreview(chatId, title, updatedAt))
                }
                list.sortedByDescending { it.updatedAt }
            }
            // The local store and views are touched only on the main thread.
            runOnUiThread {
                sessionResult.onSuccess { remote ->
                    val effective = resolveSessionPreviews(remote)
                    ModelChatLocalStore.replaceSessions(this, effective)
                    renderHistory()
                }.onFailure {
                    Log.e("ModelChatActivity", "refreshSessionsFromCloud failed", it)
                }
            }
        }
    }

    private fun refreshConversationFromCloud(chatId: String) {
        if (sessionToken.isBlank() || chatId.isBlank()) return
        thread {
            val conversationResult = runCatching {
                val conn = openApiConnection("/api/chat/$chatId", "GET")
                val json = JSONObject(readJsonResponse(conn))
                if (!json.optBoolean("success")) {
                    error(json.optString("message", "加载失败"))
                }
                val data = json.optJSONObject("data") ?: json.optJSONObject("item") ?: JSONObject()
                val title = data.optString("title").trim()
                val updatedAt = parseIsoMillis(data.optString("updatedAt"))
                    ?: parseIsoMillis(data.optString("createdAt"))
                    ?: System.currentTimeMillis()
                val rows = data.optJSONArray("messages")
                    ?: data.optJSONObject("chat")?.optJSONArray("messages")
                    ?: JSONArray()
                Triple(title, updatedAt, convertCloudMessages(chatId, rows))
            }
            runOnUiThread {
                conversationResult.onSuccess { (title, updatedAt, list) ->
                    ModelChatLocalStore.saveConversation(this, chatId, title, updatedAt, list)
                    // The user may have switched chats while the request ran, so only re-render
                    // when this chat is still open.
                    if (currentChatId == chatId) {
                        renderCurrentConversation()
                    }
                    renderHistory()
                }.onFailure {
                    Log.e("ModelChatActivity", "refreshConversationFromCloud failed chatId=$chatId", it)
                }
            }
        }
    }

    private fun resolveSessionPreviews(remote: List<ModelChatSessionPreview>): List<ModelChatSessionPreview> {
        val local = ModelChatLocalStore.loadSessionPreviews(this)
        // When no chat is open, nothing matches and the remote list is returned unchanged.
        if (remote.any { it.chatId == currentChatId }) {
            return remote
        }
        // Keep the locally open session in the list even when the server does not return it
        val localCurrent = local.firstOrNull { it.chatId == currentChatId }
            ?: return remote
        // The local copy replaces any entry with the same id, and the list is re-sorted newest
        // first.
        return (listOf(localCurrent) + remote.filter { it.chatId != currentChatId })
            .sortedByDescending { it.updatedAt }
    }

    private fun buildForwardFilePayloadText(message: ModelChatMessage): String {
        // Serializes the file message as a JSON payload for forwarding
        return JSONObject()
            .put("v", 1)
            .put("kind", "file")
            .put("fileName", message.fileName.ifBlank { message.text }.ifBlank { "未命名文件" })
            .put("fileSize", FileIconHelper.formatSize(message.fileSizeBytes))
            .put("fileBytes", message.fileSizeBytes)
            .put("mimeType", message.mimeType.ifBlank { guessFileMimeType(message) })
            .put(
                "fileExtension",
                message.fileExtension.ifBlank {
                    // Example: "Report.PDF" gives "pdf". A name without a dot gives "".
                    message.fileName.substringAfterLast('.', "").trim().lowercase(Locale.ROOT)
                }
            )
            .apply {
                // Optional keys are written only when non-blank, so receivers see absent keys
                // rather than empty strings.
                message.fileUrl.takeIf { it.isNotBlank() }?.let { put("fileUrl", it) }
                message.docId.takeIf { it.isNotBlank() }?.let { put("docId", it) }
                message.ossKey.takeIf { it.isNotBlank() }?.let { put("ossKey", it) }
                message.localPath.takeIf { it.isNotBlank() }?.let { put("localPath", it) }
                message.fileLocalPath.takeIf { it.isNotBlank() }?.let { put("fileLocalPath", it) }
            }
            .toString()
    }

}
