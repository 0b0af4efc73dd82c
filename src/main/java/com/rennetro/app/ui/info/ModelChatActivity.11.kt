package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.speech.tts.TextToSpeech
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AppCompatActivity
import com.rennetro.app.auth.AuthSessionStore
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

class ModelChatActivity : AppCompatActivity(), TextToSpeech.OnInitListener {
    companion object {
        fun createIntent(context: Context): Intent = Intent(context, ModelChatActivity::class.java)
    }

    private var sessionToken: String = ""
    private lateinit var modelFileDebugTag: String

    private fun extensionFromMime(mimeType: String): String {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType).orEmpty()
    }

    @Throws(IOException::class)
    private fun copyUriToCache(uri: Uri, fileName: String): File {
        val safeFileName = fileName.ifBlank { "upload_${System.currentTimeMillis()}" }
        val cacheFile = File(cacheDir, "model_input_${System.currentTimeMillis()}_$safeFileName")
        contentResolver.openInputStream(uri)?.use { input ->
            cacheFile.outputStream().use { output ->
                input.copyTo(output)
            }
        } ?: error("缓存文件失败")
        return cacheFile
    }

    @Throws(IOException::class)
    private fun resolveModelFileUri(urlStr: String, fileName: String, payloadJson: String = ""): Uri? {
        Log.d(
            modelFileDebugTag,
            "resolveModelFileUri start fileName=$fileName url=$urlStr payload=${payloadJson.take(300)}"
        )
        resolveFavoriteLocalFileUri(payloadJson)?.let {
            Log.d(modelFileDebugTag, "resolveModelFileUri hitFavoriteLocal fileName=$fileName uri=$it")
            return it
        }
        if (urlStr.startsWith("/")) {
            val file = File(urlStr)
            Log.d(modelFileDebugTag, "resolveModelFileUri directPath fileName=$fileName exists=${file.exists()} uri=${if (file.exists()) Uri.fromFile(file) else null}")
            return if (file.exists()) Uri.fromFile(file) else null
        }
        if (urlStr.startsWith("content://") || urlStr.startsWith("file://")) {
            val direct = Uri.parse(urlStr)
            Log.d(modelFileDebugTag, "resolveModelFileUri directContent fileName=$fileName uri=$direct")
            return direct
        }
        val directUrl = when {
            urlStr.startsWith("http://") || urlStr.startsWith("https://") -> urlStr
            else -> refreshFavoriteFileUrl(payloadJson) ?: ""
        }
        Log.d(modelFileDebugTag, "resolveModelFileUri remoteCandidate fileName=$fileName directUrl=$directUrl")
        if (directUrl.startsWith("http://") || directUrl.startsWith("https://")) {
            val direct = downloadRemoteModelFile(directUrl, fileName)
            if (direct != null) return direct
            if (payloadJson.isNotBlank()) {
                val refreshedUrl = refreshFavoriteFileUrl(payloadJson, allowDirect = false).orEmpty()
                Log.d(modelFileDebugTag, "resolveModelFileUri retryWithRefreshedUrl fileName=$fileName refreshedUrl=$refreshedUrl")
                if (refreshedUrl.startsWith("http://") || refreshedUrl.startsWith("https://")) {
                    val refreshed = downloadRemoteModelFile(refreshedUrl, fileName)
                    if (refreshed != null) return refreshed
                }
            }
        }
        Log.w(modelFileDebugTag, "resolveModelFileUri unresolved fileName=$fileName url=$urlStr")
        return null
    }

    @Throws(IOException::class)
    private fun downloadRemoteModelFile(url: String, fileName: String): Uri? {
        val outputDir = File(cacheDir, "model_file_picker_cache").apply { mkdirs() }
        val extension = fileName.substringAfterLast('.', "").ifBlank { "bin" }
        val targetFile = File(outputDir, "${UUID.randomUUID()}.$extension")
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 30_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            if (sessionToken.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $sessionToken")
                setRequestProperty("Cookie", "lc_session=$sessionToken")
            }
        }
        return try {
            val code = connection.responseCode
            Log.d(modelFileDebugTag, "downloadRemoteModelFile response fileName=$fileName code=$code target=${targetFile.absolutePath} url=$url")
            if (code !in 200..299) return null
            connection.inputStream.use { input ->
                targetFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            Log.d(modelFileDebugTag, "downloadRemoteModelFile success fileName=$fileName path=${targetFile.absolutePath} size=${targetFile.length()}")
            Uri.fromFile(targetFile)
        } finally {
            connection.disconnect()
        }
    }

    private fun resolveFavoriteLocalFileUri(payloadJson: String): Uri? {
        if (payloadJson.isBlank()) return null
        val payload = runCatching { JSONObject(payloadJson) }.getOrNull() ?: return null
        listOf(
            payload.optString("localPath").trim(),
            payload.optString("fileLocalPath").trim()
        ).firstOrNull { it.isNotBlank() && File(it).exists() }?.let {
            Log.d(modelFileDebugTag, "resolveFavoriteLocalFileUri directPath hit=$it")
            return Uri.fromFile(File(it))
        }

        val relativePath = payload.optString("localRelativePath").trim()
        if (relativePath.isNotBlank()) {
            val filesHit = fileInsideBase(filesDir.parentFile?.parentFile ?: filesDir, relativePath.trimStart(*charArrayOf()))
            if (filesHit != null && filesHit.exists()) {
                Log.d(modelFileDebugTag, "resolveFavoriteLocalFileUri relative files hit=${filesHit.absolutePath}")
                return Uri.fromFile(filesHit)
            }
            val externalHit = fileInsideBase(getExternalFilesDir(null) ?: filesDir, relativePath.trimStart(*charArrayOf()))
            if (externalHit != null && externalHit.exists()) {
                Log.d(modelFileDebugTag, "resolveFavoriteLocalFileUri relative external hit=${externalHit.absolutePath}")
                return Uri.fromFile(externalHit)
            }
            val storageHit = fileInsideBase(Environment.getExternalStorageDirectory(), relativePath.trimStart(*charArrayOf()))
            if (storageHit != null && storageHit.exists()) {
                Log.d(modelFileDebugTag, "resolveFavoriteLocalFileUri relative storage hit=${storageHit.absolutePath}")
                return Uri.fromFile(storageHit)
            }
        }

        val messageId = payload.optString("messageId").trim()
        if (messageId.isNotBlank()) {
            val safeUserId = AuthSessionStore.currentUserId(this).replace("/", "_")
            val safeMessageId = messageId.replace("/", "_")
            val cacheHit = File(cacheDir, "im_media_cache/$safeUserId")
                .listFiles()
                ?.firstOrNull { it.name.startsWith("${safeMessageId}_file.") }
            if (cacheHit != null) {
                Log.d(modelFileDebugTag, "resolveFavoriteLocalFileUri messageCache hit=${cacheHit.absolutePath}")
                return Uri.fromFile(cacheHit)
            }
        }
        Log.d(
            modelFileDebugTag,
            "resolveFavoriteLocalFileUri miss directLocal=${payload.optString("localPath")} fileLocal=${payload.optString("fileLocalPath")} relative=${payload.optString("localRelativePath")} messageId=$messageId"
        )
        return null
    }

    @Throws(IOException::class)
    private fun refreshFavoriteFileUrl(payloadJson: String, allowDirect: Boolean = true): String? {
        if (payloadJson.isBlank()) return null
        val payload = runCatching { JSONObject(payloadJson) }.getOrNull() ?: return null
        val direct = payload.optString("fileUrl").trim()
        if (allowDirect && (direct.startsWith("http://") || direct.startsWith("https://"))) return direct
        val ossKey = payload.optString("").trim().ifBlank {
            runCatching {
                Uri.parse(direct).path.orEmpty().removePrefix("/").trim()
            }.getOrDefault("")
        }
        val conversationId = payload.optString("conversationId").trim().ifBlank {
            deriveConversationIdFromOssKey(ossKey)
        }
        val mimeType = payload.optString("mimeType")
        val thumbnailOssKey = payload.optString("thumbnailOssKey")
        Log.d(
            modelFileDebugTag,
            "refreshFavoriteFileUrl payload conversationId=$conversationId$ossKey direct=$direct mimeType=$mimeType thumbnailOssKey=$thumbnailOssKey"
        )
        if (conversationId.isBlank() || ossKey.isBlank()) {
            Log.w(modelFileDebugTag, "refreshFavoriteFileUrl missingParams conversationId=$conversationId$ossKey")
            return null
        }
        val connection = openApiConnection("/api/im/media/url", "POST")
        connection.doOutput = true
        return try {
            val requestBody = JSONObject().apply {
                put("conversationId", conversationId)
                put("", ossKey)
                put("thumbnailOssKey", payload.optString("thumbnailOssKey"))
                put("mimeType", payload.optString("mimeType"))
            }
            Log.d(modelFileDebugTag, "refreshFavoriteFileUrl request=$requestBody")
            connection.outputStream.use { it.write(requestBody.toString().toByteArray(Charsets.UTF_8)) }
            val response = readJsonResponse(connection)
            Log.d(modelFileDebugTag, "refreshFavoriteFileUrl response=$response")
            val json = JSONObject(response)
            if (!json.optBoolean("", false)) null else json.optString("fileUrl").trim().ifBlank { null }
        } catch (e: Exception) {
            Log.e(modelFileDebugTag, "refreshFavoriteFileUrl failed", e)
            null
        } finally {
            connection.disconnect()
        }
    }

    private fun fileInsideBase(base: File, relativePath: String): File? {
        return runCatching {
            val baseDir = base.canonicalFile
            val candidate = File(baseDir, relativePath).canonicalFile
            if (candidate.path == baseDir.path || candidate.path.startsWith(baseDir.path + File.separator)) candidate else null
        }.getOrNull()
    }

    private fun deriveConversationIdFromOssKey(ossKey: String): String {
        if (ossKey.isBlank()) return ""
        val parts = ossKey.split(*charArrayOf()).filter { it.isNotBlank() }
        return if (parts.size >= 2 && parts.first() == "") parts[1].trim() else ""
    }

}
