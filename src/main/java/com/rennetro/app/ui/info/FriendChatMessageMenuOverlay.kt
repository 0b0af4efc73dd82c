/*
 * Shows a dark rounded grid of message actions over the whole parent, joined by a small triangle
 * to the tapped message. The constructor builds the panel and one button per action and keeps the
 * container invisible. Once the overlay is attached, sizing is retried via post until the overlay
 * and presentationRect have positive sizes; layoutMenu then positions everything and reveals it.
 * anchorRect and presentationRect are compared directly with this view's size and child margins,
 * so they are read in its coordinate space. A button tap sends the action to onAction and then
 * dismisses; tapping the backdrop only dismisses.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class FriendChatMessageMenuOverlay(
    context: Context,
    private val anchorRect: Rect,
    private val presentationRect: Rect,
    private val actions: List<FriendChatMenuAction>,
) : FrameLayout(context) {

    /**
     * Called with the chosen action before the overlay removes itself, so the handler runs while
     * it is still attached.
     */
    var onAction: ((FriendChatMenuAction) -> Unit)? = null
    /**
     * Called after the overlay has been removed from its parent, whether the menu closed from a
     * tap or from dismissOverlay.
     */
    var onDismiss: (() -> Unit)? = null

    /**
     * Wraps the panel and the arrow so they move as one; its size is the bounding box of the two.
     */
    private val menuContainer = FrameLayout(context)
    private val panelView = FrameLayout(context)
    private val arrowView = ArrowView(context)
    private val itemButtons = mutableListOf<View>()

    /**
     * Fixed grid width: the panel is always columns * itemWidth wide, even with fewer actions, and
     * rows grow with the action count.
     */
    private val columns = 4
    private val itemWidth = dp(68)
    private val itemHeight = dp(58)
    private val overlayMargin = dp(16)
    private val arrowWidth = dp(16)
    private val arrowHeight = dp(8)
    private val panelColor = Color.argb(255, 56, 56, 56)

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        buildUi()
        // Hidden until maybeLayoutAndShow has real sizes, so the menu is not seen at its
        // unpositioned default spot.
        menuContainer.visibility = INVISIBLE
    }

    private fun buildUi() {
        setBackgroundColor(Color.TRANSPARENT)
        // Tapping the transparent backdrop closes the menu.
        setOnClickListener { dismiss() }

        addView(menuContainer)
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(14).toFloat()
            setColor(panelColor)
        }
        panelView.background = drawable
        menuContainer.addView(panelView)
        menuContainer.addView(arrowView)

        actions.forEach { action ->
            val btn = createItemButton(action)
            panelView.addView(btn)
            itemButtons += btn
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        maybeLayoutAndShow()
    }

    private fun createItemButton(action: FriendChatMenuAction): View {
        return LinearLayout(context).apply {
            // These are this overlay's FrameLayout params; layoutMenu later casts to that type and
            // fills in the size and margins.
            layoutParams = LayoutParams(itemWidth, itemHeight)
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            isHapticFeedbackEnabled = false

            setOnClickListener {
                onAction?.invoke(action)
                dismiss()
            }

            addView(ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(dp(24), dp(24))
                setImageResource(action.iconRes)
                imageTintList = ColorStateList.valueOf(action.iconTint)
                scaleType = ImageView.ScaleType.CENTER_INSIDE
            })
            addView(TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = dp(4)
                }
                text = action.title
                setTextColor(action.titleColor)
                textSize = 11F
                typeface = Typeface.DEFAULT
                gravity = Gravity.CENTER
            })
        }
    }

    private fun layoutMenu() {
        // Without measured sizes, the margins computed below would be meaningless, so the pass is
        // skipped.
        if (width <= 0 || height <= 0 || presentationRect.width() <= 0 || presentationRect.height() <= 0) {
            return
        }

        // Remove separators left from a previous layout pass (tagged 10000 and up)
        for (i in panelView.childCount - 1 downTo 0) {
            // Buttons carry no tag, so the safe cast yields null and they are kept; only
            // separators are removed, so repeated passes do not stack duplicates.
            val tag = panelView.getChildAt(i).tag as? Int
            if (tag != null && tag >= 10000) {
                panelView.removeViewAt(i)
            }
        }

        // Ceiling division with a floor of one row: 5 actions give (5 + 3) / 4 = 2 rows, and 0
        // actions still give 1.
        val rowCount = ((actions.size + columns - 1) / columns).coerceAtLeast(1)
        val panelWidth = itemWidth * columns
        val panelHeight = itemHeight * rowCount

        // Insets the left and right sides by overlayMargin from the overlay edges; the top and
        // bottom come from presentationRect as they are.
        val safeRect = Rect(
            presentationRect.left.coerceAtLeast(overlayMargin),
            presentationRect.top,
            presentationRect.right.coerceAtMost(width - overlayMargin),
            presentationRect.bottom,
        )

        // Room needed on one side of the anchor is the arrow, the panel and a 4dp gap; with two
        // rows that is 8 + 116 + 4 = 128dp.
        val requiredHeight = arrowHeight + panelHeight + dp(4)
        val requiredWidth = arrowHeight + panelHeight + dp(4)
        val topSpace = anchorRect.top - safeRect.top
        val bottomSpace = safeRect.bottom - anchorRect.bottom
        val canFitAbove = topSpace >= requiredHeight
        val canFitBelow = bottomSpace >= requiredWidth
        // Centres the menu in safeRect when the anchor is at least as tall as the safe area, or
        // when neither side has room.
        val centered = anchorRect.height() >= safeRect.height() || (!canFitAbove && !canFitBelow)

        // Separators: vertical ones are tagged 10000 + cell index, horizontal ones 20000 + row.
        for (row in 0 until rowCount) {
            for (col in 0 until columns) {
                // Cells past the last action get no separators, and a vertical one is added only
                // between two filled cells in the same row; 5 actions yield tags 10000 to 10002
                // plus 20000.
                if (columns * row + col >= actions.size) break
                if (col < columns - 1 && columns * row + col + 1 < actions.size) {
                    panelView.addView(makeSeparator().apply {
                        tag = 10000 + (columns * row + col)
                    })
                }
            }
            if (row < rowCount - 1) {
                panelView.addView(makeSeparator().apply { tag = 20000 + row })
            }
        }

        if (centered) {
            arrowView.visibility = VISIBLE
            arrowView.pointsUp = false

            // Taking the max keeps each coerceIn range non-empty when the panel is larger than
            // safeRect, which would otherwise throw; the panel then pins to the left or top edge.
            val maxLeft = maxOf(safeRect.left, safeRect.right - panelWidth)
            val maxTop = maxOf(safeRect.top, safeRect.bottom - panelHeight - arrowHeight)
            val panelLeft = (safeRect.centerX() - panelWidth / 2).coerceIn(safeRect.left, maxLeft)
            val panelTop = (safeRect.centerY() - panelHeight / 2).coerceIn(safeRect.top, maxTop)

            menuContainer.layoutParams = LayoutParams(panelWidth, arrowHeight + panelHeight).apply {
                leftMargin = panelLeft
                topMargin = panelTop
            }
            panelView.layoutParams = LayoutParams(panelWidth, panelHeight)
            arrowView.layoutParams = LayoutParams(arrowWidth, arrowHeight).apply {
                // In the centred layout the arrow sits under the middle of the panel and points
                // down, not at the anchor.
                leftMargin = (panelWidth - arrowWidth) / 2
                topMargin = panelHeight
            }
        } else {
            arrowView.visibility = VISIBLE

            val desiredPanelLeft = anchorRect.centerX() - panelWidth / 2
            val maxPanelLeft = maxOf(safeRect.left, safeRect.right - panelWidth)
            val panelLeft = desiredPanelLeft.coerceIn(safeRect.left, maxPanelLeft)

            // Above is preferred; the menu goes below only when there is not enough room above.
            val desiredPanelTop = if (canFitAbove) {
                anchorRect.top - panelHeight - arrowHeight - dp(4)
            } else {
                anchorRect.bottom + arrowHeight + dp(4)
            }
            val maxPanelTop = maxOf(safeRect.top, safeRect.bottom - panelHeight)
            val panelTop = desiredPanelTop.coerceIn(safeRect.top, maxPanelTop)

            // Aims the arrow at the anchor but keeps its centre at least 20dp inside each side of
            // the panel.
            val desiredArrowCenterX = anchorRect.centerX().coerceIn(
                panelLeft + dp(20),
                panelLeft + panelWidth - dp(20),
            )

            val bubblePointsUp = !canFitAbove
            arrowView.pointsUp = bubblePointsUp
            // The arrow goes under the panel when the menu is above the anchor, and over the panel
            // when it is below.
            val arrowTop = if (canFitAbove) panelTop + panelHeight else panelTop - arrowHeight

            // The container bounds are the union of the panel and arrow rects; the child margins
            // below are offsets from that corner.
            val coordLeft = minOf(panelLeft, desiredArrowCenterX - arrowWidth / 2)
            val coordRight = maxOf(panelLeft + panelWidth, desiredArrowCenterX + arrowWidth / 2)
            val coordTop = minOf(panelTop, arrowTop)
            val coordBottom = maxOf(panelTop + panelHeight, arrowTop + arrowHeight)

            menuContainer.layoutParams = LayoutParams(coordRight - coordLeft, coordBottom - coordTop).apply {
                leftMargin = coordLeft
                topMargin = coordTop
            }
            panelView.layoutParams = LayoutParams(panelWidth, panelHeight).apply {
                leftMargin = panelLeft - coordLeft
                topMargin = panelTop - coordTop
            }
            arrowView.layoutParams = LayoutParams(arrowWidth, arrowHeight).apply {
                leftMargin = desiredArrowCenterX - arrowWidth / 2 - coordLeft
                topMargin = arrowTop - coordTop
            }
        }

        // The arrow takes the panel colour, so the two draw as one shape.
        arrowView.setColor(panelColor)

        // Place action buttons in the grid
        itemButtons.forEachIndexed { index, btn ->
            val col = index % columns
            val row = index / columns
            // The cast relies on createItemButton having given each button this overlay's
            // LayoutParams type.
            val lp = btn.layoutParams as LayoutParams
            lp.width = itemWidth
            lp.height = itemHeight
            // Row-major placement: index 5 lands at col 1, row 1, one itemWidth right and one
            // itemHeight down.
            lp.leftMargin = col * itemWidth
            lp.topMargin = row * itemHeight
            btn.layoutParams = lp
        }

        // Place separators according to their tags
        for (i in 0 until panelView.childCount) {
            val child = panelView.getChildAt(i)
            val tag = child.tag as? Int ?: continue
            // Buttons have no Int tag and are skipped above; tags of 20000 and up are horizontal
            // rules, and 10000 to 19999 are vertical ones.
            if (tag !in 10000..19999) {
                if (tag >= 20000) {
                    val row = tag - 20000
                    // Spans the panel less 12dp on each side and sits on the bottom edge of its
                    // row.
                    val lp = LayoutParams(panelWidth - dp(24), dp(1))
                    lp.leftMargin = dp(12)
                    lp.topMargin = row * itemHeight + itemHeight
                    child.layoutParams = lp
                }
                continue
            }
            val gridIndex = tag - 10000
            val row = gridIndex / columns
            val col = gridIndex % columns
            // A vertical rule 20dp shorter than a cell, starting 10dp down, at the right edge of
            // its cell; tag 10002 sits at 3 * itemWidth.
            val lp = LayoutParams(dp(1), itemHeight - dp(20))
            lp.leftMargin = (col + 1) * itemWidth
            lp.topMargin = row * itemHeight + dp(10)
            child.layoutParams = lp
        }
    }

    private fun maybeLayoutAndShow() {
        if (width > 0 && height > 0 && presentationRect.width() > 0 && presentationRect.height() > 0) {
            layoutMenu()
            menuContainer.visibility = VISIBLE
        } else {
            // Checks again on a later pass of the UI thread's message queue until the sizes are
            // positive.
            post { maybeLayoutAndShow() }
        }
    }

    private fun makeSeparator(): View {
        return View(context).apply {
            setBackgroundColor(Color.argb(20, 255, 255, 255))
        }
    }

    private fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
        onDismiss?.invoke()
    }

    /**
     * Lets code outside the class close the menu with the same removal and onDismiss call as a
     * tap.
     */
    internal fun dismissOverlay() {
        dismiss()
    }

    // ── Arrow drawing ──────────────────────────────────────────────────────────

    private class ArrowView(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }

        /**
         * Chooses which way the apex of the triangle faces; layoutMenu sets it before the
         * container is shown.
         */
        var pointsUp = true

        fun setColor(color: Int) {
            paint.color = color
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val path = Path()
            // Apex at top centre with the base along the bottom edge; otherwise the base runs
            // along the top and the apex is at bottom centre.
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

    private fun dp(value: Int): Int {
        // Rounds to the nearest pixel: at density 2.75, dp(16) is 44.0 + 0.5, truncated to 44.
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }
}
