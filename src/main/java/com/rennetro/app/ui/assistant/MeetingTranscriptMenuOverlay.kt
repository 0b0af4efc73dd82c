/*
 * Shows a full-screen overlay holding a three-item horizontal action menu and a triangular pointer
 * aimed at anchorRect, and removes itself when an item or the surrounding area is tapped. The
 * constructor builds every view, but positions are only computed in layoutMenu. onAttachedToWindow
 * posts layoutMenu so that it runs once the overlay has a measured width. Each item runs its
 * callback and then dismiss, so onDismiss always fires after onCopy, onEdit or onDelete.
 * anchorRect is used directly as margins inside this overlay, so it must be in the overlay's own
 * coordinate space.
 */
package com.rennetro.app.ui.assistant

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.PictureDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import kotlin.math.max
import kotlin.math.min
import com.rennetro.app.RenneTroApp

class MeetingTranscriptMenuOverlay(
    context: Context,
    private val anchorRect: Rect,
) : FrameLayout(context) {

    /**
     * Full-size transparent view added before menuContainer, so it sits underneath the menu and
     * catches every tap that lands outside it.
     */
    private val dismissArea = View(context)
    private val menuContainer = FrameLayout(context)
    private val panel = LinearLayout(context)
    private val arrowView = ArrowView(context)

    /**
     * Callbacks the caller assigns; a null callback just means the item only dismisses.
     */
    var onCopy: (() -> Unit)? = null
    var onEdit: (() -> Unit)? = null
    var onDelete: (() -> Unit)? = null
    var onDismiss: (() -> Unit)? = null

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Touches that no child handles stop at the overlay instead of reaching the views behind
        // it.
        isClickable = true

        dismissArea.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        dismissArea.setOnClickListener { dismiss() }
        addView(dismissArea)

        panel.orientation = LinearLayout.HORIZONTAL
        panel.background = GradientDrawable().apply {
            cornerRadius = 14.dp.toFloat()
            setColor(0xFF383838.toInt())
        }
        // Both children get their final sizes and margins in layoutMenu; until then they are laid
        // out with defaults.
        menuContainer.addView(panel)
        menuContainer.addView(arrowView)
        addView(menuContainer)

        panel.addView(makeMenuItem("复制", R.raw.meeting_transcript_doc_on_doc, false) {
            onCopy?.invoke()
            dismiss()
        })
        panel.addView(makeMenuItem("编辑", R.raw.meeting_transcript_pencil_line, false) {
            onEdit?.invoke()
            dismiss()
        })
        // Only this third item is destructive, so its icon and label use the alternate tint.
        panel.addView(makeMenuItem("删除", R.raw.meeting_transcript_trash, true) {
            onDelete?.invoke()
            dismiss()
        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Hidden until positioned against the anchor after the first layout pass.
        menuContainer.alpha = 0f
        // Posting defers positioning until after the first layout pass; before that width is 0 and
        // the clamp in layoutMenu has no valid range.
        post {
            layoutMenu()
            menuContainer.alpha = 1f
        }
    }

    /**
     * Builds a 72x60dp tappable cell with a 24dp icon box above the label. The SVG is rendered at
     * 20dp inside that box, and the icon and text share one colour.
     */
    private fun makeMenuItem(label: String, iconRes: Int, destructive: Boolean, action: () -> Unit): LinearLayout {
        val item = LinearLayout(context)
        item.orientation = LinearLayout.VERTICAL
        item.gravity = Gravity.CENTER
        item.layoutParams = LinearLayout.LayoutParams(72.dp, 60.dp)
        item.setOnClickListener { action() }

        val icon = AppCompatImageView(context)
        icon.layoutParams = LinearLayout.LayoutParams(24.dp, 24.dp)
        icon.scaleType = ImageView.ScaleType.FIT_CENTER
        loadSvg(icon, iconRes, if (destructive) 0xFFFF5959.toInt() else 0xFFFFFFFF.toInt(), 20, 20)

        val text = TextView(context)
        text.text = label
        text.gravity = Gravity.CENTER
        text.textSize = 11f
        text.setTextColor(if (destructive) 0xFFFF5959.toInt() else 0xFFFFFFFF.toInt())

        item.addView(icon)
        item.addView(text)
        return item
    }

    private fun layoutMenu() {
        // Must equal the item count times the 72dp item width set in makeMenuItem.
        val menuW = 72.dp * 3
        val menuH = 60.dp
        val arrowW = 16.dp
        val arrowH = 8.dp
        val spacing = 8.dp
        // Place the menu above the anchor when there is room, otherwise below it.
        val above = (anchorRect.top - spacing) >= menuH + arrowH + 4.dp

        // coerceIn throws if its minimum exceeds its maximum, so the overlay must be at least
        // menuW + 32dp (248dp) wide.
        val menuLeft = (anchorRect.centerX() - menuW / 2).coerceIn(16.dp, width - menuW - 16.dp)
        val menuTop = if (above) anchorRect.top - menuH - arrowH - 4.dp else anchorRect.bottom + arrowH + 4.dp
        // Keeps the pointer at least 20dp inside either panel edge, away from the 14dp rounded
        // corners.
        val arrowCenter = anchorRect.centerX().coerceIn(menuLeft + 20.dp, menuLeft + menuW - 20.dp)

        arrowView.pointsUp = !above
        val arrowLeft = arrowCenter - arrowW / 2
        // The container is the union of the panel and arrow rectangles. Because arrowLeft is at
        // least menuLeft + 12dp, it normally starts at menuLeft. Vertically the arrow touches the
        // panel edge, so the height is menuH + arrowH.
        val containerLeft = min(menuLeft, arrowLeft)
        val containerRight = max(menuLeft + menuW, arrowCenter + arrowW / 2)
        val arrowTop = if (above) menuTop + menuH else menuTop - arrowH
        val containerTop = min(menuTop, arrowTop)
        val containerBottom = max(menuTop + menuH, arrowTop + arrowH)

        menuContainer.layoutParams = LayoutParams(
            containerRight - containerLeft,
            containerBottom - containerTop,
        ).apply {
            leftMargin = containerLeft
            topMargin = containerTop
        }
        // Child margins are relative to menuContainer, which is why containerLeft and containerTop
        // are subtracted.
        panel.layoutParams = LayoutParams(menuW, menuH).apply {
            leftMargin = menuLeft - containerLeft
            topMargin = menuTop - containerTop
        }
        arrowView.layoutParams = LayoutParams(arrowW, arrowH).apply {
            leftMargin = arrowLeft - containerLeft
            topMargin = arrowTop - containerTop
        }
    }

    /**
     * Removal only happens when the parent is a FrameLayout; with any other parent the overlay
     * stays attached, but onDismiss still runs.
     */
    fun dismiss() {
        (parent as? FrameLayout)?.removeView(this)
        onDismiss?.invoke()
    }

    /**
     * Reads the raw SVG text, swaps in the tint, and renders it to a Picture at the pixel size.
     * Any failure, such as a missing resource or a parse error, leaves the icon empty instead of
     * throwing.
     */
    private fun loadSvg(imageView: AppCompatImageView, rawId: Int, tintColor: Int, widthDp: Int, heightDp: Int) {
        runCatching {
            val svgSource = imageView.resources.openRawResource(rawId).bufferedReader(Charsets.UTF_8).use { it.readText() }
            // Recolor the black fills/strokes of the raw SVG with the tint color.
            val hex = String.format("%06X", 0xFFFFFF and tintColor)
            // Only these exact attribute spellings are replaced; other ways of writing black stay
            // untouched.
            val svg = SVG.getFromString(
                svgSource
                    .replace("fill=\"black\"", "fill=\"#$hex\"")
                    .replace("stroke=\"black\"", "stroke=\"#$hex\"")
                    .replace("fill-opacity=\"0.85\"", "fill-opacity=\"1\"")
            )

            val density = imageView.resources.displayMetrics.density
            // Clamped to at least 1 so the Picture always has a positive size.
            val width = (widthDp * density).toInt().coerceAtLeast(1)
            val height = (heightDp * density).toInt().coerceAtLeast(1)
            svg.documentWidth = width.toFloat()
            svg.documentHeight = height.toFloat()

            imageView.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null)
            imageView.setImageDrawable(PictureDrawable(svg.renderToPicture(width, height)))
        }.onFailure {
            imageView.setImageDrawable(null)
        }
    }

    /**
     * Draws a filled triangle in the panel colour that spans the whole view. Its apex is at the
     * top centre when pointsUp is true, otherwise at the bottom centre.
     */
    private class ArrowView(context: Context) : View(context) {
        var pointsUp = false
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF383838.toInt() }

        override fun onDraw(canvas: Canvas) {
            val path = Path()
            if (pointsUp) {
                path.moveTo(width / 2f, 0f)
                path.lineTo(width.toFloat(), height.toFloat())
                path.lineTo(0f, height.toFloat())
            } else {
                path.moveTo(0f, 0f)
                path.lineTo(width.toFloat(), 0f)
                path.lineTo(width / 2f, height.toFloat())
            }
            path.close()
            canvas.drawPath(path, paint)
        }
    }
}

/**
 * Uses the application's display density rather than the view's context, and adds 0.5 before
 * truncating to round to the nearest pixel.
 */
private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()
