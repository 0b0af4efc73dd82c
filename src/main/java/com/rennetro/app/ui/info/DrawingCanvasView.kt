/*
 * Records one freehand stroke at a time from touch input and shows it as a live preview. When the
 * finger lifts, it hands the finished points to a callback and clears itself. A touch-down resets
 * both the point list and the Path, each move appends to both, and up or cancel emits the stroke.
 * The view keeps no finished strokes, so whoever sets onStrokeFinished must store and draw them.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class DrawingCanvasView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var isDrawingEnabled: Boolean = false
    var isEraserEnabled: Boolean = false
    var suppressPreview: Boolean = false
    var strokeColor: Int = 0xFFFFFFFF.toInt()
    var lineWidth: Float = 8f
    var eraserLineWidth: Float = 20f
    /**
     * Called with a copy of the stroke's [x, y] points in view coordinates, then strokeColor, the
     * eraser flag and lineWidth, in that order.
     */
    var onStrokeFinished: ((List<FloatArray>, Int, Boolean, Float) -> Unit)? = null

    /**
     * Holds the same points as currentPath. The list is what gets emitted, and its size decides
     * how onDraw renders.
     */
    private val currentPoints = mutableListOf<FloatArray>()
    private val currentPath = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false means the gesture is not consumed, so the rest of the gesture is not
        // delivered here. If drawing is switched off mid-stroke, the pending points stay until the
        // next touch-down or cancelCurrentStroke.
        if (!isDrawingEnabled) return false

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // A new touch-down discards any stroke that was never finished.
                currentPoints.clear()
                currentPoints.add(floatArrayOf(event.x, event.y))
                currentPath.reset()
                currentPath.moveTo(event.x, event.y)
                invalidate()
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                currentPoints.add(floatArrayOf(event.x, event.y))
                currentPath.lineTo(event.x, event.y)
                invalidate()
                return true
            }

            // A cancelled gesture is emitted just like a normal lift, so its points are not lost.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                finishStroke()
                return true
            }
        }

        // Other actions, such as extra pointers, are not consumed.
        return false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Between strokes there is nothing to draw. suppressPreview hides the preview while points
        // keep being collected.
        if (currentPoints.isEmpty() || suppressPreview) return
        paint.color = if (isEraserEnabled) Color.WHITE else strokeColor
        paint.strokeWidth = if (isEraserEnabled) eraserLineWidth else lineWidth
        // The alpha is set after the colour because assigning a colour also replaces the alpha.
        // The eraser preview is white at 90 of 255.
        paint.alpha = if (isEraserEnabled) 90 else 255
        // A Path holding only a moveTo draws nothing, so a tap is drawn as a point instead. The
        // round cap makes it a dot as wide as the stroke.
        if (currentPoints.size == 1) {
            val point = currentPoints[0]
            canvas.drawPoint(point[0], point[1], paint)
        } else {
            canvas.drawPath(currentPath, paint)
        }
    }

    /**
     * Drops the pending stroke without calling the callback. finishStroke also uses it to reset
     * after emitting.
     */
    fun cancelCurrentStroke() {
        currentPoints.clear()
        currentPath.reset()
        invalidate()
    }

    private fun finishStroke() {
        if (!isDrawingEnabled || currentPoints.isEmpty()) {
            return
        }
        // toList copies the points, so clearing the stroke afterwards does not empty the list the
        // callback received.
        onStrokeFinished?.invoke(currentPoints.toList(), strokeColor, isEraserEnabled, lineWidth)
        cancelCurrentStroke()
    }
}
