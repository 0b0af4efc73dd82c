package com.rennetro.app.ui.info

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.Spanned
import android.text.style.LeadingMarginSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.R
import com.rennetro.app.databinding.ItemFriendChatIncomingFileBinding
import com.rennetro.app.databinding.ItemModelChatMessageIncomingBinding
import kotlin.math.roundToInt

class ModelChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var onFileClick: ((ModelChatMessage, View) -> Unit)? = null
    private var onReplyLinkTap: ((String) -> Unit)? = null

    private class IncomingFileViewHolder(
        private val binding: ItemFriendChatIncomingFileBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ModelChatMessage, onFileClick: ((ModelChatMessage, View) -> Unit)?) {
            // A blank file name falls back to the message text, both for the label and for the
            // icon lookup.
            binding.tvFileName.text = item.fileName.ifBlank { item.text }
            val sizeText = formatFileSize(item.fileSizeBytes)
            binding.tvFileSize.text = sizeText
            // The size row is hidden when the formatter returns blank.
            binding.tvFileSize.visibility = if (sizeText.isBlank()) View.GONE else View.VISIBLE
            FileIconHelper.loadIcon(binding.ivFileIcon, item.fileName.ifBlank { item.text })
            binding.fileBubble.setBackgroundResource(R.drawable.bg_model_chat_file_bubble)
            binding.ivAvatar.setImageResource(R.drawable.logo_m_info_welcome)
            binding.fileBubble.setOnClickListener { onFileClick?.invoke(item, binding.fileBubble) }
        }
    }

    internal class IncomingViewHolder(
        private val binding: ItemModelChatMessageIncomingBinding,
        private val onReplyLinkTap: ((String) -> Unit)?
    ) : RecyclerView.ViewHolder(binding.root) {
        private var thinkingAnimator: Runnable? = null
        private var thinkingFrameIndex = 0
        private var currentStepCount = 0

        fun bind(
            message: ModelChatMessage,
            onCopy: ((ModelChatMessage) -> Unit)?,
            onSpeak: ((ModelChatMessage) -> Unit)?,
            onForward: ((ModelChatMessage) -> Unit)?,
            onFavorite: ((ModelChatMessage) -> Unit)?,
            onExportWord: ((ModelChatMessage) -> Unit)?,
            onExportPdf: ((ModelChatMessage) -> Unit)?,
            onVerifyLaw: ((ModelChatMessage) -> Unit)?,
            onCopyTable: ((ModelChatMessage, Int) -> Unit)?
        ) {
            val isStreaming = message.receiptType.equals("streaming", ignoreCase = true)
            val hasStreamedText = message.text.trim().isNotEmpty()
            // Once any reply text has arrived the step list is hidden, so steps only show before
            // the answer starts.
            val steps = if (hasStreamedText) emptyList() else message.steps
            bindSteps(steps)

            // The thinking indicator shows only while streaming with neither text nor steps;
            // whitespace-only text counts as no text.
            val isThinking = isStreaming && !hasStreamedText && steps.isEmpty()
            val hasEarlyBareUrl = shouldUseNativeTextRenderer(message.text)
            // Native text rendering is used while streaming, or for finished text when
            // shouldUseNativeTextRenderer accepts it; everything else goes through the finished
            // block renderer.
            val showNativeStreamingText = !isThinking && hasStreamedText && (hasEarlyBareUrl || isStreaming)
            if (isThinking) {
                binding.tvThinking.visibility = View.VISIBLE
                binding.tvStreamingContent.visibility = View.GONE
                binding.contentContainer.visibility = View.GONE
                startThinkingAnimation()
            } else if (showNativeStreamingText) {
                stopThinkingAnimation()
                binding.tvThinking.visibility = View.GONE
                binding.tvStreamingContent.visibility = View.VISIBLE
                binding.contentContainer.visibility = View.GONE
                binding.tvStreamingContent.text = null
                bindReplyText(binding.tvStreamingContent, renderReplySpanned(message.text, isStreaming), onReplyLinkTap)
            } else {
                stopThinkingAnimation()
                binding.tvThinking.visibility = View.GONE
                binding.tvStreamingContent.visibility = View.GONE
                binding.contentContainer.visibility = View.VISIBLE
                bindFinishedBlocks(message, onCopyTable)
            }

            val documentContent = extractDocContent(message.text)
            val hasDocContent = documentContent != null
            // Action bars appear only after streaming ends and only for non-blank text; the
            // document bar also needs extractable document content.
            val visible = !isStreaming && hasStreamedText
            binding.actionBar.visibility = if (visible) View.VISIBLE else View.GONE
            binding.docActionBar.visibility = if (visible && hasDocContent) View.VISIBLE else View.GONE
            // The container is hidden when both bars are gone so it takes no space.
            binding.actionsContainer.visibility = if (binding.actionBar.visibility == View.VISIBLE || binding.docActionBar.visibility == View.VISIBLE) View.VISIBLE else View.GONE

            binding.btnCopy.setOnClickListener { onCopy?.invoke(message) }
            binding.btnForward.setOnClickListener { onForward?.invoke(message) }
            binding.btnFavorite.setOnClickListener { onFavorite?.invoke(message) }
            binding.btnExportWord.setOnClickListener { onExportWord?.invoke(message) }
            binding.btnExportPdf.setOnClickListener { onExportPdf?.invoke(message) }
            binding.btnVerifyLaw.setOnClickListener { onVerifyLaw?.invoke(message) }
        }

        // Grows the step list incrementally when possible: the previous active row becomes
        // a completed row and only the new steps are appended; otherwise the list is rebuilt.
        private fun bindSteps(steps: List<String>) {
            if (steps.isEmpty()) {
                if (currentStepCount > 0) {
                    binding.layoutSteps.removeAllViews()
                    currentStepCount = 0
                }
                binding.layoutSteps.visibility = View.GONE
                return
            }

            binding.layoutSteps.visibility = View.VISIBLE
            // Incremental path. It assumes layoutSteps holds exactly currentStepCount rows and
            // that the last one is the active row. That row is swapped for a completed row with
            // the same text, then only the new steps are appended, and the final one is active.
            if (steps.size > currentStepCount && currentStepCount > 0) {
                val lastActiveIndex = binding.layoutSteps.childCount - 1
                if (lastActiveIndex >= 0) {
                    val activeView = binding.layoutSteps.getChildAt(lastActiveIndex)
                    // The active row's text is read back from its view because the previous steps
                    // list is not kept.
                    val completedView = makeCompletedStepRow(extractStepText(activeView))
                    binding.layoutSteps.removeViewAt(lastActiveIndex)
                    binding.layoutSteps.addView(completedView)
                }
                for (index in currentStepCount until steps.size) {
                    val view = if (index == steps.lastIndex) {
                        makeActiveStepRow(steps[index])
                    } else {
                        makeCompletedStepRow(steps[index])
                    }
                    binding.layoutSteps.addView(view)
                }
            } else if (steps.size != currentStepCount) {
                binding.layoutSteps.removeAllViews()
                steps.forEachIndexed { index, step ->
                    val view = if (index == steps.lastIndex) {
                        makeActiveStepRow(step)
                    } else {
                        makeCompletedStepRow(step)
                    }
                    binding.layoutSteps.addView(view)
                }
            }
            currentStepCount = steps.size
        }

        // Returns the text of the first TextView in the row whose text size is at least 12px.
        private fun extractStepText(view: View): String {
            if (view is LinearLayout) {
                for (index in 0 until view.childCount) {
                    val child = view.getChildAt(index)
                    // textSize is in pixels. The 12px floor picks the label over smaller TextViews
                    // in the row.
                    if (child is TextView && child.textSize >= 12f) {
                        return child.text?.toString().orEmpty()
                    }
                }
            }
            return ""
        }

        /**
         * Resetting the count makes the next non-empty bind rebuild the rows, which drops rows
         * left from the previous message.
         */
        fun recycle() {
            stopThinkingAnimation()
            currentStepCount = 0
        }
    }

    companion object {
        private class ModelUnorderedListSpan(
            private val nestingLevel: Int
        ) : LeadingMarginSpan {
            private val metrics = metricsForLevel(nestingLevel)

            override fun getLeadingMargin(first: Boolean): Int {
                // Every line gets the same margin, so wrapped lines line up with the first line's
                // text.
                return metrics.textStartPx.roundToInt()
            }

            override fun drawLeadingMargin(
                c: Canvas,
                p: Paint,
                x: Int,
                dir: Int,
                top: Int,
                baseline: Int,
                bottom: Int,
                text: CharSequence,
                start: Int,
                end: Int,
                first: Boolean,
                layout: Layout?
            ) {
                // The bullet is drawn only on the line where the span starts; wrapped lines get
                // the margin but no bullet.
                if (text is Spanned && text.getSpanStart(this) == start) {
                    val oldStyle = p.style
                    val oldColor = p.color
                    val oldStroke = p.strokeWidth
                    // The ascent is negative, so this is the vertical middle of the glyphs, nudged
                    // by the per-level offset.
                    val cy = baseline + (p.fontMetrics.ascent + p.fontMetrics.descent) / 2f + metrics.centerYOffsetPx
                    val half = metrics.sizePx / 2f
                    // dir is -1 for right-to-left, which mirrors the bullet from the margin edge
                    // x.
                    val cx = x + dir * metrics.bulletCenterPx
                    p.color = Color.parseColor("#4D5666")
                    // Level 0 is a filled circle, level 1 a ring, and level 2 or deeper a filled
                    // square.
                    when (nestingLevel.coerceAtMost(2)) {
                        0 -> {
                            p.style = Paint.Style.FILL
                            c.drawCircle(cx, cy, half, p)
                        }
                        1 -> {
                            p.style = Paint.Style.STROKE
                            p.strokeWidth = metrics.strokePx
                            // The radius is inset by half the stroke so the ring's outer edge
                            // matches sizePx.
                            c.drawCircle(cx, cy, half - p.strokeWidth / 2f, p)
                        }
                        else -> {
                            p.style = Paint.Style.FILL
                            val rect = RectF(cx - half, cy - half, cx + half, cy + half)
                            c.drawRect(rect, p)
                        }
                    }
                    // The paint is shared with text drawing, so style, color and width are
                    // restored.
                    p.style = oldStyle
                    p.color = oldColor
                    p.strokeWidth = oldStroke
                }
            }

            companion object {
                data class BulletMetrics(
                    val sizePx: Float,
                    val bulletCenterPx: Float,
                    val textStartPx: Float,
                    val strokePx: Float,
                    val centerYOffsetPx: Float
                )

                /**
                 * This uses the system display density, not the density of the hosting view's
                 * context.
                 */
                private val density: Float = Resources.getSystem().displayMetrics.density

                /**
                 * At density 2 and level 0: base = 24, gap = 20, bullet center = 29.6, text start
                 * = 55.2, so the margin is 55. Each level adds 48 to base, up to level 2. The
                 * bullet center is base plus half the size, so the bullet's left edge sits at
                 * base.
                 */
                fun metricsForLevel(level: Int): BulletMetrics {
                    val nest = 24f * density
                    val base = 12f * density + level.coerceAtMost(2) * nest
                    val gap = 10f * density
                    return when (level.coerceAtMost(2)) {
                        0 -> BulletMetrics(
                            sizePx = 5.4f * density,
                            bulletCenterPx = base + 2.8f * density,
                            textStartPx = base + 5.6f * density + gap,
                            strokePx = 0f,
                            centerYOffsetPx = -0.4f * density
                        )
                        1 -> BulletMetrics(
                            sizePx = 5f * density,
                            bulletCenterPx = base + 2.6f * density,
                            textStartPx = base + 5.2f * density + gap,
                            strokePx = 1.2f * density,
                            centerYOffsetPx = -0.3f * density
                        )
                        else -> BulletMetrics(
                            sizePx = 4.2f * density,
                            bulletCenterPx = base + 2.2f * density,
                            textStartPx = base + 4.4f * density + gap,
                            strokePx = 0f,
                            centerYOffsetPx = 0.25f * density
                        )
                    }
                }
            }
        }
    }
}
