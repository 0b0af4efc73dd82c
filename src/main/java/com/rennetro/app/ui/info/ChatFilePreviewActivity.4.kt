package com.rennetro.app.ui.info

import android.content.res.ColorStateList
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityChatFilePreviewBinding
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class ChatFilePreviewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatFilePreviewBinding

    private var morePopup: PopupWindow? = null

    // Asks the backend for a fresh download URL for the file's OSS key; null when unavailable.
    private fun refreshRemoteMediaUrl(): String? {
        val token = AuthSessionStore.currentAccessToken(this)
        val conversationId = intent.getStringExtra("extra_conversation_id").orEmpty().trim()
        // With no explicit key, the key is taken from the file URL's path, so the request can
        // still be made from the URL alone.
        val ossKey = intent.getStringExtra("extra_oss_key").orEmpty().trim().ifBlank {
            extractOssKeyFromFileUrl()
        }
        if (token.isBlank() || conversationId.isBlank() || ossKey.isBlank()) {
            return null
        }
        // Any exception (bad base URL, I/O, timeout) is logged and turned into null, so callers
        // only ever see a URL or null.
        return runCatching {
            val connection = (URL(AuthBackendConfig.baseUrl(this) + "/api/im/media/url")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 20_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                // The same token goes in both the Authorization header and the lc_session cookie.
                setRequestProperty("Cookie", "lc_session=$token")
            }
            try {
                val body = JSONObject()
                    .put("conversationId", conversationId)
                    .put("ossKey", ossKey)
                    .put("thumbnailOssKey", JSONObject.NULL)
                    .put("mimeType", JSONObject.NULL)
                connection.outputStream.use { os -> os.write(body.toString().toByteArray()) }
                val code = connection.responseCode
                // On a non-2xx code the body comes from errorStream, which may be null; the safe
                // calls below turn that into an empty string.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val responseText = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // runCatching is inline, so this return leaves refreshRemoteMediaUrl itself; the
                // finally block still disconnects.
                if (code !in 200..299) return null
                val json = runCatching { JSONObject(responseText) }.getOrNull()
                if (json == null || !json.optBoolean("ok")) return null
                // A blank fileUrl becomes null, so "ok" without a usable URL counts the same as
                // failure.
                json.optString("fileUrl").trim().ifBlank { null }
            } finally {
                connection.disconnect()
            }
        }.getOrElse { err ->
            Log.e("ChatFilePreview", "refreshRemoteMediaUrl failed", err)
            null
        }
    }

    private fun extractOssKeyFromFileUrl(): String {
        val fileUrl = intent.getStringExtra("extra_file_url").orEmpty().trim()
        if (fileUrl.isEmpty()) return ""
        return runCatching {
            val path = android.net.Uri.parse(fileUrl).path.orEmpty().trim()
            path.removePrefix("/")
        }.getOrDefault("")
    }

    private fun previewResolvedFile(file: File) {
        val localPath = file.absolutePath
        val ext = file.extension.lowercase()
        Log.d("ChatFilePreview", "previewResolvedFile path=$localPath ext=$ext")
        // This runs before the progress bar is hidden, so it stays visible while the upload goes
        // through the WPS path.
        if (shouldOpenResolvedFileWithWps(file)) {
            uploadResolvedFileAndOpenWps(file)
            return
        }
        binding.progressBar.isVisible = false
        // The extension is lowercased, so "PNG" matches; a file with no extension has "" and gets
        // the hint.
        if (ext !in listOf("txt", "htm", "html", "jpg", "jpeg", "png", "gif", "bmp", "webp")) {
            showExternalOpenHint()
        } else {
            previewWithWebView(file)
        }
    }

    private fun previewWithWebView(file: File) {
        // Clearing first keeps repeated previews from stacking WebViews in the container.
        binding.fileContainer.removeAllViews()
        val webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = false
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
        }
        binding.fileContainer.addView(webView)
        webView.loadUrl("file://${file.absolutePath}")
    }

    private fun showExternalOpenHint() {
        Toast.makeText(this, "该文件类型请使用右上角通过其他应用打开", Toast.LENGTH_LONG).show()
    }

    private fun showMoreMenu(anchor: View) {
        // Only one menu is open at a time; morePopup is reset by the dismiss listener.
        morePopup?.dismiss()
        val view = layoutInflater.inflate(R.layout.view_model_chat_more_menu, null, false)
        val actions = mutableListOf<PreviewMoreAction>()
        actions += PreviewMoreAction(
            title = "转发",
            iconRes = R.drawable.ic_model_chat_menu_forward,
            destructive = false,
        ) { handleForward() }
        actions += PreviewMoreAction(
            title = "在其他应用中打开",
            iconRes = R.drawable.ic_model_chat_menu_share,
            destructive = false,
        ) { openWithExternalApp() }
        // Favorite previews get "edit tag"; a non-favorite opened from the favorites entry gets
        // neither tag nor favorite.
        if (isFavoriteFilePreview()) {
            actions += PreviewMoreAction(
                title = "修改标签",
                iconRes = 0,
                destructive = false,
                rawSvgRes = R.raw.task_pencil,
            ) { showEditTagDialog() }
        } else if (!isFromFavoritesEntry()) {
            actions += PreviewMoreAction(
                title = "收藏",
                iconRes = 0,
                destructive = false,
                rawSvgRes = R.raw.chat_file_preview_favorite_star,
            ) { handleFavorite() }
        }
        actions += PreviewMoreAction(
            title = "删除",
            iconRes = 0,
            destructive = true,
            rawSvgRes = R.raw.chat_file_preview_delete_trash_fill,
        ) { confirmDeleteCurrentFile() }
        val container = view.findViewById<LinearLayout>(R.id.menuContainer)
        actions.forEach { action ->
            val row = layoutInflater.inflate(R.layout.item_model_chat_more_action, container, false)
            bindPreviewMoreAction(row, action)
            container.addView(row)
        }
        val popup = PopupWindow(
            view,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true,
        ).apply {
            isOutsideTouchable = true
            elevation = getDp(12).toFloat()
            setOnDismissListener { morePopup = null }
        }
        // The menu is measured before showing, capped at 220dp wide, because its width sets the x
        // offset.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(getDp(220), View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // For example, with an anchor 48px wide, a menu 200px wide and 2dp = 4px, the x offset
        // passed is 48 - 204 = -156.
        val offsetX = -view.measuredWidth - getDp(2)
        val offsetY = getDp(6)
        popup.showAsDropDown(anchor, anchor.width + offsetX, offsetY, Gravity.END)
        morePopup = popup
    }

    private fun bindPreviewMoreAction(itemView: View, action: PreviewMoreAction) {
        val icon = itemView.findViewById<ImageView>(R.id.ivIcon)
        val title = itemView.findViewById<TextView>(R.id.tvTitle)
        val titleColor = if (action.destructive) Color.parseColor("#FF3B30") else getColor(android.R.color.black)
        val rawRes = action.rawSvgRes
        val sizeDp = when (rawRes) {
            R.raw.chat_file_preview_favorite_star -> 20
            R.raw.chat_file_preview_delete_trash_fill -> 20
            else -> 16
        }
        val lp = icon.layoutParams as LinearLayout.LayoutParams
        // The share icon and SVG icons get a fixed width with wrapped height; other icons are
        // forced to a 16dp square.
        if (action.iconRes == R.drawable.ic_model_chat_menu_share || rawRes != null) {
            lp.width = getDp(sizeDp)
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT
        } else {
            lp.width = getDp(16)
            lp.height = getDp(16)
        }
        icon.layoutParams = lp
        if (rawRes != null) {
            loadMenuSvgIcon(icon, rawRes, titleColor, sizeDp)
        } else {
            icon.setImageResource(action.iconRes)
            icon.imageTintList = ColorStateList.valueOf(titleColor)
        }
        title.text = action.title
        title.setTextColor(titleColor)
        itemView.setOnClickListener {
            // The popup is dismissed before the action runs, so any dialog the action opens is not
            // left under the menu.
            morePopup?.dismiss()
            action.onClick()
        }
    }

}
