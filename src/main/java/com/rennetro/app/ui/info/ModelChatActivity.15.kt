package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.appcompat.app.AppCompatActivity
import com.caverock.androidsvg.SVG
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.model.FriendAPIService
import com.rennetro.app.ui.profile.CurrentUserProfileSQLiteStore
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class ModelChatActivity : AppCompatActivity(), TextToSpeech.OnInitListener {
    private lateinit var friendAPIService: FriendAPIService

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, ModelChatActivity::class.java)
        }
    }

    private data class ConversationMoreAction(
        val title: String,
        val iconRes: Int,
        val destructive: Boolean,
        val onClick: () -> Unit,
    )

    private lateinit var messageAdapter: ModelChatAdapter
    private var selfAvatarBitmap: Bitmap? = null
    private var sessionToken: String = ""

    private fun guessFileMimeType(fileMessage: ModelChatMessage): String {
        // The message text is used for the guess when fileName is blank. Unknown types fall back
        // to application/octet-stream.
        val fileName = fileMessage.fileName.ifBlank { fileMessage.text }
        val guess = URLConnection.guessContentTypeFromName(fileName)?.trim().orEmpty()
        return if (guess.isBlank()) "application/octet-stream" else guess
    }

    private fun convertCloudMessages(chatId: String, rows: JSONArray): List<ModelChatMessage> {
        val out = ArrayList<ModelChatMessage>()

        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val role = row.optString("role").ifBlank { "assistant" }
            // The fallback id "chatId-i" keeps rows without an id distinct. File messages then
            // derive "rowId-file-j" from it.
            val rowId = row.optString("id").ifBlank { "$chatId-$i" }
            // Unparseable or missing timestamps become the current time. The text and file
            // messages from one row share this value.
            val createdAt = parseIsoMillis(row.optString("createdAt")) ?: System.currentTimeMillis()

            val contentText = row.optString("content").trim()
            // A row with blank content adds no text message, but its files are still read. A row
            // can therefore yield zero or several messages.
            if (contentText.isNotEmpty()) {
                out.add(
                    ModelChatMessage(
                        id = rowId,
                        role = role,
                        kind = "text",
                        text = contentText,
                        createdAt = createdAt,
                    )
                )
            }

            // Rows without a files array skip straight to the next row.
            val files = row.optJSONArray("files") ?: continue
            for (j in 0 until files.length()) {
                val file = files.optJSONObject(j) ?: continue
                val fileName = file.optString("name").ifBlank { "未命名文件" }
                // The first positive value among the three keys wins. optLong gives 0 for a
                // missing key, so an absent size ends as 0.
                val fileBytes = file.optLong("size").takeIf { it > 0 }
                    ?: file.optLong("bytes").takeIf { it > 0 }
                    ?: file.optLong("fileBytes").takeIf { it > 0 }
                    ?: 0L
                val fileUrl = firstNonBlank(
                    file.optString("fileUrl"),
                    file.optString("ossFileUrl"),
                    file.optString("url"),
                    file.optString("downloadUrl"),
                    file.optString("downloadURL"),
                    file.optString("signedUrl"),
                )
                val docId = firstNonBlank(
                    file.optString("docId"),
                    file.optString("doc_id"),
                    file.optString("id"),
                )
                val ossKey = firstNonBlank(
                    file.optString("ossKey"),
                    file.optString("oss_key"),
                    file.optString("key"),
                    file.optString("ooKey"),
                    extractOssKeyFromFileUrl(fileUrl),
                )
                val localPath = firstNonBlank(
                    file.optString("localPath"),
                    file.optString("path"),
                )
                val fileLocalPath = firstNonBlank(
                    file.optString("fileLocalPath"),
                    file.optString("localFilePath"),
                )
                val mimeType = firstNonBlank(
                    file.optString("mimeType"),
                    file.optString("mime"),
                    URLConnection.guessContentTypeFromName(fileName),
                )
                // Lowercasing uses Locale.ROOT so the result does not depend on the device
                // language. "Report.PDF" gives "pdf", and a name without a dot gives "".
                val fileExtension = firstNonBlank(
                    file.optString("fileExtension"),
                    file.optString("extension"),
                    fileName.substringAfterLast('.', "").trim().lowercase(Locale.ROOT),
                )
                out.add(
                    ModelChatMessage(
                        id = "$rowId-file-$j",
                        role = role,
                        kind = "file",
                        text = fileName,
                        fileName = fileName,
                        fileBytes = fileBytes,
                        fileURL = fileUrl,
                        fileDocID = docId,
                        fileOOKey = ossKey,
                        fileLocalPath = localPath,
                        fileRemoteLocalPath = fileLocalPath,
                        fileMimeType = mimeType,
                        fileExtension = fileExtension,
                        createdAt = createdAt,
                    )
                )
            }
        }

        return out
    }

    /**
     * It returns the first non-blank value trimmed, or "" when every value is null or blank.
     */
    private fun firstNonBlank(vararg values: String?): String {
        for (value in values) {
            if (!value.isNullOrBlank()) return value.trim()
        }
        return ""
    }

    private fun extractOssKeyFromFileUrl(fileUrl: String): String {
        if (fileUrl.isBlank()) return ""
        return runCatching {
            val uri = Uri.parse(fileUrl)
            (uri.path ?: "").trim().removePrefix("/")
        }.getOrDefault("")
    }

    private fun openApiConnection(path: String, method: String): HttpURLConnection {
        val url = URL(AuthBackendConfig.baseUrl(this) + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Both timeouts are in milliseconds, which is 20 s each.
            connectTimeout = 20000
            readTimeout = 20000
            doInput = true
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            // The token is sent both as a bearer header and as the lc_session cookie, and only
            // when it is non-blank.
            if (!sessionToken.isBlank()) {
                setRequestProperty("Authorization", "Bearer $sessionToken")
                setRequestProperty("Cookie", "lc_session=$sessionToken")
            }
        }
        return conn
    }

    private fun readJsonResponse(conn: HttpURLConnection): String {
        // The error stream can be null, so the body falls back to empty. The body is read before
        // the status check so that a non-2xx response throws with the server's text, or "HTTP
        // <code>" when that text is blank.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        if (conn.responseCode !in 200..299) {
            throw IllegalStateException(if (body.isNotBlank()) body else "HTTP ${conn.responseCode}")
        }
        return body
    }

    private fun parseIsoMillis(text: String?): Long? {
        val value = text?.trim().orEmpty()
        if (value.isEmpty()) return null
        // The three formats are tried in order. Instant.parse takes forms like
        // "2024-01-01T00:00:00Z", the offset parser takes "+08:00", and SimpleDateFormat's Z takes
        // "+0800" with no colon. It returns null when all three fail.
        return runCatching { Instant.parse(value).toEpochMilli() }
            .recoverCatching { OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli() }
            .recoverCatching {
                val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
                fmt.parse(value)?.time ?: throw IllegalArgumentException("invalid")
            }
            .getOrNull()
    }

    private fun dp(value: Int): Float = value * resources.displayMetrics.density

    /**
     * This rounds to the nearest pixel. At density 2.75, 45 becomes 123.75 + 0.5, which truncates
     * to 124.
     */
    private fun dpInt(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The initials avatar is installed first, so the adapter has an image even when there is no
     * token, no profile URL, or the download fails.
     */
    private fun loadSelfAvatar() {
        val fallbackName = AuthSessionStore.currentDisplayName(this).ifBlank { "我" }
        val fallback = makeInitialAvatar(fallbackName, dpInt(45), dpInt(45))
        selfAvatarBitmap = fallback
        // The adapter may not exist yet when this runs.
        if (::messageAdapter.isInitialized) messageAdapter.updateSelfAvatar(fallback)
        if (sessionToken.isBlank()) return

        val userId = AuthSessionStore.currentUserId(this)
        val profile = CurrentUserProfileSQLiteStore.getInstance(this).fetch(userId)
        val avatarUrl = profile?.avatarUrl?.trim().orEmpty()
        if (avatarUrl.isBlank()) return

        // The cache read and decode happen off the UI thread. A cached image that decodes skips
        // the network fetch entirely.
        thread(name = "model-chat-self-avatar") {
            val cachedBytes = friendAPIService.cachedAvatarData(this, avatarUrl)
            if (cachedBytes != null) {
                val cachedAvatar = decodeAvatar(cachedBytes, dpInt(45))
                if (cachedAvatar != null) {
                    selfAvatarBitmap = cachedAvatar
                    runOnUiThread { messageAdapter.updateSelfAvatar(cachedAvatar) }
                    return@thread
                }
            }
            friendAPIService.fetchAvatarData(this, sessionToken, avatarUrl) { bytes ->
                val fetchedAvatar = bytes?.let { decodeAvatar(it, dpInt(45)) }
                if (fetchedAvatar != null) {
                    selfAvatarBitmap = fetchedAvatar
                    runOnUiThread { messageAdapter.updateSelfAvatar(fetchedAvatar) }
                }
            }
        }
    }

    private fun decodeAvatar(bytes: ByteArray, sizePx: Int): Bitmap? {
        // Raster formats are tried first. Bytes that do not decode as a bitmap are treated as
        // UTF-8 SVG text and rendered into a sizePx square. The result is null if both attempts
        // fail.
        val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (raw != null) return raw
        return runCatching {
            val text = String(bytes, Charsets.UTF_8)
            val svg = SVG.getFromString(text)
            val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            svg.documentWidth = sizePx.toFloat()
            svg.documentHeight = sizePx.toFloat()
            svg.renderToCanvas(canvas)
            bmp
        }.getOrNull()
    }

    private fun makeInitialAvatar(name: String, widthPx: Int, heightPx: Int): Bitmap {
        val bmp = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#5A72B6")
            style = Paint.Style.FILL
        }
        // Using the smaller side keeps the circle inside a non-square bitmap.
        val radius = minOf(widthPx, heightPx) / 2f
        canvas.drawCircle(widthPx / 2f, heightPx / 2f, radius, circle)

        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = heightPx * 0.36f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // A blank name gets the same fallback label as the display name. Only the first character
        // is drawn.
        val label = name.trim().ifBlank { "我" }.take(1)
        // Ascent is negative, so subtracting the ascent/descent midpoint centres the glyph
        // vertically around heightPx / 2.
        val baseY = heightPx / 2f - (text.descent() + text.ascent()) / 2f
        canvas.drawText(label, widthPx / 2f, baseY, text)
        return bmp
    }

    /**
     * The returned interval rises with the accumulated text count: 0.05 below 160, 0.08 below 800,
     * 0.12 below 1800, and 0.18 otherwise.
     */
    private fun modelStreamFlushInterval(accumulatedTextCount: Int): Double =
        when {
            accumulatedTextCount < 160 -> 0.05
            accumulatedTextCount < 800 -> 0.08
            accumulatedTextCount < 1800 -> 0.12
            else -> 0.18
        }

}
