/*
 * A floating, draggable meeting-recorder widget that switches between an expanded card and a small
 * pill. The expanded card holds a timer, a status pill, a scrolling level waveform and cancel,
 * pause and finish buttons, while the pill holds only a pulsing dot and the timer. The host drives
 * it: show and hideRecorder fade it in and out, updateTime and updateLevel push elapsed seconds
 * and audio levels, setRecordingPaused swaps the status styling, and button taps go back through
 * the Listener. Touch interception turns movement past the touch slop into a drag, and release
 * snaps the widget to the nearer side of its ViewGroup parent. The first show places it by a
 * posted call after layout, and collapsing or expanding resizes the root around its current
 * centre.
 */
package com.rennetro.app.ui.assistant

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.PictureDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.ColorUtils

import com.caverock.androidsvg.SVG
import com.rennetro.app.R

import kotlin.math.abs
import com.rennetro.app.RenneTroApp

/**
 * Root container for both cards; its own size is written through MarginLayoutParams, and
 * toggleCollapse casts to that type without a check, so the parent must supply margin-capable
 * params.
 */
class MeetingFloatingRecorderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * Callbacks for the three expanded-card buttons; each fires only if a listener is set, and the
     * view changes none of its own state on these taps.
     */
    interface Listener {
        fun onCancel()
        fun onPauseResume()
        fun onFinish()
    }

    /**
     * Sizes are pixels from the app-wide dp extension, so at density 2 the expanded card is 560 by
     * 520 px; toggleCollapse and snapToInitialPosition write these pairs into layoutParams.
     */
    private val expandedWidth = 280.dp

    private val expandedHeight = 260.dp

    private val collapsedWidth = 120.dp

    private val collapsedHeight = 44.dp

    /**
     * Pixel distance a finger must move from ACTION_DOWN on either axis before the gesture counts
     * as a drag, used both in interception and in handleDrag.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /**
     * Fills the root; the outline provider plus clipToOutline clip children to the same 24dp
     * radius as the drawable, so the waveform and overlay stay inside the rounded corners.
     */
    private val expandedCard = FrameLayout(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        background = GradientDrawable().apply {
            cornerRadius = 24.dp.toFloat()
            setColor(Color.parseColor("#D91B1A24"))
            setStroke(1.dp, Color.parseColor("#1FFFFFFF"))
        }
        clipToOutline = true
        outlineProvider = ExpandedCardOutlineProvider()
    }

    private val collapseIcon = AppCompatImageView(context).apply {
        layoutParams = LayoutParams(24.dp, 24.dp).apply {
            gravity = Gravity.TOP or Gravity.START
            leftMargin = 12.dp
            topMargin = 12.dp
        }
        scaleType = ImageView.ScaleType.CENTER_INSIDE
    }

    /**
     * Its background and the dot's are replaced with new drawables in setRecordingPaused, not
     * recoloured in place.
     */
    private val statusPill = FrameLayout(context).apply {
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, 22.dp).apply {
            gravity = Gravity.TOP or Gravity.END
            rightMargin = 18.dp
            topMargin = 16.dp
        }
        background = pillBackground(Color.parseColor("#40FF3B30"))
        setPadding(8.dp, 0, 10.dp, 0)
    }

    private val statusDot = View(context).apply {
        layoutParams = LayoutParams(8.dp, 8.dp).apply {
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
        }
        background = ovalBackground(Color.parseColor("#FF3B30"))
    }

    /**
     * With the pill's 8dp start padding the text starts 21dp in, clear of the 8dp dot at 8dp.
     */
    private val statusText = AppCompatTextView(context).apply {
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_VERTICAL
            leftMargin = 13.dp
        }
        text = "REC"
        textSize = 11f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(Color.WHITE)
    }

    /**
     * Full card width with centred gravity keeps the digits centred as updateTime changes them.
     */
    private val timeLabel = AppCompatTextView(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = 44.dp
            gravity = Gravity.TOP
        }
        gravity = Gravity.CENTER
        text = "00:00"
        textSize = 36f
        setTypeface(Typeface.MONOSPACE)
        setTextColor(Color.WHITE)
    }

    private val waveView = WaveformBarsView(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 70.dp).apply {
            leftMargin = 16.dp
            rightMargin = 16.dp
            topMargin = 102.dp
        }
    }

    /**
     * Same size and margins as waveView so it covers the waveform exactly; added to the card after
     * it, so it draws on top, and it is shown only while paused.
     */
    private val pauseOverlay = FrameLayout(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 70.dp).apply {
            leftMargin = 16.dp
            rightMargin = 16.dp
            topMargin = 102.dp
        }
        background = GradientDrawable().apply {
            cornerRadius = 12.dp.toFloat()
            setColor(Color.parseColor("#73000000"))
        }
        visibility = View.GONE
    }

    private val pauseOverlayIcon = AppCompatImageView(context).apply {
        layoutParams = LayoutParams(28.dp, 28.dp, Gravity.CENTER)
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    /**
     * The sizePx params set inside the button are replaced in init with positioned params of the
     * same size.
     */
    private val cancelButton = CircleIconButton(
        context = context,
        sizePx = 42.dp,
        backgroundColor = Color.parseColor("#1FFFFFFF"),
        iconRes = R.raw.meeting_widget_xmark,
        iconTint = Color.parseColor("#CCFFFFFF"),
        iconSizeDp = 16,
        iconHeightDp = 16,
    )

    private val pauseButton = CircleIconButton(
        context = context,
        sizePx = 54.dp,
        backgroundColor = Color.WHITE,
        iconRes = R.raw.meeting_widget_pause_fill,
        iconTint = Color.parseColor("#1A1A26"),
        iconSizeDp = 22,
        iconHeightDp = 22,
    )

    private val finishButton = CircleIconButton(
        context = context,
        sizePx = 42.dp,
        backgroundColor = Color.parseColor("#34C759"),
        iconRes = R.raw.meeting_widget_checkmark,
        iconTint = Color.WHITE,
        iconSizeDp = 16,
        iconHeightDp = 16,
    )

    /**
     * Starts hidden; show and toggleCollapse decide which of the two cards is visible.
     */
    private val miniCard = FrameLayout(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        background = GradientDrawable().apply {
            cornerRadius = 22.dp.toFloat()
            setColor(Color.parseColor("#D91B1A24"))
            setStroke(1.dp, Color.parseColor("#1FFFFFFF"))
        }
        clipToOutline = true
        outlineProvider = MiniCardOutlineProvider()
        visibility = View.GONE
    }

    private val miniDot = View(context).apply {
        layoutParams = LayoutParams(8.dp, 8.dp).apply {
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            leftMargin = 14.dp
        }
        background = ovalBackground(Color.parseColor("#FF3B30"))
    }

    /**
     * 30dp start margin puts the label past miniDot, which ends at 14dp plus its 8dp width.
     */
    private val miniTimeLabel = AppCompatTextView(context).apply {
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_VERTICAL
            leftMargin = 30.dp
        }
        text = "00:00"
        textSize = 16f
        setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
        setTextColor(Color.WHITE)
    }

    /**
     * Kept so each restart can cancel the previous animator before creating a new one, so two
     * animators never drive the same dot's alpha.
     */
    private var pulseAnimator: ObjectAnimator? = null

    private var miniPulseAnimator: ObjectAnimator? = null

    private var listener: Listener? = null

    private var isCollapsed = false

    private var isPaused = false

    private var currentMode = "mic"

    private var topInset = 0

    /**
     * Gap between the finger's raw screen position and the view's x/y at ACTION_DOWN; moving sets
     * x to rawX minus this, keeping the grab point under the finger. Down at rawX 500 with x 300
     * gives 200, so a finger at 560 puts x at 360.
     */
    private var dragOffsetX = 0f

    private var dragOffsetY = 0f

    /**
     * Raw position at ACTION_DOWN, compared against touchSlop to decide whether the gesture has
     * become a drag.
     */
    private var downRawX = 0f

    private var downRawY = 0f

    /**
     * Set once movement passes the slop; decides whether release snaps to an edge and whether a
     * collapsed tap toggles.
     */
    private var isDragging = false

    /**
     * False until snapToInitialPosition runs; while false, show and setTopInset post that
     * placement.
     */
    private var hasLaidOutInitialPosition = false

    /**
     * Starts transparent and GONE, so nothing appears until show; the pulses start here and are
     * restarted on attach because detaching cancels them.
     */
    init {
        setWillNotDraw(false)
        clipChildren = false
        clipToPadding = false
        alpha = 0f
        visibility = View.GONE
        addView(expandedCard)
        addView(miniCard)
        expandedCard.addView(collapseIcon)
        expandedCard.addView(statusPill)
        statusPill.addView(statusDot)
        statusPill.addView(statusText)
        expandedCard.addView(timeLabel)
        expandedCard.addView(waveView)
        pauseOverlay.addView(pauseOverlayIcon)
        expandedCard.addView(pauseOverlay)
        // Cancel sits 36dp from the left and finish 36dp from the right; pause is at 182dp so its
        // 54dp circle shares a centre line with the 42dp ones (182 + 27 = 188 + 21 = 209).
        expandedCard.addView(cancelButton.apply {
            layoutParams = LayoutParams(42.dp, 42.dp).apply {
                leftMargin = 36.dp
                topMargin = 188.dp
            }
        })
        expandedCard.addView(pauseButton.apply {
            layoutParams = LayoutParams(54.dp, 54.dp).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                topMargin = 182.dp
            }
        })
        expandedCard.addView(finishButton.apply {
            layoutParams = LayoutParams(42.dp, 42.dp).apply {
                gravity = Gravity.TOP or Gravity.END
                rightMargin = 36.dp
                topMargin = 188.dp
            }
        })
        miniCard.addView(miniDot)
        miniCard.addView(miniTimeLabel)
        // Collapsing from the icon and expanding from the mini card both go through
        // toggleCollapse.
        collapseIcon.setOnClickListener { toggleCollapse() }
        miniCard.setOnClickListener { toggleCollapse() }
        cancelButton.setOnClickListener { listener?.onCancel() }
        pauseButton.setOnClickListener { listener?.onPauseResume() }
        finishButton.setOnClickListener { listener?.onFinish() }
        loadSvg(collapseIcon, R.raw.meeting_widget_square_on_square, Color.parseColor("#80FFFFFF"), 13, 13)
        loadSvg(pauseOverlayIcon, R.raw.meeting_widget_pause_fill, Color.parseColor("#B3FFFFFF"), 28, 28)
        startPulse()
        startMiniPulse()
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * The status pulse resumes only when not paused, so a paused dot stays solid; the mini pulse
     * always runs.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isPaused) startPulse()
        startMiniPulse()
    }

    /**
     * Animators are cancelled before super so they stop driving alpha on a detached view.
     */
    override fun onDetachedFromWindow() {
        pulseAnimator?.cancel()
        miniPulseAnimator?.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Records the inset used for the initial y and as the upper bound in snapToEdge; if the widget
     * is already visible but unplaced, placement is posted.
     */
    fun setTopInset(inset: Int) {
        topInset = inset
        if (visibility == View.VISIBLE && !hasLaidOutInitialPosition) {
            post { snapToInitialPosition() }
        }
    }

    /**
     * Does nothing when the state already matches; otherwise one toggle, which also animates and
     * snaps to an edge.
     */
    fun setCollapsedCollapsed(collapsed: Boolean) {
        if (collapsed == isCollapsed) return
        toggleCollapse()
    }

    /**
     * The fade-in runs on every call, even when already visible, and the visible card follows
     * isCollapsed.
     */
    fun show(mode: String) {
        val alreadyVisible = visibility == View.VISIBLE
        if (!alreadyVisible) {
            visibility = View.VISIBLE
        }
        animate().alpha(1f).setDuration(220).start()
        if (isCollapsed) {
            miniCard.visibility = View.VISIBLE
            expandedCard.visibility = View.GONE
        } else {
            expandedCard.visibility = View.VISIBLE
            miniCard.visibility = View.GONE
        }
        currentMode = mode
        // Placement is reset only when the widget was hidden or never placed, so repeated calls
        // while visible keep a dragged position but reopening after hideRecorder returns it to the
        // start spot.
        if (!alreadyVisible || !hasLaidOutInitialPosition) {
            hasLaidOutInitialPosition = false
            post { snapToInitialPosition() }
        }
    }

    fun hideRecorder() {
        // Visibility becomes GONE only when the fade ends, so the next show sees a hidden widget
        // and re-places it.
        animate().alpha(0f).setDuration(180).withEndAction {
            visibility = View.GONE
        }.start()
    }

    fun updateTime(seconds: Int) {
        // Minutes are not capped at 59: 3725 seconds gives 62:05; both labels get the text so
        // either card is current.
        val text = "%02d:%02d".format(seconds / 60, seconds % 60)
        timeLabel.text = text
        miniTimeLabel.text = text
    }

    fun updateLevel(level: Float) {
        // Bar height is the level times 85% of the strip height, so values are clamped first; 1.4
        // becomes 1 and -0.2 becomes 0.
        waveView.addLevel(level.coerceIn(0f, 1f))
    }

    /**
     * Only the expanded status dot stops pulsing; the mini dot keeps its pulse. The play icon is
     * drawn at 20dp, the pause icon at 22dp.
     */
    fun setRecordingPaused(paused: Boolean) {
        isPaused = paused
        if (paused) {
            statusPill.background = pillBackground(Color.parseColor("#40FFCC00"))
            statusDot.background = ovalBackground(Color.parseColor("#FFCC00"))
            statusText.text = "PAUSED"
            pauseButton.setIcon(R.raw.meeting_widget_play_fill, Color.parseColor("#1A1A26"), 20, 20)
            pauseOverlay.visibility = View.VISIBLE
            stopPulse()
        } else {
            statusPill.background = pillBackground(Color.parseColor("#40FF3B30"))
            statusDot.background = ovalBackground(Color.parseColor("#FF3B30"))
            statusText.text = "REC"
            pauseButton.setIcon(R.raw.meeting_widget_pause_fill, Color.parseColor("#1A1A26"), 22, 22)
            pauseOverlay.visibility = View.GONE
            startPulse()
        }
    }

    /**
     * Children such as the buttons still get taps; the origin is recorded here because once the
     * root intercepts, onTouchEvent never sees the ACTION_DOWN. Moving past the slop steals the
     * gesture and stops the parent from intercepting it.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = ev.rawX
                downRawY = ev.rawY
                dragOffsetX = ev.rawX - x
                dragOffsetY = ev.rawY - y
                isDragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Take over the gesture once the finger moved beyond the touch slop.
                if (abs(ev.rawX - downRawX) > touchSlop || abs(ev.rawY - downRawY) > touchSlop) {
                    isDragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Consumes every event so touches on bare areas of the root still drag; a collapsed release
     * with no drag counts as a tap and expands.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isCollapsed && event.actionMasked == MotionEvent.ACTION_UP && !isDragging) {
            toggleCollapse()
            return true
        }
        handleDrag(event)
        return true
    }

    private fun handleDrag(event: MotionEvent) {
        // Without a ViewGroup parent events are still consumed by onTouchEvent but move nothing.
        val parentView = parent as? ViewGroup ?: return
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Reached when no child took the down; downRawX and downRawY were already set by
                // onInterceptTouchEvent for the same event.
                dragOffsetX = event.rawX - x
                dragOffsetY = event.rawY - y
            }
            MotionEvent.ACTION_MOVE -> {
                if (abs(event.rawX - downRawX) > touchSlop || abs(event.rawY - downRawY) > touchSlop) {
                    isDragging = true
                }
                // The view follows the finger even within the slop; only the snap on release
                // depends on isDragging.
                x = event.rawX - dragOffsetX
                y = event.rawY - dragOffsetY
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The widget snaps to a side only when the gesture was marked as a drag.
                if (isDragging) snapToEdge(parentView)
                isDragging = false
            }
        }
    }

    /**
     * The new layoutParams size applies only after the next layout, so repositioning and the card
     * swap are posted. At density 1, expanded at x 100 gives centre 240, and the 120px pill then
     * lands at x 180.
     */
    private fun toggleCollapse() {
        val wasCollapsed = isCollapsed
        isCollapsed = !isCollapsed

        // Keep the widget centered on the same point while it changes size.
        val centerX = x + width / 2f
        val centerY = y + height / 2f
        val lp = layoutParams as MarginLayoutParams
        lp.width = if (isCollapsed) collapsedWidth else expandedWidth
        lp.height = if (isCollapsed) collapsedHeight else expandedHeight
        layoutParams = lp

        post {
            x = centerX - width / 2f
            y = centerY - height / 2f
            expandedCard.visibility = if (isCollapsed) View.GONE else View.VISIBLE
            miniCard.visibility = if (isCollapsed) View.VISIBLE else View.GONE
            expandedCard.alpha = if (isCollapsed) 0f else 1f
            miniCard.alpha = if (isCollapsed) 1f else 0f
            // After the swap, snapToEdge clamps the new size back inside the parent and moves it
            // to the nearer side.
            animate().scaleX(1f).scaleY(1f).setDuration(220).start()
            snapToEdge()
        }

        // The card being revealed starts shrunk, expanded at 0.5 and mini at 0.7, and grows to
        // full size.
        if (wasCollapsed) {
            expandedCard.scaleX = 0.5f
            expandedCard.scaleY = 0.5f
            expandedCard.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(260).start()
        } else {
            miniCard.scaleX = 0.7f
            miniCard.scaleY = 0.7f
            miniCard.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(220).start()
        }
    }

    /**
     * Needs a ViewGroup parent; params that are not margin params are replaced with new
     * MarginLayoutParams.
     */
    private fun snapToInitialPosition() {
        val parentView = parent as? ViewGroup ?: return
        val lp = layoutParams as? MarginLayoutParams ?: MarginLayoutParams(expandedWidth, expandedHeight)
        lp.width = if (isCollapsed) collapsedWidth else expandedWidth
        lp.height = if (isCollapsed) collapsedHeight else expandedHeight
        layoutParams = lp
        // Uses the width from the last layout, not the size just set. With parent width 1080 and
        // width 560, x is 260; it is never less than 12dp, and y sits 60dp below topInset.
        x = ((parentView.width - width) / 2f).coerceAtLeast(12.dp.toFloat())
        y = (topInset + 60.dp).toFloat()
        hasLaidOutInitialPosition = true
    }

    /**
     * Chooses the side by comparing the view's centre with the parent's centre. At density 1, with
     * parent 400 wide, width 120 and x 250, the centre 310 exceeds 200, so targetX is 400 - 120 -
     * 12 = 268.
     */
    private fun snapToEdge(parentView: ViewGroup? = parent as? ViewGroup) {
        if (parentView == null) return
        val margin = 12.dp.toFloat()
        val targetX = if (x + width / 2f < parentView.width / 2f) margin else parentView.width - width - margin
        // Vertically keeps y but clamps it between topInset plus 12dp and the parent bottom minus
        // height and 12dp.
        val targetY = y.coerceIn(topInset + margin, parentView.height - height - margin)
        animate().x(targetX).y(targetY).setDuration(260).start()
    }

    private fun pillBackground(color: Int): GradientDrawable {
        return GradientDrawable().apply {
            // An 11dp radius is half the 22dp pill height, giving fully round ends.
            cornerRadius = 11.dp.toFloat()
            setColor(color)
        }
    }

    private fun ovalBackground(color: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }
    }

    /**
     * Alpha swings 1 to 0.3 and back, one full cycle per 1.6 s, and repeats until cancelled.
     */
    private fun startPulse() {
        pulseAnimator?.cancel()
        pulseAnimator = ObjectAnimator.ofFloat(statusDot, View.ALPHA, 1f, 0.3f).apply {
            duration = 800
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
        }.also { it.start() }
        statusDot.alpha = 1f
    }

    /**
     * Keeps the cancelled animator; the next startPulse cancels it again before replacing it.
     */
    private fun stopPulse() {
        pulseAnimator?.cancel()
        statusDot.alpha = 1f
    }

    private fun startMiniPulse() {
        miniPulseAnimator?.cancel()
        miniPulseAnimator = ObjectAnimator.ofFloat(miniDot, View.ALPHA, 1f, 0.3f).apply {
            duration = 800
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
        }.also { it.start() }
    }

    // Recolours the black fills and strokes of a raw SVG with the tint and renders it at the given size.
    private fun loadSvg(view: ImageView, rawRes: Int, tintColor: Int, widthDp: Int, heightDp: Int) {
        runCatching {
            val raw = resources.openRawResource(rawRes).bufferedReader().use { it.readText() }
            // Only the RGB part of the tint is kept, so a tint of 80FFFFFF becomes FFFFFF and the
            // icon renders opaque.
            val hex = "%06X".format(0xFFFFFF and tintColor)
            // Recolours only attributes written exactly as fill="black" or stroke="black", and
            // raises fill-opacity 0.85 to 1.
            val patched = raw
                .replace("fill=\"black\"", "fill=\"#$hex\"")
                .replace("stroke=\"black\"", "stroke=\"#$hex\"")
                .replace("fill-opacity=\"0.85\"", "fill-opacity=\"1\"")
            val svg = SVG.getFromString(patched)
            val density = resources.displayMetrics.density
            // Pixel size is at least 1 so a zero size never reaches renderToPicture; 13dp at
            // density 2.625 gives 34 px.
            val w = (widthDp * density).toInt().coerceAtLeast(1)
            val h = (heightDp * density).toInt().coerceAtLeast(1)
            svg.documentWidth = w.toFloat()
            svg.documentHeight = h.toFloat()
            view.setLayerType(LAYER_TYPE_SOFTWARE, null)
            view.setImageDrawable(PictureDrawable(svg.renderToPicture(w, h)))
            view.scaleType = ImageView.ScaleType.FIT_CENTER
        }.onFailure {
            view.setImageDrawable(null)
        }
    }

    fun expandedDefaultWidth(): Int = expandedWidth

    fun expandedDefaultHeight(): Int = expandedHeight

    /**
     * Reports the target size of the current state, not the measured width or height.
     */
    fun currentWidgetWidth(): Int = if (isCollapsed) collapsedWidth else expandedWidth

    fun currentWidgetHeight(): Int = if (isCollapsed) collapsedHeight else expandedHeight

    /**
     * Keeps up to 36 recent levels; each addLevel appends, drops the oldest beyond the cap and
     * requests a redraw.
     */
    private class WaveformBarsView(context: Context) : View(context) {
        private val levels = ArrayDeque<Float>()
        private val maxBars = 36
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0FFFFFFF") }

        init {
            clipToOutline = true
            outlineProvider = WaveformOutlineProvider()
            background = GradientDrawable().apply {
                cornerRadius = 12.dp.toFloat()
                setColor(Color.parseColor("#0FFFFFFF"))
            }
        }

        fun addLevel(level: Float) {
            levels.addLast(level)
            while (levels.size > maxBars) levels.removeFirst()
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), 12.dp.toFloat(), 12.dp.toFloat(), bgPaint)
            // Bars are 4.5dp wide with 3dp gaps, a 7.5dp step; at density 2 the newest bar spans
            // width minus 15 to width minus 6.
            val barWidth = dpPx(4.5f, context)
            val gap = dpPx(3.0f, context)
            val step = barWidth + gap
            val midY = height / 2f
            val maxBarHeight = height * 0.85f
            val items = levels.toList()
            // Bars are right-aligned, the newest level is drawn at the right edge.
            items.forEachIndexed { index, level ->
                val barHeight = maxOf(4.dp.toFloat(), level * maxBarHeight)
                val left = width - (items.size - index) * step
                // Bars starting left of zero are skipped; a 248dp strip fits 33 steps, so the
                // oldest three of 36 are skipped.
                if (left < 0f) return@forEachIndexed
                val top = midY - barHeight / 2f
                // The colour blend runs from the oldest bar at 0 to the newest at 1; with a single
                // bar the ratio is 0.
                val ratio = if (items.size <= 1) 0f else index.toFloat() / (items.size - 1)
                paint.color = ColorUtils.blendARGB(Color.parseColor("#7356E6"), Color.parseColor("#45D6FF"), ratio)
                val rect = RectF(left, top, left + barWidth, top + barHeight)
                canvas.drawRoundRect(rect, barWidth / 2f, barWidth / 2f, paint)
            }
        }
    }

    /**
     * Oval button of sizePx with a centred icon whose size and tint setIcon can change later.
     */
    private class CircleIconButton(
        context: Context,
        sizePx: Int,
        backgroundColor: Int,
        iconRes: Int,
        iconTint: Int,
        iconSizeDp: Int,
        iconHeightDp: Int,
    ) : FrameLayout(context) {
        private val iconView = AppCompatImageView(context).apply {
            layoutParams = LayoutParams(dp(iconSizeDp, context), dp(iconHeightDp, context), Gravity.CENTER)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }

        init {
            layoutParams = LayoutParams(sizePx, sizePx)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(backgroundColor)
            }
            addView(iconView)
            setIcon(iconRes, iconTint, iconSizeDp, iconHeightDp)
        }

        /**
         * Resizes the icon view, then renders the SVG with the same recolouring as loadSvg; on
         * failure the icon is cleared.
         */
        fun setIcon(iconRes: Int, iconTint: Int, iconSizeDp: Int, iconHeightDp: Int) {
            iconView.layoutParams = LayoutParams(dp(iconSizeDp, context), dp(iconHeightDp, context), Gravity.CENTER)
            runCatching {
                val raw = resources.openRawResource(iconRes).bufferedReader().use { it.readText() }
                val hex = "%06X".format(0xFFFFFF and iconTint)
                val patched = raw
                    .replace("fill=\"black\"", "fill=\"#$hex\"")
                    .replace("stroke=\"black\"", "stroke=\"#$hex\"")
                    .replace("fill-opacity=\"0.85\"", "fill-opacity=\"1\"")
                val svg = SVG.getFromString(patched)
                val density = resources.displayMetrics.density
                val w = (iconSizeDp * density).toInt().coerceAtLeast(1)
                val h = (iconHeightDp * density).toInt().coerceAtLeast(1)
                svg.documentWidth = w.toFloat()
                svg.documentHeight = h.toFloat()
                iconView.setLayerType(LAYER_TYPE_SOFTWARE, null)
                iconView.setImageDrawable(PictureDrawable(svg.renderToPicture(w, h)))
            }.onFailure {
                iconView.setImageDrawable(null)
            }
        }
    }

    /**
     * Each outline radius matches its background drawable, so clipToOutline trims children to the
     * same rounded shape.
     */
    private class ExpandedCardOutlineProvider : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, 24.dp.toFloat())
        }
    }

    private class MiniCardOutlineProvider : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, 22.dp.toFloat())
        }
    }

    private class WaveformOutlineProvider : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, 12.dp.toFloat())
        }
    }
}

/**
 * Rounds half up through the app instance's density, so that instance must exist before this view
 * is built; 13 at density 2.625 gives 34.
 */
private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()

/**
 * Same rounding, but it uses the given context's density.
 */
private fun dp(value: Int, context: Context): Int =
    (value * context.resources.displayMetrics.density + 0.5f).toInt()

/**
 * No rounding, so fractional values such as 4.5dp keep their exact pixel size.
 */
private fun dpPx(value: Float, context: Context): Float =
    value * context.resources.displayMetrics.density
