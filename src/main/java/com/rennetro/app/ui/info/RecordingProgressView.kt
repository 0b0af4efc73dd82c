/*
 * Draws a circular recording indicator: a faint full ring as the track, a yellow arc growing
 * clockwise from the top, and a red dot in the centre. startAnimation resets progress, shows the
 * view and runs a linear 0-to-1 animator over maxDurationMs, redrawing on every frame.
 * stopAnimation cancels that animator, clears progress and hides the view. maxDurationMs is read
 * only when startAnimation runs, so it must be set before that call.
 */
package com.rennetro.app.ui.info

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

class RecordingProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Stroke is 6 dp in pixels, shared by both ring paints and used to inset the arc bounds.
     */
    private val strokeWidth = resources.displayMetrics.density * 6f
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        this.strokeWidth = this@RecordingProgressView.strokeWidth
        strokeCap = Paint.Cap.ROUND
        color = Color.rgb(247, 214, 20)
    }
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        this.strokeWidth = this@RecordingProgressView.strokeWidth
        strokeCap = Paint.Cap.ROUND
        color = Color.argb(51, 255, 255, 255) // white_20
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.rgb(255, 71, 71) // recording red
    }

    private val dotRadius = resources.displayMetrics.density * 12f
    private val arcRect = RectF()

    private var progress = 0f
    private var animator: ValueAnimator? = null

    var maxDurationMs: Long = 20000L

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The stroke is centred on the path, so insetting by half of it keeps the ring inside the
        // view; at density 2 the stroke is 12 px and the inset is 6 px.
        val half = strokeWidth / 2f
        arcRect.set(half, half, w - half, h - half)
    }

    override fun onDraw(canvas: Canvas) {
        // -90 degrees is the top of the circle, so a progress of 0.5 sweeps 180 degrees and ends
        // at the bottom.
        canvas.drawArc(arcRect, -90f, 360f, false, trackPaint)
        if (progress > 0f) {
            canvas.drawArc(arcRect, -90f, 360f * progress, false, progressPaint)
        }
        canvas.drawCircle(width / 2f, height / 2f, dotRadius, dotPaint)
    }

    fun startAnimation() {
        // Cancelling any earlier animator first leaves only one update listener writing progress.
        stopAnimation()
        progress = 0f
        visibility = VISIBLE
        val anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = maxDurationMs
            interpolator = LinearInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
        }
        anim.start()
        animator = anim
    }

    fun stopAnimation() {
        animator?.cancel()
        animator = null
        progress = 0f
        visibility = GONE
        invalidate()
    }
}
