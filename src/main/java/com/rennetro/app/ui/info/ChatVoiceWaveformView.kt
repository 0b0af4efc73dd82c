/*
 * Draws a centred row of rounded vertical bars that either show a fixed pattern or animate like a
 * live voice level. The bar count follows the view width. Each bar's height comes from a pulse in
 * 0..1, scaled between a minimum and a maximum height, and its opacity fades toward the edges.
 * startWaveform runs an endless animator that advances phase and eases amplitude toward a
 * wandering target. updateLevel blends outside levels into the same amplitude, and
 * setStaticWaveform stops the animator and restores the fixed pattern.
 */
package com.rennetro.app.ui.info

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin

class ChatVoiceWaveformView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val barWidth = resources.displayMetrics.density * 2.6f
    private val barSpacing = resources.displayMetrics.density * 2.2f
    /**
     * Pulse values for the idle pattern, repeated every eight bars.
     */
    private val staticHeights = listOf(0.20f, 0.52f, 0.31f, 0.67f, 0.42f, 0.75f, 0.39f, 0.57f)

    private var animator: ValueAnimator? = null
    private var phase = 0f
    private var amplitude = 0.56f
    private var isAnimating = false

    var primaryColor: Int = 0xFF528FF5.toInt()
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) {
            return
        }

        val stride = barWidth + barSpacing
        // Fits as many bars as the width allows, but never fewer than five. At density 1 the
        // stride is 4.8, so a 100 px width gives (100 + 2.2) / 4.8, or 21 bars.
        val barCount = max(5, ((width + barSpacing) / stride).toInt())
        val totalWidth = barCount * barWidth + (barCount - 1).coerceAtLeast(0) * barSpacing
        // Centres the row. When five bars don't fit, the row starts at 0 and runs past the right
        // edge.
        var startX = max(0f, (width - totalWidth) * 0.5f)
        val centerY = height * 0.5f
        val minBarHeight = max(2f, height * 0.12f)
        val maxBarHeight = height.toFloat() - 2f

        for (index in 0 until barCount) {
            val relativeIndex = index / max(1f, (barCount - 1).toFloat())
            // The envelope is 0 at both ends and 1 in the middle, and it shapes both peak height
            // and alpha.
            val envelope = 1f - abs(relativeIndex * 2f - 1f)

            // Animated pulses are clamped to 0.18..1, so bars never collapse completely.
            val pulse = if (isAnimating) {
                val slowWave = (sin(phase + relativeIndex * 8f) + 1f) * 0.5f
                val fastWave = (sin(relativeIndex * 15f - phase * 1.25f) + 1f) * 0.5f
                val mixedWave = 0.48f + slowWave * 0.52f
                val detailWave = 0.76f + fastWave * 0.24f
                val peak = envelope * 0.66f + 0.34f
                (peak * mixedWave * detailWave * max(0.2f, amplitude)).coerceIn(0.18f, 1f)
            } else {
                staticHeights[index % staticHeights.size]
            }

            val barHeight = minBarHeight + (maxBarHeight - minBarHeight) * pulse
            // Alpha runs from 0.38 at the edges to 0.94 at the centre.
            val alpha = 0.38f + envelope * 0.56f
            paint.color = primaryColor
            paint.alpha = (alpha * 255).toInt().coerceIn(0, 255)
            val top = centerY - barHeight * 0.5f
            canvas.drawRoundRect(
                startX,
                top,
                startX + barWidth,
                top + barHeight,
                barWidth * 0.5f,
                barWidth * 0.5f,
                paint
            )
            startX += barWidth + barSpacing
        }
    }

    fun setStaticWaveform() {
        isAnimating = false
        amplitude = 0.56f
        phase = 0f
        stopAnimator()
        invalidate()
    }

    fun startWaveform() {
        isAnimating = true
        // Raises amplitude to at least 0.78 so motion shows at once. An animator that is already
        // running is kept.
        amplitude = amplitude.coerceAtLeast(0.78f)
        if (animator?.isRunning == true) {
            return
        }
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            // The animated fraction is ignored. Phase just steps 0.36 on every update, and the
            // short repeating cycle keeps updates coming.
            duration = 35L
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                phase += 0.36f
                val naturalWave = (sin(phase * 1.45f) + 1f) * 0.5f * 0.65f +
                    (sin(phase * 0.73f + 1.2f) + 1f) * 0.5f * 0.35f
                val targetAmplitude = 0.68f + naturalWave * 0.58f
                // Exponential smoothing moves 38% of the way toward a target that lies between
                // 0.68 and 1.26.
                amplitude = amplitude * 0.62f + targetAmplitude * 0.38f
                invalidate()
            }
            start()
        }
    }

    fun updateLevel(level: Float) {
        val normalized = level.coerceIn(0f, 1f)
        // Blends in about half of the new level. Amplitude 0.6 with level 1 gives 0.792.
        amplitude = amplitude * 0.52f + normalized * 0.48f
        invalidate()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels the animator so it stops invalidating a detached view.
        stopAnimator()
    }

    private fun stopAnimator() {
        animator?.cancel()
        animator = null
    }
}
