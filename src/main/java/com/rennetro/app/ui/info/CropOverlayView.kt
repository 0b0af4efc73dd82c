/*
 * Draws a dimmed frame with a rule-of-thirds grid and lets the user reshape it by touch. A press
 * picks a drag mode from where it lands relative to cropRect, and records the touch point and a
 * copy of the rectangle. Each move rebuilds the rectangle from that copy plus the total finger
 * offset, so errors never build up between events. computeDraggedRect then enforces the minimum
 * size and keeps the result inside cropBoundsRect, or inside the view when no bounds are set.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs

/**
 * 裁剪覆盖层。支持拖拽移动整块区域，
 * 也支持拖拽上下左右边/四角调整大小，当前裁剪区域由 [cropRect] 给出。
 */
internal class CropOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Setting copies the given rectangle's values into the existing instance rather than keeping
     * the caller's object, then requests a redraw.
     */
    var cropRect: RectF = RectF()
        set(value) {
            field.set(value)
            invalidate()
        }

    /** 裁剪区边界；设为非空时同时把 [cropRect] 重置为该边界，拖拽时 clamp 到此范围。 */
    var cropBoundsRect: RectF = RectF()
        set(value) {
            field.set(value)
            // 边界非空时，用边界填充 cropRect
            if (!value.isEmpty) {
                cropRect.set(value)
            }
            // cropRect is changed through set() above, not through its property setter, so this
            // single invalidate repaints for both.
            invalidate()
        }

    /**
     * Smallest width and height, in view pixels, that a drag may leave; computeDraggedRect pushes
     * the dragged side back to this.
     */
    private val minimumSize = 120f  // 最小裁剪区域尺寸
    /**
     * Distance from an edge, on either side, within which a press grabs that edge instead of
     * moving the whole frame.
     */
    private val edgeHitInset = 28f  // 边角命中区域（像素）

    private enum class DragMode { NONE, MOVE, LEFT, RIGHT, TOP, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    private val dimPaint = Paint().apply { color = 0xFF000000.toInt(); alpha = 160; style = Paint.Style.FILL }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); strokeWidth = 2f; style = Paint.Style.STROKE }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x73FFFFFF; strokeWidth = 1f; style = Paint.Style.STROKE }

    private var dragMode = DragMode.NONE
    /**
     * Snapshot of cropRect and the press point taken on ACTION_DOWN; every move is measured from
     * these, not from the previous event.
     */
    private val dragStartRect = RectF()
    private var dragStartX = 0f
    private var dragStartY = 0f

    override fun onTouchEvent(event: android.view.MotionEvent): Boolean {
        when (event.action) {
            android.view.MotionEvent.ACTION_DOWN -> {
                dragMode = detectDragMode(event.x, event.y)
                dragStartX = event.x
                dragStartY = event.y
                dragStartRect.set(cropRect)
                // Returning false for a press outside the frame and its edge zones declines the
                // gesture, so later events of it are not delivered here.
                return dragMode != DragMode.NONE
            }
            android.view.MotionEvent.ACTION_MOVE -> {
                if (dragMode == DragMode.NONE) return false
                val dx = event.x - dragStartX
                val dy = event.y - dragStartY
                // Example: dragging RIGHT on a frame spanning 100..400 by dx = 50 gives right =
                // 450 before the size and bounds checks.
                val newRect = computeDraggedRect(dragStartRect, dx, dy, dragMode)
                cropRect.set(newRect)
                invalidate()
                return true
            }
            android.view.MotionEvent.ACTION_UP,
            android.view.MotionEvent.ACTION_CANCEL -> {
                dragMode = DragMode.NONE
                return true
            }
        }
        return false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (cropRect.isEmpty) return

        // 遮罩（裁剪框外区域暗化）
        canvas.save()
        // The full-view rectangle minus the frame leaves a ring-shaped region, so only the outside
        // is dimmed.
        val path = android.graphics.Path().apply {
            addRect(0f, 0f, width.toFloat(), height.toFloat(), android.graphics.Path.Direction.CW)
            op(android.graphics.Path().apply { addRect(cropRect, android.graphics.Path.Direction.CW) }, android.graphics.Path.Op.DIFFERENCE)
        }
        canvas.drawPath(path, dimPaint)
        canvas.restore()

        // 裁剪框边框
        canvas.drawRect(cropRect, borderPaint)

        // 三分格线
        val thirdW = cropRect.width() / 3f
        val thirdH = cropRect.height() / 3f
        for (i in 1..2) {
            val x = cropRect.left + thirdW * i
            canvas.drawLine(x, cropRect.top, x, cropRect.bottom, gridPaint)
            val y = cropRect.top + thirdH * i
            canvas.drawLine(cropRect.left, y, cropRect.right, y, gridPaint)
        }
    }

    /** 根据触摸点位置判断是拖拽整块还是某个边/角。 */
    private fun detectDragMode(x: Float, y: Float): DragMode {
        // A press counts as near an edge only if it also lies within that edge's span widened by
        // the hit inset.
        val inY = y >= cropRect.top - edgeHitInset && y <= cropRect.bottom + edgeHitInset
        val inX = x >= cropRect.left - edgeHitInset && x <= cropRect.right + edgeHitInset
        val nearLeft = abs(x - cropRect.left) <= edgeHitInset && inY
        val nearRight = abs(x - cropRect.right) <= edgeHitInset && inY
        val nearTop = abs(y - cropRect.top) <= edgeHitInset && inX
        val nearBottom = abs(y - cropRect.bottom) <= edgeHitInset && inX
        return when {
            // Corners are tested before single edges so a press near two edges takes the corner;
            // edge zones also win over MOVE just inside the frame.
            nearLeft && nearTop -> DragMode.TOP_LEFT
            nearRight && nearTop -> DragMode.TOP_RIGHT
            nearLeft && nearBottom -> DragMode.BOTTOM_LEFT
            nearRight && nearBottom -> DragMode.BOTTOM_RIGHT
            nearLeft -> DragMode.LEFT
            nearRight -> DragMode.RIGHT
            nearTop -> DragMode.TOP
            nearBottom -> DragMode.BOTTOM
            cropRect.contains(x, y) -> DragMode.MOVE
            else -> DragMode.NONE
        }
    }

    private fun computeDraggedRect(start: RectF, dx: Float, dy: Float, mode: DragMode): RectF {
        val r = RectF(start)
        val bounds = if (cropBoundsRect.isEmpty) RectF(0f, 0f, width.toFloat(), height.toFloat()) else cropBoundsRect

        when (mode) {
            DragMode.MOVE -> r.offset(dx, dy)
            DragMode.LEFT -> r.left += dx
            DragMode.RIGHT -> r.right += dx
            DragMode.TOP -> r.top += dy
            DragMode.BOTTOM -> r.bottom += dy
            DragMode.TOP_LEFT -> { r.left += dx; r.top += dy }
            DragMode.TOP_RIGHT -> { r.right += dx; r.top += dy }
            DragMode.BOTTOM_LEFT -> { r.left += dx; r.bottom += dy }
            DragMode.BOTTOM_RIGHT -> { r.right += dx; r.bottom += dy }
            DragMode.NONE -> {}
        }

        // 保证最小尺寸
        if (r.width() < minimumSize) {
            when (mode) {
                DragMode.LEFT, DragMode.TOP_LEFT, DragMode.BOTTOM_LEFT -> r.left = r.right - minimumSize
                else -> r.right = r.left + minimumSize
            }
        }
        if (r.height() < minimumSize) {
            when (mode) {
                DragMode.TOP, DragMode.TOP_LEFT, DragMode.TOP_RIGHT -> r.top = r.bottom - minimumSize
                else -> r.bottom = r.top + minimumSize
            }
        }

        // clamp 到裁剪边界（未设边界时为视图范围；整体移动时保持尺寸，调整边角时逐边 clamp）
        if (mode == DragMode.MOVE) {
            if (r.left < bounds.left) r.offset(bounds.left - r.left, 0f)
            if (r.top < bounds.top) r.offset(0f, bounds.top - r.top)
            if (r.right > bounds.right) r.offset(bounds.right - r.right, 0f)
            if (r.bottom > bounds.bottom) r.offset(0f, bounds.bottom - r.bottom)
        } else {
            // Example: with bounds 0..1080, a BOTTOM_RIGHT drag reaching right = 1150 is cut to
            // 1080 while left stays where it was.
            r.left = r.left.coerceAtLeast(bounds.left)
            r.top = r.top.coerceAtLeast(bounds.top)
            r.right = r.right.coerceAtMost(bounds.right)
            r.bottom = r.bottom.coerceAtMost(bounds.bottom)
        }

        return r
    }
}
