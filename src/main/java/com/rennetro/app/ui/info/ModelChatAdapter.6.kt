package com.rennetro.app.ui.info

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.text.Html
import android.text.Spannable
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.LeadingMarginSpan
import android.text.style.ReplacementSpan
import android.view.MotionEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import kotlin.math.roundToInt

class ModelChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {

        /** Draws a link as a rounded chip: icon, site name, separator, ellipsized title and an arrow. */
        private class ModelLinkChipSpan(
            private val icon: String,
            private val siteName: String,
            private val title: String,
            private val isInternal: Boolean,
            baseTextSizeSp: Float
        ) : ReplacementSpan() {
            private val density = android.content.res.Resources.getSystem().displayMetrics.density
            private val heightPx = 22f * density
            private val radiusPx = heightPx / 2f
            private val horizontalPaddingPx = 8f * density
            private val interGapPx = 5f * density
            private val separatorGapPx = 6f * density
            private val separatorWidthPx = 1f * density
            private val maxTitleWidthPx = 160f * density
            private val baseTextSizePx = android.content.res.Resources.getSystem().displayMetrics.scaledDensity * baseTextSizeSp

            override fun getSize(
                paint: Paint,
                text: CharSequence,
                start: Int,
                end: Int,
                fm: Paint.FontMetricsInt?
            ): Int {
                val boldPaint = Paint(paint).apply {
                    textSize = 11f * android.content.res.Resources.getSystem().displayMetrics.scaledDensity
                    isFakeBoldText = true
                }
                val titlePaint = Paint(paint).apply {
                    textSize = 11f * android.content.res.Resources.getSystem().displayMetrics.scaledDensity
                }
                val arrowPaint = Paint(paint).apply {
                    textSize = 11f * android.content.res.Resources.getSystem().displayMetrics.scaledDensity
                    isFakeBoldText = true
                }
                val iconWidth = boldPaint.measureText(icon)
                val siteWidth = boldPaint.measureText(siteName)
                val titleWidth = titlePaint.measureText(title).coerceAtMost(maxTitleWidthPx)
                val arrowWidth = arrowPaint.measureText(if (isInternal) "↓" else "↗")
                // Sums the same pieces in the same order that draw() lays out, including the 3dp
                // icon gap, so the reserved width matches what is painted. The title is capped at
                // maxTitleWidthPx, the width draw() ellipsizes it to.
                val totalWidth = horizontalPaddingPx +
                    iconWidth + (3f * density) +
                    siteWidth + separatorGapPx +
                    separatorWidthPx + separatorGapPx +
                    titleWidth + interGapPx +
                    arrowWidth + horizontalPaddingPx

                // Overrides the line metrics so a line holding the chip is at least about the
                // chip's 22dp height, split 78/22 above and below the baseline. At density 2 the
                // chip is 44px tall, giving ascent -34 and descent 9 after truncation.
                if (fm != null) {
                    val ascent = (-heightPx * 0.78f).toInt()
                    val descent = (heightPx * 0.22f).toInt()
                    fm.ascent = ascent
                    fm.top = ascent
                    fm.descent = descent
                    fm.bottom = descent
                }
                return totalWidth.roundToInt()
            }

            override fun draw(
                canvas: Canvas,
                text: CharSequence,
                start: Int,
                end: Int,
                x: Float,
                top: Int,
                y: Int,
                bottom: Int,
                paint: Paint
            ) {
                val totalHeight = paint.fontMetrics.descent - paint.fontMetrics.ascent
                // Centres the chip on the host paint's ascent-to-descent box rather than on
                // top/bottom, so it sits level with surrounding text.
                val chipTop = y + paint.fontMetrics.ascent + (totalHeight - heightPx) / 2f
                val rect = RectF(
                    x,
                    chipTop,
                    x + getSize(paint, text, start, end, null),
                    chipTop + heightPx
                )
                val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.parseColor("#354EA1")
                }
                canvas.drawRoundRect(rect, radiusPx, radiusPx, bgPaint)

                val labelPaint = Paint(paint).apply {
                    isAntiAlias = true
                    color = 0xFFE6EBF7.toInt()
                    textSize = 11f * android.content.res.Resources.getSystem().displayMetrics.scaledDensity
                    isFakeBoldText = true
                }
                val titlePaint = Paint(paint).apply {
                    isAntiAlias = true
                    color = 0xFFD9E0F2.toInt()
                    textSize = 11f * android.content.res.Resources.getSystem().displayMetrics.scaledDensity
                }
                val arrowPaint = Paint(paint).apply {
                    isAntiAlias = true
                    color = 0xFFD9E0F2.toInt()
                    textSize = 11f * android.content.res.Resources.getSystem().displayMetrics.scaledDensity
                    isFakeBoldText = true
                }

                var cursorX = x + horizontalPaddingPx
                val centerY = rect.centerY()
                cursorX += drawCentered(centerY, canvas, icon, cursorX, labelPaint) + (3f * density)
                cursorX += drawCentered(centerY, canvas, siteName, cursorX, labelPaint) + separatorGapPx

                val separatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = 0x30FFFFFF
                }
                val separatorRect = RectF(
                    cursorX,
                    rect.top + 5f * density,
                    cursorX + separatorWidthPx,
                    rect.bottom - 5f * density
                )
                canvas.drawRoundRect(separatorRect, 0.5f * density, 0.5f * density, separatorPaint)

                cursorX += separatorWidthPx + separatorGapPx
                // Ellipsizing to the same cap used in getSize keeps a long title inside the width
                // already reserved for it.
                val ellipsizedTitle = TextUtils.ellipsize(
                    title,
                    TextPaint(titlePaint),
                    maxTitleWidthPx,
                    TextUtils.TruncateAt.END
                ).toString()
                cursorX += drawCentered(centerY, canvas, ellipsizedTitle, cursorX, titlePaint) + interGapPx
                drawCentered(centerY, canvas, if (isInternal) "↓" else "↗", cursorX, arrowPaint)
            }

            /** Draws [text] vertically centred on [centerY] and returns its advance width. */
            private fun drawCentered(
                centerY: Float,
                canvas: Canvas,
                text: String,
                x: Float,
                paint: Paint
            ): Float {
                val bounds = android.graphics.Rect()
                paint.getTextBounds(text, 0, text.length, bounds)
                // Subtracting the ink bounds' centre puts the glyphs' visible centre on centerY.
                // The advance width returned below, not the bounds width, keeps spacing consistent
                // with getSize.
                canvas.drawText(text, x, centerY - bounds.exactCenterY(), paint)
                return paint.measureText(text)
            }
        }

        /** Draws the "N." label of an ordered list item, indented by nesting level. */
        private class ModelOrderedListSpan(
            private val number: String,
            private val nestingLevel: Int
        ) : LeadingMarginSpan {
            private val density = android.content.res.Resources.getSystem().displayMetrics.density
            private val scaledDensity = android.content.res.Resources.getSystem().displayMetrics.scaledDensity
            private val numLabel = "$number."
            private val numPaint = TextPaint().apply {
                textSize = 16f * scaledDensity
                typeface = Typeface.MONOSPACE
                isFakeBoldText = true
                color = 0xFF4D5666.toInt()
            }
            /**
             * Negative nesting levels count as level 0. At density 2, level 1 gives 24 + 48 = 72px
             * before the number.
             */
            private val nestIndentPx = (12f * density) + nestingLevel.coerceAtLeast(0) * 24f * density
            private val numberGapPx = 8f * density
            /**
             * At least 22dp wide, so short labels like "1." and "10." start their text at the same
             * x.
             */
            private val numberWidthPx = maxOf(numPaint.measureText(numLabel), 22f * density)
            private val textStartPx = nestIndentPx + numberWidthPx + numberGapPx

            /**
             * Every line, first or wrapped, gets the same margin, so continuation lines align with
             * the first line's text.
             */
            override fun getLeadingMargin(first: Boolean): Int = textStartPx.roundToInt()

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
                layout: android.text.Layout?
            ) {
                val spanned = text as? Spanned ?: return
                // Draws the label only on the line where this span begins, so it appears once per
                // item.
                if (spanned.getSpanStart(this) != start) return
                val numX = x + dir * nestIndentPx
                c.drawText(numLabel, numX, baseline.toFloat(), numPaint)
            }
        }

        private sealed interface ModelContentBlock {
            data class RichText(val text: Spanned) : ModelContentBlock
            data class WebBlock(val html: String, val tableIndex: Int? = null) : ModelContentBlock
        }

        private data class ModelSiteInfo(
            val name: String,
            val icon: String,
            val isInternal: Boolean
        )

        /** Handles link taps directly: a touch on a ClickableSpan is consumed, and the span fires on ACTION_UP. */
        private object InterceptingLinkMovementMethod : LinkMovementMethod() {
            override fun onTouchEvent(
                widget: TextView,
                buffer: Spannable,
                event: MotionEvent
            ): Boolean {
                // Only DOWN and UP are intercepted. Moves, cancels and other actions keep the
                // default handling.
                if (event.action != MotionEvent.ACTION_UP && event.action != MotionEvent.ACTION_DOWN) {
                    return super.onTouchEvent(widget, buffer, event)
                }
                // Converts the touch point into layout coordinates by removing padding and adding
                // the current scroll.
                val x = (event.x - widget.totalPaddingLeft + widget.scrollX).toInt()
                val y = (event.y - widget.totalPaddingTop + widget.scrollY).toInt()
                val layout = widget.layout ?: return super.onTouchEvent(widget, buffer, event)
                val line = layout.getLineForVertical(y)
                val offset = layout.getOffsetForHorizontal(line, x.toFloat())
                val links = buffer.getSpans(offset, offset, ClickableSpan::class.java)
                if (links.isNotEmpty()) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        links[0].onClick(widget)
                    }
                    // DOWN is also consumed on a link so the matching UP reaches this method. If
                    // spans overlap, only the first one found fires.
                    return true
                }
                return super.onTouchEvent(widget, buffer, event)
            }
        }

        /** Escapes HTML, keeping newlines as literal line breaks instead of "&#10;". */
        fun escapeHtml(text: String): String {
            // Html.escapeHtml turns a newline into "&#10;", and this restores it. A literal
            // "&#10;" in the input was already escaped to "&amp;#10;", so it is not affected.
            return Html.escapeHtml(text).replace("&#10;", "\n")
        }

        private fun modelSiteInfo(uri: Uri): ModelSiteInfo {
            val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
            // Matched as a substring and checked before siteMap, so any host containing it is
            // shown as the internal database with the ↓ arrow.
            if (host.contains("aliyuncs.com")) {
                return ModelSiteInfo("LoopLaw法律数据库", "🔒", true)
            }
            // siteMap entries are (host, name, icon). A host matches exactly or as a subdomain;
            // the leading dot stops "notexample.com" from matching "example.com".
            siteMap.firstOrNull { host == it.first || host.endsWith(".${it.first}") }?.let { hit ->
                return ModelSiteInfo(hit.second, hit.third, false)
            }
            // An empty or blank host, as from a relative or malformed URI, falls back to the
            // generic external-link name.
            val fallbackName = host.removePrefix("www.").ifBlank { "外部链接" }
            return ModelSiteInfo(fallbackName, "🔗", false)
        }

        fun makeCapsuleLinkHtml(url: String, title: String?): String {
            val uri = Uri.parse(url)
            val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
            // Unlike modelSiteInfo there is no aliyuncs.com case here, so such hosts go through
            // siteMap or the host-name fallback.
            val siteHit = siteMap.firstOrNull { host == it.first || host.endsWith(".${it.first}") }
            val siteName = siteHit?.second ?: host.removePrefix("www.").ifBlank { "外部链接" }
            val siteIcon = siteHit?.third ?: "🔗"
            val safeTitle = title ?: "来源链接"
            // The URL, site name and title are HTML-escaped. The icon comes from siteMap or the
            // fixed default and is inserted as is.
            return """
                <a class="capsule-link" href="${escapeHtml(url)}">
                  <span class="capsule-icon">$siteIcon</span>
                  <span class="capsule-site">${escapeHtml(siteName)}</span>
                  <span class="capsule-divider"></span>
                  <span class="capsule-title">${escapeHtml(safeTitle)}</span>
                  <span class="capsule-arrow">›</span>
                </a>
            """.trimIndent()
        }
    }
}
