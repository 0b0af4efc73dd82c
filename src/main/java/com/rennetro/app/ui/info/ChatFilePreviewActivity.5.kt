package com.rennetro.app.ui.info

import android.content.Intent
import android.graphics.drawable.PictureDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import com.caverock.androidsvg.SVG
import com.rennetro.app.databinding.ActivityChatFilePreviewBinding
import com.rennetro.app.ui.assistant.EditFileRepository
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ChatFilePreviewActivity : AppCompatActivity() {
    private lateinit var binding: ActivityChatFilePreviewBinding
    private var resolvedFile: File? = null
    private var fileUri: Uri? = null
    /**
     * A single worker runs delete and tag updates one at a time, in the order they were submitted.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var fileName: String
    private lateinit var databaseItemId: String
    private lateinit var favoriteItemId: String
    private var pendingExportFile: PendingExportFile? = null
    private lateinit var exportDocumentLauncher: ActivityResultLauncher<String>
    private lateinit var selectChatLauncher: ActivityResultLauncher<Intent>

    private fun loadMenuSvgIcon(
        view: ImageView,
        rawRes: Int,
        tintColor: Int,
        sizeDp: Int,
    ) {
        runCatching {
            val stream = resources.openRawResource(rawRes)
            val svgString = stream.bufferedReader().use { it.readText() }
            // Masks off the alpha byte so the hex is always six RGB digits: 0x80336699 becomes
            // "336699". Alpha is not written into the SVG text; setTint below applies the full
            // ARGB color.
            val rgb = tintColor and 0x00FFFFFF
            val hex = String.format("%06X", rgb)
            // Recolor the black template icon with the tint color
            val normalized = svgString
                .replace("fill=\"black\"", "fill=\"#$hex\"")
                .replace("stroke=\"black\"", "stroke=\"#$hex\"")
                .replace("fill-opacity=\"0.85\"", "fill-opacity=\"1\"")

            val svg = SVG.getFromString(normalized)
            val density = resources.displayMetrics.density
            // Rounds down to whole pixels and never goes below 1: 24dp at density 2.75 gives 66px.
            val px = (sizeDp * density).toInt().coerceAtLeast(1).toFloat()
            svg.documentWidth = px
            svg.documentHeight = px
            val picture = svg.renderToPicture()
            val drawable = PictureDrawable(picture).mutate()
            DrawableCompat.setTint(drawable, tintColor)
            // The icon is a Picture-backed drawable, so this view draws in a software layer rather
            // than the hardware pipeline.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            view.setImageDrawable(drawable)
        }.onFailure {
            view.setImageDrawable(null)
        }
    }

    private fun handleForward() {
        selectChatLauncher.launch(SelectChatActivity.createIntent(this))
    }

    private fun confirmDeleteCurrentFile() {
        // A blank id means no database record backs this file, so nothing can be deleted.
        if (databaseItemId.isBlank()) {
            Toast.makeText(this, "当前文件不支持删除", Toast.LENGTH_SHORT).show()
            return
        }

        AlertDialog.Builder(this)
            .setTitle("确认删除")
            .setMessage("删除后无法恢复，确定要删除“$fileName”吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                deleteCurrentFile()
            }
            .show()
    }

    private fun deleteCurrentFile() {
        binding.progressBar.visibility = View.VISIBLE
        executor.execute {
            val deleteResult = getEditFileRepository().deleteDatabaseItem(
                EditFileRepository.DatabaseAssetKind.DOCUMENT,
                databaseItemId,
            )

            // Views and toasts must be touched on the main thread, so the result is handed back
            // here.
            runOnUiThread {
                binding.progressBar.visibility = View.GONE
                deleteResult.onSuccess { deleted ->
                    if (deleted) {
                        Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show()
                        // The previewed file no longer exists, so the screen closes.
                        finish()
                    } else {
                        AlertDialog.Builder(this)
                            .setTitle("删除失败")
                            .setMessage("请稍后重试")
                            .setPositiveButton("确定", null)
                            .show()
                    }
                }
                // A thrown error shows the same dialog as a delete that returned false.
                deleteResult.onFailure {
                    AlertDialog.Builder(this)
                    .setTitle("删除失败")
                    .setMessage("请稍后重试")
                    .setPositiveButton("确定", null)
                    .show()
                }
            }
        }
    }

    private fun handleFavorite() {
        val tagInput = EditText(this).apply {
            hint = "请输入收藏标签"
            setSingleLine()
        }

        AlertDialog.Builder(this)
            .setTitle("请输入收藏标签")
            .setView(tagInput)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val tag = tagInput.text?.toString()?.trim().orEmpty()
                // Favoriting requires a non-empty tag. The dialog still closes, so the user must
                // reopen it.
                if (tag.isEmpty()) {
                    Toast.makeText(this, "请输入标签", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                favoriteFile(tag)
            }
            .show()
    }

    private fun showEditTagDialog() {
        if (favoriteItemId.isBlank()) {
            Toast.makeText(this, "当前文件不支持修改标签", Toast.LENGTH_SHORT).show()
            return
        }
        val tagInput = EditText(this).apply {
            hint = "请输入标签"
            setSingleLine()
        }
        AlertDialog.Builder(this)
            .setTitle("修改标签")
            .setView(tagInput)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val tag = tagInput.text?.toString()?.trim().orEmpty()
                // Unlike handleFavorite, an empty tag is passed through unchanged.
                updateFavoriteTag(tag)
            }
            .show()
    }

    private fun updateFavoriteTag(tag: String) {
        if (favoriteItemId.isBlank()) {
            Toast.makeText(this, "标签更新失败", Toast.LENGTH_SHORT).show()
            return
        }
        executor.execute {
            val result = getFavoriteRepository().updateFavoriteTag(favoriteItemId, tag)
            runOnUiThread {
                result.onSuccess { success ->
                    if (success) {
                        Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "标签更新失败", Toast.LENGTH_SHORT).show()
                    }
                }
                result.onFailure { error ->
                    Toast.makeText(this, error.message ?: "标签更新失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun isFavoriteFilePreview(): Boolean {
        // The flag alone is not enough; a favorite id must also be present.
        return intent.getBooleanExtra("extra_favorite_file_preview", false) &&
            favoriteItemId.isNotBlank()
    }

    private fun isFromFavoritesEntry(): Boolean {
        return intent.getBooleanExtra("extra_from_favorites_entry", false)
    }

    private fun openWithExternalApp() {
        binding.progressBar.visibility = View.VISIBLE
        prepareFileForShare(useLatestDocumentIfAvailable = true) { result ->
            runOnUiThread {
                binding.progressBar.visibility = View.GONE
                result.onSuccess { file ->
                    val exportPayload = runCatching {
                        // Falls back to fileName, then to a fixed default, when the file's name is
                        // blank.
                        val name = file.name.ifBlank { fileName.ifBlank { "文件" } }
                        val mime = resolveUploadMimeType(file)
                        // The whole file is read into memory here. A read error surfaces as the
                        // toast below.
                        PendingExportFile(name, mime, file.readBytes())
                    }
                    exportPayload.onSuccess { presentExportOptions(it) }
                        .onFailure { error ->
                            Toast.makeText(this, error.message ?: "文件不可用", Toast.LENGTH_SHORT).show()
                        }
                }
                result.onFailure { error ->
                    Toast.makeText(this, error.message ?: "文件不可用", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun presentExportOptions(export: PendingExportFile) {
        AlertDialog.Builder(this)
            .setTitle("导出文件")
            .setItems(arrayOf("保存到文件", "用其他应用打开")) { _, which ->
                when (which) {
                    0 -> saveExportedFile(export)
                    1 -> openExportedFileWithOtherApp(export)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun saveExportedFile(export: PendingExportFile) {
        // The launcher only receives the suggested name, so the bytes are kept until the save
        // result comes back.
        pendingExportFile = export
        exportDocumentLauncher.launch(export.fileName)
    }

    private fun openExportedFileWithOtherApp(export: PendingExportFile) {
        // Files with the same name in cacheDir are overwritten.
        val tempFile = File(cacheDir, export.fileName)
        val writeResult = runCatching {
            tempFile.writeBytes(export.bytes)
        }
        if (writeResult.isFailure) {
            Toast.makeText(this, "文件保存失败", Toast.LENGTH_SHORT).show()
            return
        }

        val uri = createFileUri(tempFile)
        if (uri == null) {
            Toast.makeText(this, "文件不可用", Toast.LENGTH_SHORT).show()
            return
        }

        // Later actions now refer to the cached copy rather than the original file.
        resolvedFile = tempFile
        fileUri = uri
        launchExternalApp(tempFile, uri)
    }

    private fun launchExternalApp(file: File, uri: Uri) {
        val mimeType = intent.getStringExtra("extra_mime_type")?.trim()
            .orEmpty()
            .ifBlank { contentResolver.getType(uri).orEmpty().ifBlank { "*/*" } }

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType)
            // Without this grant, the receiving app cannot read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // startActivity throws when no app can handle the chooser intent. The success toast only
        // appears after a successful start.
        runCatching {
            startActivity(Intent.createChooser(intent, "选择应用打开文件"))
            Toast.makeText(this, "已打开应用选择", Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(this, "未找到可打开此文件的应用", Toast.LENGTH_SHORT).show()
        }
    }

}
