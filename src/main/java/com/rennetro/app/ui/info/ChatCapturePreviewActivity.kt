/*
 * Lets the user edit one image file and hand it back: the bitmap is loaded, scaled so its longer
 * side is at most 2048 px, and then drawn on, pixelated, rotated or cropped. Finished strokes
 * arrive from drawingCanvas in view coordinates. They are mapped through the displayed image
 * rectangle into bitmap pixels and painted onto drawingOverlay, a transparent bitmap the size of
 * pendingImage. commitOverlay flattens that overlay into a new bitmap, and every committed change
 * goes through applyNewState, which pushes it onto the undo history. Rotation, crop and finishing
 * all commit the overlay first, because it only lines up with the image it was created for.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.rennetro.app.R
import com.rennetro.app.databinding.ActivityChatCapturePreviewBinding
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min

class ChatCapturePreviewActivity : AppCompatActivity() {

    /**
     * Selects which tool receives finished strokes; NONE makes the stroke callback ignore them.
     */
    private enum class EditMode { NONE, DRAW, MOSAIC }

    companion object {
        const val EXTRA_FILE_PATH = "extra_file_path"
        const val EXTRA_COMPLETION_MODE = "extra_completion_mode"
        /**
         * Result extra naming the action picked in the completion sheet; only
         * finishWithEditedPhotoAction sets it.
         */
        const val EXTRA_COMPLETION_ACTION = "extra_completion_action"
        /**
         * Only this value of EXTRA_COMPLETION_MODE selects the completion sheet; any other or
         * absent value means direct send.
         */
        const val MODE_CHAT_IMAGE_PREVIEW = "chat_image_preview"
        const val ACTION_FORWARD = "forward"
        const val ACTION_FAVORITE = "favorite"
        const val ACTION_DOWNLOAD = "download"

        /**
         * A null or blank completionMode adds no extra, so onCreate falls back to DIRECT_SEND.
         */
        fun createIntent(
            context: Context,
            filePath: String,
            completionMode: String? = null
        ): Intent {
            return Intent(context, ChatCapturePreviewActivity::class.java)
                .putExtra(EXTRA_FILE_PATH, filePath)
                .apply {
                    if (!completionMode.isNullOrBlank()) {
                        putExtra(EXTRA_COMPLETION_MODE, completionMode)
                    }
                }
        }
    }

    private lateinit var binding: ActivityChatCapturePreviewBinding
    /**
     * The current edited bitmap; after each history change it is also the last entry of undoStack.
     */
    private var pendingImage: Bitmap? = null
    /**
     * Pixelated copy of pendingImage, built lazily by ensureMosaicPreview. It is set to null
     * whenever pendingImage changes, so it is rebuilt from the new image.
     */
    private var mosaicPreview: Bitmap? = null
    /**
     * Uncommitted strokes at pendingImage's pixel size; null means nothing is pending.
     * commitOverlay merges it into the image, and undo drops it as a whole.
     */
    private var drawingOverlay: Bitmap? = null
    private var editMode: EditMode = EditMode.NONE
    private var isCropActive = false
    private var isMosaicEraser = false
    private val paletteButtons = mutableListOf<ImageButton>()
    private var mosaicBrushButton: ImageButton? = null
    private var mosaicEraserButton: ImageButton? = null
    private var drawEraserButton: ImageButton? = null
    /**
     * Kept so that re-entering draw mode restores the last chosen color.
     */
    private var selectedColorIndex = 0

    /**
     * Brush colors; each index is also the position of the matching button in paletteButtons, and
     * index 0 is the default.
     */
    private val paletteColors = intArrayOf(
        Color.WHITE,
        Color.rgb(255, 69, 58),
        Color.rgb(255, 209, 46),
        Color.rgb(48, 179, 255),
        Color.rgb(120, 224, 110)
    )

    private enum class CompletionMode {
        DIRECT_SEND,
        CHAT_IMAGE_PREVIEW
    }

    private var completionMode: CompletionMode = CompletionMode.DIRECT_SEND
    /**
     * Committed image states, oldest first. The first entry is the loaded image, and undo never
     * removes the last remaining entry.
     */
    private val undoStack = mutableListOf<Bitmap>()
    private val redoStack = mutableListOf<Bitmap>()
    /**
     * Cap on undoStack; applyNewState drops the oldest state once a thirteenth is pushed.
     */
    private val maxHistory = 12

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window draws behind the system bars, so the inset listeners below pad the
        // neighboring views by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.black)
        window.navigationBarColor = ContextCompat.getColor(this, android.R.color.black)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        binding = ActivityChatCapturePreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Any value other than MODE_CHAT_IMAGE_PREVIEW, including none, gives direct send.
        completionMode = when (intent.getStringExtra(EXTRA_COMPLETION_MODE)) {
            MODE_CHAT_IMAGE_PREVIEW -> CompletionMode.CHAT_IMAGE_PREVIEW
            else -> CompletionMode.DIRECT_SEND
        }

        // Insets are added in raw pixels, so the extra 6 above the status bar and the 18 below the
        // crop actions are px, not dp.
        ViewCompat.setOnApplyWindowInsetsListener(binding.topBar) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            v.setPadding(v.paddingLeft, top + 6, v.paddingRight, v.paddingBottom)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(binding.controlsContainer) { v, insets ->
            val bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(binding.cropActions) { v, insets ->
            val bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            (v.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
                lp.bottomMargin = bottom + 18
            }
            insets
        }

        val filePath = intent.getStringExtra(EXTRA_FILE_PATH)
        // A blank path or a missing file shows a toast and closes without calling setResult, so
        // the caller gets the default canceled result.
        if (filePath.isNullOrBlank() || !File(filePath).exists()) {
            Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val loaded = decodeBitmap(filePath)
        // The decode returns null for unreadable data; this path closes without a toast.
        if (loaded == null) {
            finish()
            return
        }

        pendingImage = prepareEditableImage(loaded)
        binding.ivPreview.setImageBitmap(pendingImage)
        // Seeds the history with the baseline state that undo can return to but never remove.
        undoStack.add(pendingImage!!)
        // overlay ImageView 使用软件层渲染
        binding.ivDrawingOverlay.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // buildDrawingPalette also selects color 0, which sets the canvas stroke color before any
        // stroke can arrive.
        buildDrawingPalette()
        buildMosaicPalette()
        setupDrawingCanvas()

        binding.btnCancel.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        binding.btnDraw.setOnClickListener { toggleDrawMode() }
        binding.btnRotate.setOnClickListener { rotatePhoto() }
        binding.btnMosaic.setOnClickListener { toggleMosaicMode() }
        binding.btnCrop.setOnClickListener { enterCropMode() }
        binding.btnSend.text = if (completionMode == CompletionMode.CHAT_IMAGE_PREVIEW) "完成" else "发送"
        binding.btnSend.setOnClickListener {
            if (completionMode == CompletionMode.CHAT_IMAGE_PREVIEW) {
                presentChatImageCompletionSheet()
            } else {
                sendPhoto()
            }
        }
        binding.btnUndo.setOnClickListener { undo() }
        binding.btnRedo.setOnClickListener { redo() }
        binding.btnCropCancel.setOnClickListener { exitCropMode(false) }
        binding.btnCropConfirm.setOnClickListener { exitCropMode(true) }

        updateHistoryButtons()
    }

    /**
     * Routes each finished stroke by the current editMode: DRAW and MOSAIC paint into the overlay,
     * and NONE drops it. The undo and redo buttons are refreshed after every stroke because a new
     * overlay changes their state.
     */
    private fun setupDrawingCanvas() {
        binding.drawingCanvas.onStrokeFinished = { points, color, isEraser, lineWidth ->
            when (editMode) {
                EditMode.DRAW -> {
                    applyDrawStroke(points, color, isEraser, lineWidth)
                }
                EditMode.MOSAIC -> {
                    applyMosaicStroke(points, isEraser)
                }
                else -> {}
            }
            updateHistoryButtons()
        }
    }

    /**
     * Flips draw mode on or off, leaving mosaic mode if needed. entering is read before editMode
     * changes, so a second press turns drawing off.
     */
    private fun toggleDrawMode() {
        val entering = editMode != EditMode.DRAW
        // Leaving mosaic for draw commits the mosaic strokes first, so they become a history state
        // of their own.
        if (editMode == EditMode.MOSAIC) {
            commitOverlay()
        }
        editMode = if (entering) EditMode.DRAW else EditMode.NONE
        binding.drawingPalette.visibility = if (entering) View.VISIBLE else View.GONE
        binding.mosaicPalette.visibility = View.GONE
        binding.drawingCanvas.isDrawingEnabled = entering
        binding.drawingCanvas.isEnabled = entering
        binding.drawingCanvas.suppressPreview = false
        // Widths are in view pixels. applyDrawStroke converts the brush width it receives, and its
        // eraser branch uses this same 20 directly.
        binding.drawingCanvas.lineWidth = 8f
        binding.drawingCanvas.eraserLineWidth = 20f
        binding.drawingCanvas.isEraserEnabled = false
        binding.btnDraw.setBackgroundResource(
            if (entering) R.drawable.bg_editor_tool_button_selected else R.drawable.bg_editor_tool_button
        )
        binding.btnMosaic.setBackgroundResource(R.drawable.bg_editor_tool_button)
        if (entering) {
            selectDrawingColor(selectedColorIndex)
        }
        // Turning draw off flattens the pending strokes into a new history state.
        if (!entering) {
            commitOverlay()
        }
    }

    /**
     * Mirrors toggleDrawMode for mosaic: it commits any pending drawing, switches palettes and
     * canvas widths, and commits the mosaic strokes when mosaic is turned off.
     */
    private fun toggleMosaicMode() {
        val entering = editMode != EditMode.MOSAIC
        if (editMode == EditMode.DRAW) {
            commitOverlay()
        }
        editMode = if (entering) EditMode.MOSAIC else EditMode.NONE
        binding.mosaicPalette.visibility = if (entering) View.VISIBLE else View.GONE
        binding.drawingPalette.visibility = View.GONE
        binding.drawingCanvas.isDrawingEnabled = entering
        binding.drawingCanvas.isEnabled = entering
        binding.drawingCanvas.suppressPreview = true
        // Must match the 34 and 38 used in applyMosaicStroke, which does not read these values
        // back.
        binding.drawingCanvas.lineWidth = 34f
        binding.drawingCanvas.eraserLineWidth = 38f
        binding.drawingCanvas.isEraserEnabled = false
        binding.btnMosaic.setBackgroundResource(
            if (entering) R.drawable.bg_editor_tool_button_selected else R.drawable.bg_editor_tool_button
        )
        binding.btnDraw.setBackgroundResource(R.drawable.bg_editor_tool_button)
        if (entering) {
            // Builds the pixelated source before the first stroke and starts on the brush rather
            // than the eraser.
            ensureMosaicPreview()
            isMosaicEraser = false
            updateMosaicPaletteUI()
        } else {
            commitOverlay()
        }
    }

    /**
     * Converts one finished stroke from view to image pixels and draws it onto drawingOverlay,
     * then shows the overlay. Nothing reaches pendingImage until commitOverlay runs.
     */
    private fun applyDrawStroke(
        points: List<FloatArray>,
        color: Int,
        isEraser: Boolean,
        lineWidth: Float
    ) {
        val image = pendingImage ?: return
        val scaleX = image.width.toFloat()
        val scaleY = image.height.toFloat()

        val displayBounds = displayedImageRect(image, binding.ivPreview)
        val factorX = scaleX / displayBounds.width()
        val factorY = scaleY / displayBounds.height()
        // Adding both factors and halving below gives their average; with uniform scaling this
        // equals either one. Example: a 2048x1536 image in CENTER_CROP in a 1080x1920 view fills
        // 2560x1920 at left -740. Both factors are 0.8, so an 8 px stroke becomes 6.4 image
        // pixels.
        val scale = factorX + factorY
        val imageLineWidth = max(lineWidth * scale * 0.5f, 1f)

        // The first stroke after a commit or undo creates a fresh transparent overlay of the
        // image's size; later strokes draw onto that same one.
        val overlay = drawingOverlay ?: Bitmap.createBitmap(
            image.width, image.height, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(overlay)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            strokeWidth = if (isEraser) max(20f * scale * 0.5f, 1f) else imageLineWidth
            // CLEAR wipes overlay pixels under the eraser, so it removes uncommitted strokes only;
            // committed image pixels stay as they are.
            xfermode = if (isEraser) PorterDuffXfermode(PorterDuff.Mode.CLEAR) else null
            setColor(if (isEraser) Color.TRANSPARENT else color)
        }

        val path = Path()
        points.forEachIndexed { index, point ->
            val imageX = (point[0] - displayBounds.left) * factorX
            val imageY = (point[1] - displayBounds.top) * factorY
            if (index == 0) path.moveTo(imageX, imageY) else path.lineTo(imageX, imageY)
        }

        canvas.drawPath(path, paint)
        drawingOverlay = overlay
        binding.ivDrawingOverlay.setImageBitmap(overlay)
    }

    /**
     * Paints pixelated image along the stroke, or erases overlay pixels, using the same
     * view-to-image mapping as applyDrawStroke.
     */
    private fun applyMosaicStroke(points: List<FloatArray>, isEraser: Boolean) {
        ensureMosaicPreview()
        val image = pendingImage ?: return
        val mosaic = mosaicPreview ?: return
        val scaleX = image.width.toFloat()
        val scaleY = image.height.toFloat()

        val displayBounds = displayedImageRect(image, binding.ivPreview)
        val factorX = scaleX / displayBounds.width()
        val factorY = scaleY / displayBounds.height()
        val scale = factorX + factorY
        val imageLineWidth = max(34f * scale * 0.5f, 1f)

        val overlay = drawingOverlay ?: Bitmap.createBitmap(
            image.width, image.height, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(overlay)

        // The eraser clears overlay pixels along a 38 px path, which removes mosaic and any
        // pending drawing alike.
        if (isEraser) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
                strokeWidth = max(38f * scale * 0.5f, 1f)
                xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }
            val path = Path()
            points.forEachIndexed { index, point ->
                val imageX = (point[0] - displayBounds.left) * factorX
                val imageY = (point[1] - displayBounds.top) * factorY
                if (index == 0) path.moveTo(imageX, imageY) else path.lineTo(imageX, imageY)
            }
            canvas.drawPath(path, paint)
        } else {
            canvas.save()
            val clipPath = Path()
            points.forEachIndexed { index, point ->
                val imageX = (point[0] - displayBounds.left) * factorX
                val imageY = (point[1] - displayBounds.top) * factorY
                if (index == 0) clipPath.moveTo(imageX, imageY) else clipPath.lineTo(imageX, imageY)
            }
            val strokeMask = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
                strokeWidth = imageLineWidth
            }
            // A separate mask is needed: the stroke is painted in opaque white, then the mosaic is
            // drawn with SRC_IN. This keeps mosaic pixels only where the stroke covered, so the
            // overlay gains pixelated image only along the path.
            val maskBitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
            val maskCanvas = Canvas(maskBitmap)
            strokeMask.color = Color.WHITE
            maskCanvas.drawPath(clipPath, strokeMask)

            val maskPaint = Paint().apply {
                xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            }
            maskCanvas.drawBitmap(mosaic, 0f, 0f, maskPaint)

            // Drawn with default blending, so the mosaic covers earlier strokes on the overlay
            // where they meet.
            canvas.drawBitmap(maskBitmap, 0f, 0f, null)
            maskBitmap.recycle()
            canvas.restore()
        }

        drawingOverlay = overlay
        binding.ivDrawingOverlay.setImageBitmap(overlay)
    }

    /**
     * Does nothing without an overlay, so callers may call it unconditionally. Otherwise the
     * merged bitmap becomes a new history state, the overlay and the canvas's in-progress stroke
     * are cleared, and the mosaic cache is dropped because it came from the old image.
     */
    private fun commitOverlay() {
        val image = pendingImage ?: return
        val overlay = drawingOverlay ?: return
        val merged = mergeImages(image, overlay)
        drawingOverlay = null
        binding.ivDrawingOverlay.setImageBitmap(null)
        binding.drawingCanvas.cancelCurrentStroke()
        mosaicPreview = null
        applyNewState(merged)
    }

    /**
     * Commits first because the overlay would not line up with the rotated bitmap. Each press
     * turns the image 90 degrees clockwise, so 2048x1536 becomes 1536x2048, and each turn is a
     * separate history state.
     */
    private fun rotatePhoto() {
        commitOverlay()
        val image = pendingImage ?: return
        val matrix = Matrix().apply { postRotate(90f) }
        val rotated = Bitmap.createBitmap(image, 0, 0, image.width, image.height, matrix, true)
        applyNewState(rotated)
    }

    /**
     * Leaves any edit tool, commits pending strokes, hides the editing chrome and shows the crop
     * frame over the whole image. A second call while cropping is ignored.
     */
    private fun enterCropMode() {
        if (isCropActive) return
        commitOverlay()
        editMode = EditMode.NONE
        isCropActive = true
        binding.drawingCanvas.isDrawingEnabled = false
        binding.drawingCanvas.isEnabled = false
        binding.drawingPalette.visibility = View.GONE
        binding.mosaicPalette.visibility = View.GONE
        // FIT_CENTER shows the whole image, so the crop frame can reach every pixel; exitCropMode
        // assumes this same fit when mapping the frame back.
        binding.ivPreview.scaleType = ImageView.ScaleType.FIT_CENTER
        binding.ivDrawingOverlay.scaleType = ImageView.ScaleType.FIT_CENTER
        binding.topBar.visibility = View.GONE
        binding.toolsRow.visibility = View.GONE
        binding.controlsContainer.visibility = View.GONE
        binding.cropActions.visibility = View.VISIBLE
        binding.cropOverlay.visibility = View.VISIBLE
        binding.cropOverlay.isEnabled = true
        // Posted so the fitted rectangle is computed after the layout pass that follows the
        // visibility changes above.
        binding.ivPreview.post {
            val image = pendingImage ?: return@post
            val imageRect = aspectFitRect(
                image.width.toFloat(),
                image.height.toFloat(),
                binding.ivPreview.width.toFloat(),
                binding.ivPreview.height.toFloat()
            )
            binding.cropOverlay.cropBoundsRect = imageRect
        }
    }

    /**
     * With apply, turns the crop frame into a pixel rectangle of pendingImage and stores the cut
     * as a new history state; either way the editing layout comes back.
     */
    private fun exitCropMode(apply: Boolean) {
        if (!isCropActive) return
        if (apply) {
            val image = pendingImage ?: return
            val imageRect = aspectFitRect(
                image.width.toFloat(),
                image.height.toFloat(),
                binding.ivPreview.width.toFloat(),
                binding.ivPreview.height.toFloat()
            )
            val cropRect = binding.cropOverlay.cropRect
            // Turns the crop frame into fractions of the fitted image rect. Example: a 2000x1000
            // image in a 1000x1000 view fits as 1000x500 at top 250. A frame (100, 300, 600, 550)
            // gives ratios 0.1, 0.1, 0.5 and 0.5, which the lines below turn into x 200, y 100,
            // width 1000 and height 500.
            val leftRatio = (cropRect.left - imageRect.left) / imageRect.width()
            val topRatio = (cropRect.top - imageRect.top) / imageRect.height()
            val widthRatio = cropRect.width() / imageRect.width()
            val heightRatio = cropRect.height() / imageRect.height()

            // Clamping keeps the origin inside the image and the size within what remains to the
            // right and below it. Width and height stay at least 1, as Bitmap.createBitmap needs a
            // positive size.
            val x = (max(0f, min(leftRatio, 1f)) * image.width).toInt()
            val y = (max(0f, min(topRatio, 1f)) * image.height).toInt()
            val width = (min(widthRatio, 1f - max(0f, leftRatio)) * image.width).toInt().coerceAtLeast(1)
            val height = (min(heightRatio, 1f - max(0f, topRatio)) * image.height).toInt().coerceAtLeast(1)

            val cropped = Bitmap.createBitmap(
                image,
                x.coerceIn(0, image.width - 1),
                y.coerceIn(0, image.height - 1),
                width.coerceAtMost(image.width - x.coerceAtLeast(0)),
                height.coerceAtMost(image.height - y.coerceAtLeast(0))
            )
            applyNewState(cropped)
        }
        // Cancelling skips the cut but restores the same editing layout, switching both image
        // views back to CENTER_CROP.
        isCropActive = false
        binding.cropOverlay.visibility = View.GONE
        binding.cropOverlay.isEnabled = false
        binding.ivPreview.scaleType = ImageView.ScaleType.CENTER_CROP
        binding.ivDrawingOverlay.scaleType = ImageView.ScaleType.CENTER_CROP
        binding.topBar.visibility = View.VISIBLE
        binding.toolsRow.visibility = View.VISIBLE
        binding.controlsContainer.visibility = View.VISIBLE
        binding.cropActions.visibility = View.GONE
    }

    private fun undo() {
        // Pending strokes are undone as one unit: the whole overlay is dropped, not just the last
        // stroke, and the history stays unchanged.
        if (drawingOverlay != null) {
            drawingOverlay = null
            binding.ivDrawingOverlay.setImageBitmap(null)
            binding.drawingCanvas.cancelCurrentStroke()
            updateHistoryButtons()
            return
        }
        // Keeps the baseline: with one state left there is nothing to step back to.
        if (undoStack.size <= 1) return
        val current = undoStack.removeLastOrNull() ?: return
        redoStack.add(current)
        val previous = undoStack.lastOrNull() ?: return
        pendingImage = previous
        binding.ivPreview.setImageBitmap(previous)
        mosaicPreview = null
        updateHistoryButtons()
    }

    /**
     * Redo entries exist only after an undo, because applyNewState clears them; each redo moves
     * one state back onto undoStack and shows it.
     */
    private fun redo() {
        val next = redoStack.removeLastOrNull() ?: return
        undoStack.add(next)
        pendingImage = next
        binding.ivPreview.setImageBitmap(next)
        mosaicPreview = null
        updateHistoryButtons()
    }

    /**
     * Single entry point for committed edits. It shows the image, pushes it while keeping at most
     * 12 states, discards the redo branch and invalidates the mosaic cache built from the previous
     * image.
     */
    private fun applyNewState(image: Bitmap) {
        pendingImage = image
        binding.ivPreview.setImageBitmap(image)
        undoStack.add(image)
        if (undoStack.size > maxHistory) undoStack.removeAt(0)
        redoStack.clear()
        mosaicPreview = null
        updateHistoryButtons()
    }

    /**
     * Undo is possible with pending strokes even at the baseline. Redo is disabled while strokes
     * are pending, because it would swap the image under an overlay drawn for the current one.
     */
    private fun updateHistoryButtons() {
        val hasOverlay = drawingOverlay != null
        val canUndo = undoStack.size > 1 || hasOverlay
        val canRedo = redoStack.isNotEmpty() && !hasOverlay
        binding.btnUndo.isEnabled = canUndo
        binding.btnUndo.alpha = if (canUndo) 1f else 0.38f
        binding.btnRedo.isEnabled = canRedo
        binding.btnRedo.alpha = if (canRedo) 1f else 0.38f
    }

    /**
     * Commits pending strokes so they are included, writes the image, and returns its path to the
     * caller.
     */
    private fun sendPhoto() {
        commitOverlay()
        val image = pendingImage ?: return
        // The timestamped name keeps repeated sends from overwriting each other; JPEG quality is
        // 95 of 100.
        val editedFile = File(cacheDir, "chat_edited_${System.currentTimeMillis()}.jpg")
        FileOutputStream(editedFile).use { out ->
            image.compress(Bitmap.CompressFormat.JPEG, 95, out)
        }
        setResult(
            RESULT_OK,
            Intent()
                .putExtra(EXTRA_FILE_PATH, editedFile.absolutePath)
                .putExtra("extra_is_video", false)
        )
        finish()
    }

    /**
     * Commits before showing the options so the saved image includes every stroke. Dismissing with
     * cancel leaves the editor open, with those strokes now part of the history.
     */
    private fun presentChatImageCompletionSheet() {
        commitOverlay()
        val options = arrayOf("发送给好友", "收藏", "下载")
        AlertDialog.Builder(this)
            .setItems(options) { _, which ->
                when (which) {
                    0 -> finishWithEditedPhotoAction(ACTION_FORWARD)
                    1 -> finishWithEditedPhotoAction(ACTION_FAVORITE)
                    2 -> finishWithEditedPhotoAction(ACTION_DOWNLOAD)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Uses the same encoding as sendPhoto but reports the chosen action instead of the media flag.
     * It does not commit the overlay itself; the sheet has already done so.
     */
    private fun finishWithEditedPhotoAction(action: String) {
        val image = pendingImage ?: return
        val editedFile = File(cacheDir, "chat_edited_${System.currentTimeMillis()}.jpg")
        FileOutputStream(editedFile).use { out ->
            image.compress(Bitmap.CompressFormat.JPEG, 95, out)
        }
        setResult(
            RESULT_OK,
            Intent()
                .putExtra(EXTRA_FILE_PATH, editedFile.absolutePath)
                .putExtra(EXTRA_COMPLETION_ACTION, action)
        )
        finish()
    }

    /**
     * Adds one pencil button per palette color in paletteColors order, so button index equals
     * color index, then the eraser, and selects color 0.
     */
    private fun buildDrawingPalette() {
        val container = binding.drawingPalette
        paletteColors.forEachIndexed { i, color ->
            val btn = makePaletteButton(color, R.drawable.ic_editor_pencil)
            btn.setOnClickListener { selectDrawingColor(i) }
            container.addView(btn, paletteButtonLayoutParams())
            paletteButtons.add(btn)
        }
        val eraserBtn = makePaletteButton(Color.WHITE, R.drawable.ic_editor_eraser)
        eraserBtn.setOnClickListener { selectDrawingEraser() }
        container.addView(eraserBtn, paletteButtonLayoutParams())
        drawEraserButton = eraserBtn
        selectDrawingColor(0)
    }

    /**
     * Adds the mosaic brush and eraser buttons; both only flip isMosaicEraser and refresh the
     * highlight.
     */
    private fun buildMosaicPalette() {
        val container = binding.mosaicPalette
        val mosaicBtn = makePaletteButton(Color.WHITE, R.drawable.ic_editor_mosaic)
        mosaicBtn.setOnClickListener {
            isMosaicEraser = false
            updateMosaicPaletteUI()
        }
        container.addView(mosaicBtn, paletteButtonLayoutParams())
        mosaicBrushButton = mosaicBtn
        val eraserBtn = makePaletteButton(Color.WHITE, R.drawable.ic_editor_eraser)
        eraserBtn.setOnClickListener {
            isMosaicEraser = true
            updateMosaicPaletteUI()
        }
        container.addView(eraserBtn, paletteButtonLayoutParams())
        mosaicEraserButton = eraserBtn
    }

    /**
     * The SRC_IN tint recolors the icon's opaque pixels to tintColor, so each color button shows
     * its own color.
     */
    private fun makePaletteButton(tintColor: Int, iconRes: Int): ImageButton {
        return ImageButton(this).apply {
            setBackgroundResource(R.drawable.bg_editor_palette_button)
            setImageResource(iconRes)
            setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setPadding(dp(6), dp(6), dp(6), dp(6))
        }
    }

    /**
     * Fixed 36 dp square with a 10 dp gap after each button.
     */
    private fun paletteButtonLayoutParams(): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(dp(36), dp(36)).apply {
            marginEnd = dp(10)
        }
    }

    /**
     * index must be within paletteColors; picking a color also turns the eraser off.
     */
    private fun selectDrawingColor(index: Int) {
        selectedColorIndex = index
        binding.drawingCanvas.strokeColor = paletteColors[index]
        binding.drawingCanvas.isEraserEnabled = false
        updateDrawingPaletteUI(index, false)
    }

    private fun selectDrawingEraser() {
        binding.drawingCanvas.isEraserEnabled = true
        // -1 matches no color button, so only the eraser is highlighted.
        updateDrawingPaletteUI(-1, true)
    }

    /**
     * Selected buttons get the selected background and a 1.08 scale; all others are reset to the
     * plain look.
     */
    private fun updateDrawingPaletteUI(selectedIndex: Int, eraserSelected: Boolean) {
        paletteButtons.forEachIndexed { i, button ->
            button.setBackgroundResource(
                if (i == selectedIndex) R.drawable.bg_editor_palette_button_selected
                else R.drawable.bg_editor_palette_button
            )
            button.scaleX = if (i == selectedIndex) 1.08f else 1f
            button.scaleY = if (i == selectedIndex) 1.08f else 1f
        }
        drawEraserButton?.let { btn ->
            btn.setBackgroundResource(
                if (eraserSelected) R.drawable.bg_editor_palette_button_selected
                else R.drawable.bg_editor_palette_button
            )
            btn.scaleX = if (eraserSelected) 1.08f else 1f
            btn.scaleY = if (eraserSelected) 1.08f else 1f
        }
    }

    /**
     * Pushes isMosaicEraser to the canvas and highlights exactly one of the two mosaic buttons.
     */
    private fun updateMosaicPaletteUI() {
        binding.drawingCanvas.isEraserEnabled = isMosaicEraser
        mosaicBrushButton?.let { btn ->
            btn.setBackgroundResource(
                if (!isMosaicEraser) R.drawable.bg_editor_palette_button_selected
                else R.drawable.bg_editor_palette_button
            )
            btn.scaleX = if (!isMosaicEraser) 1.08f else 1f
            btn.scaleY = if (!isMosaicEraser) 1.08f else 1f
        }
        mosaicEraserButton?.let { btn ->
            btn.setBackgroundResource(
                if (isMosaicEraser) R.drawable.bg_editor_palette_button_selected
                else R.drawable.bg_editor_palette_button
            )
            btn.scaleX = if (isMosaicEraser) 1.08f else 1f
            btn.scaleY = if (isMosaicEraser) 1.08f else 1f
        }
    }

    /**
     * Cached until pendingImage changes; without an image it leaves mosaicPreview null, and
     * applyMosaicStroke then returns.
     */
    private fun ensureMosaicPreview() {
        if (mosaicPreview != null) return
        val image = pendingImage ?: return
        // 先缩小再放大(不过滤),得到马赛克块效果
        val smallWidth = max(image.width / 18, 1)
        val smallHeight = max(image.height / 18, 1)
        val small = Bitmap.createScaledBitmap(image, smallWidth, smallHeight, false)
        mosaicPreview = Bitmap.createScaledBitmap(small, image.width, image.height, false)
        small.recycle()
    }

    /**
     * overlay must be the size of base, since both are drawn at the origin. The result is a new
     * bitmap, and both inputs are left as they were.
     */
    private fun mergeImages(base: Bitmap, overlay: Bitmap): Bitmap {
        val merged = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(merged)
        canvas.drawBitmap(base, 0f, 0f, null)
        canvas.drawBitmap(overlay, 0f, 0f, null)
        return merged
    }

    /**
     * Returns where the bitmap sits inside the view for its current scale type. Any type other
     * than FIT_CENTER is treated as a centered fill, which matches CENTER_CROP.
     */
    private fun displayedImageRect(image: Bitmap, view: ImageView): RectF {
        val vw = view.width.toFloat()
        val vh = view.height.toFloat()
        val iw = image.width.toFloat()
        val ih = image.height.toFloat()
        return when (view.scaleType) {
            ImageView.ScaleType.FIT_CENTER -> aspectFitRect(iw, ih, vw, vh)
            else -> aspectFillRect(iw, ih, vw, vh)
        }
    }

    /**
     * Scales by the larger ratio so the image covers the view. The rect may extend past the view,
     * which gives a negative left or top.
     */
    private fun aspectFillRect(iw: Float, ih: Float, vw: Float, vh: Float): RectF {
        val scale = max(vw / iw, vh / ih)
        val rw = iw * scale
        val rh = ih * scale
        return RectF((vw - rw) / 2f, (vh - rh) / 2f, (vw + rw) / 2f, (vh + rh) / 2f)
    }

    /**
     * Scales by the smaller ratio so the whole image fits, centered with empty bands on one axis.
     */
    private fun aspectFitRect(iw: Float, ih: Float, vw: Float, vh: Float): RectF {
        val scale = min(vw / iw, vh / ih)
        val rw = iw * scale
        val rh = ih * scale
        return RectF((vw - rw) / 2f, (vh - rh) / 2f, (vw + rw) / 2f, (vh + rh) / 2f)
    }

    /**
     * Example: 4000x3000 gives scale 0.512 and 2048x1536. Images whose longer side is already 2048
     * or less are used as decoded.
     */
    private fun prepareEditableImage(source: Bitmap): Bitmap {
        val maxDimension = max(source.width, source.height).toFloat()
        if (maxDimension <= 2048f) return source
        val scale = 2048f / maxDimension
        return Bitmap.createScaledBitmap(
            source,
            (source.width * scale).toInt(),
            (source.height * scale).toInt(),
            true
        )
    }

    private fun decodeBitmap(path: String): Bitmap? {
        return BitmapFactory.decodeFile(path)
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(6) is 16.5 + 0.5, which truncates to 17.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }
}
