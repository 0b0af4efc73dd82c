package com.rennetro.app.ui.info

import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max

class ModelChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Helpers that turn chat model text (quotes, lists, tables, code, inline markup and links) into styled text.
    companion object {
        /**
         * Matches a Markdown table separator row such as "| --- | :-: |": cells made only of
         * spaces, colons and dashes, with at least one inner pipe. Outer pipes are optional.
         */
        private val HEADER_SEPARATOR_REGEX = Regex("^\\|?[\\s:-]+(\\|[\\s:-]+)+\\|?$")
        private val URL_REGEX = Regex("https?://[^\\s]+")

        private fun appendHorizontalRule(out: SpannableStringBuilder) {
            val start = out.length
            // The rule carries its own newline, while the other block appenders add none.
            out.append("────────────────────────────────────────\n")
            out.setSpan(
                ForegroundColorSpan(Color.parseColor("#D0D5DC")),
                start,
                out.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            out.setSpan(
                RelativeSizeSpan(0.55f),
                start,
                out.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        private fun appendBlockQuote(content: String, out: SpannableStringBuilder) {
            val start = out.length
            out.append("┃ ")
            val bodyStart = out.length
            out.append(applyInlineStyles(content))
            val end = out.length
            out.setSpan(
                ForegroundColorSpan(Color.parseColor("#C4CCD6")),
                start,
                bodyStart,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            out.setSpan(
                ForegroundColorSpan(Color.parseColor("#667080")),
                bodyStart,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            out.setSpan(
                LeadingMarginSpan.Standard(16, 16),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        private fun appendUnorderedListItem(content: String, rawLine: String, out: SpannableStringBuilder) {
            // Depth is the count of leading blanks divided by two, and a tab counts as one blank.
            // Four spaces give level 2, three spaces give level 1, and a single tab gives level 0.
            val level = rawLine.takeWhile { it == ' ' || it == '\t' }.length / 2
            val start = out.length
            out.append(applyInlineStyles(content))
            val end = out.length
            out.setSpan(
                ModelUnorderedListSpan(level),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        private fun appendOrderedListItem(number: String, content: String, rawLine: String, out: SpannableStringBuilder) {
            val level = rawLine.takeWhile { it == ' ' || it == '\t' }.length / 2
            val start = out.length
            out.append(applyInlineStyles(content))
            val end = out.length
            out.setSpan(
                ModelOrderedListSpan(number, level),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        private fun appendCodeBlock(code: String, out: SpannableStringBuilder) {
            val start = out.length
            out.append(code)
            val end = out.length
            out.setSpan(TypefaceSpan("monospace"), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            out.setSpan(
                BackgroundColorSpan(Color.parseColor("#F5F7FB")),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            out.setSpan(
                ForegroundColorSpan(Color.parseColor("#303842")),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        /**
         * Builds a bold label line, a box-drawn monospace preview and a hint line, with one
         * background under all three. If every line is a separator, nothing is appended, not even
         * the label.
         */
        private fun appendPlainTextTable(tableLines: List<String>, out: SpannableStringBuilder) {
            val rows = mutableListOf<List<String>>()
            var hasSeparator = false
            tableLines.forEach { rawLine ->
                val trimmed = rawLine.trim()
                if (trimmed.matches(HEADER_SEPARATOR_REGEX)) {
                    hasSeparator = true
                    return@forEach
                }
                rows += splitTableRow(rawLine)
            }
            if (rows.isEmpty()) return

            // Short rows are padded with empty cells up to the widest row, so every row has
            // exactly columnCount cells and widths[index] is always in range.
            val columnCount = rows.maxOf { it.size }
            val normalizedRows = rows.map { row ->
                if (row.size < columnCount) {
                    row + List(columnCount - row.size) { "" }
                } else {
                    row
                }
            }
            val widths = IntArray(columnCount) { 0 }
            normalizedRows.forEach { row ->
                row.forEachIndexed { index, cell ->
                    widths[index] = maxOf(widths[index], normalizedTableCellText(cell).length)
                }
            }

            val renderedLines = mutableListOf<String>()
            renderedLines += appendPlainTextTableBorder(widths, "┌", "┬", "┐")
            normalizedRows.forEachIndexed { index, row ->
                renderedLines += appendPlainTextTableRowLine(widths, row)
                // A separator seen anywhere in the block marks only the first row as the header.
                // The divider is always drawn after row 0.
                if (hasSeparator && index == 0) {
                    renderedLines += appendPlainTextTableBorder(widths, "├", "┼", "┤")
                }
            }
            renderedLines += appendPlainTextTableBorder(widths, "└", "┴", "┘")

            val blockStart = out.length
            out.append("▦ 数据表格\n")
            val labelEnd = out.length
            val previewStart = out.length
            out.append(renderedLines.joinToString("\n"))
            val previewEnd = out.length
            // The block ends on the hint without a newline, unlike the horizontal rule.
            out.append("\n长按消息可复制表格")
            val blockEnd = out.length

            out.setSpan(
                StyleSpan(Typeface.BOLD),
                blockStart,
                labelEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            out.setSpan(
                ForegroundColorSpan(Color.parseColor("#6B7280")),
                blockStart,
                labelEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            out.setSpan(
                TypefaceSpan("monospace"),
                previewStart,
                previewEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            out.setSpan(
                BackgroundColorSpan(Color.parseColor("#FAFBFC")),
                blockStart,
                blockEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            out.setSpan(
                ForegroundColorSpan(Color.parseColor("#303437")),
                previewStart,
                previewEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            out.setSpan(
                ForegroundColorSpan(Color.parseColor("#858F9B")),
                previewEnd,
                blockEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        private fun appendPlainTextTableBorder(widths: IntArray, start: String, middle: String, end: String): String {
            return buildString {
                append(start)
                widths.forEachIndexed { index, width ->
                    val paddedWidth = max(width + 2, 3)
                    append("─".repeat(paddedWidth))
                    append(if (index == widths.lastIndex) end else middle)
                }
            }
        }

        private fun appendPlainTextTableRowLine(widths: IntArray, row: List<String>): String {
            return "│ " + row.mapIndexed { index, cell ->
                val width = max(widths[index], normalizedTableCellText(cell).length)
                normalizedTableCellText(cell).padEnd(width, ' ')
            }.joinToString(" │ ") + " │"
        }

        private fun appendParagraph(content: String, out: SpannableStringBuilder) {
            out.append(applyInlineStyles(content))
        }

        /**
         * Scans left to right, and at each position the first construct that matches wins. A
         * delimiter with no closing partner falls through and is copied as a literal character.
         * Bold, bold-italic and italic contents are styled recursively, so they can nest. Code,
         * strikethrough and link labels are copied as plain text.
         */
        private fun applyInlineStyles(text: String): SpannableStringBuilder {
            val out = SpannableStringBuilder()
            var i = 0
            while (i < text.length) {
                // This check is case-sensitive even though the regex ignores case. The lazy group
                // stops at the first "</law>", so these tags cannot nest.
                if (text.startsWith("<law", i)) {
                    val match = Regex("^<law\\b([^>]*)>([\\s\\S]*?)</law>", RegexOption.IGNORE_CASE)
                        .find(text.substring(i))
                    if (match != null) {
                        val attrs = match.groupValues[1]
                        val innerText = match.groupValues[2].trim()
                        val name = attributeValue(attrs, "name").orEmpty()
                        val article = attributeValue(attrs, "article").orEmpty()
                        // When the tag body is blank, the visible text falls back to the name and
                        // article joined by a space, and blank parts are skipped.
                        val displayText = innerText.ifBlank {
                            listOf(name, article).filter { it.isNotBlank() }.joinToString(" ")
                        }
                        val start = out.length
                        out.append(displayText)
                        val end = out.length
                        out.setSpan(
                            URLSpan(makeLawLinkUrl(name, article)),
                            start,
                            end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        out.setSpan(
                            ForegroundColorSpan(Color.parseColor("#2563EB")),
                            start,
                            end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        out.setSpan(
                            UnderlineSpan(),
                            start,
                            end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        // Resumes after the closing tag. The match was made on text.substring(i),
                        // so its length is relative to i.
                        i += match.value.length
                        continue
                    }
                }
                // Backticks do not nest, and markup inside them stays literal. The padding spaces
                // let the background extend past the first and last glyph.
                if (text[i] == '`') {
                    val end = text.indexOf('`', i + 1)
                    if (end > i) {
                        val start = out.length
                        out.append(" " + text.substring(i + 1, end) + " ")
                        out.setSpan(TypefaceSpan("monospace"), start, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        out.setSpan(BackgroundColorSpan(Color.parseColor("#EEF1F5")), start, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        out.setSpan(ForegroundColorSpan(Color.parseColor("#C02D5B")), start, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        i = end + 1
                        continue
                    }
                }
                // Longer runs are tested first. Checking "**" before "***" would split a
                // bold-italic run into bold plus a stray asterisk.
                if (text.startsWith("***", i)) {
                    val end = text.indexOf("***", i + 3)
                    // Searching from after the opener means a hit is always greater than i, so
                    // this only rejects the -1 from a missing closer.
                    if (end > i) {
                        val start = out.length
                        out.append(applyInlineStyles(text.substring(i + 3, end)))
                        out.setSpan(StyleSpan(Typeface.BOLD_ITALIC), start, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        i = end + 3
                        continue
                    }
                }
                if (text.startsWith("**", i)) {
                    val end = text.indexOf("**", i + 2)
                    if (end > i) {
                        val start = out.length
                        out.append(applyInlineStyles(text.substring(i + 2, end)))
                        out.setSpan(StyleSpan(Typeface.BOLD), start, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        i = end + 2
                        continue
                    }
                }
                if (text.startsWith("~~", i)) {
                    val end = text.indexOf("~~", i + 2)
                    if (end > i) {
                        val start = out.length
                        out.append(text.substring(i + 2, end))
                        out.setSpan(StrikethroughSpan(), start, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        i = end + 2
                        continue
                    }
                }
                // A lone asterisk opens italics only when the next character is not another
                // asterisk, which keeps it from stealing an unmatched "**".
                if (text[i] == '*' && (i + 1 >= text.length || text[i + 1] != '*')) {
                    val end = text.indexOf('*', i + 1)
                    if (end > i) {
                        val start = out.length
                        out.append(applyInlineStyles(text.substring(i + 1, end)))
                        out.setSpan(StyleSpan(Typeface.ITALIC), start, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        i = end + 1
                        continue
                    }
                }
                if (text[i] == '_' && (i + 1 >= text.length || text[i + 1] != '_')) {
                    val end = text.indexOf('_', i + 1)
                    if (end > i) {
                        val start = out.length
                        out.append(applyInlineStyles(text.substring(i + 1, end)))
                        out.setSpan(StyleSpan(Typeface.ITALIC), start, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        i = end + 1
                        continue
                    }
                }
                if (text.startsWith("[", i)) {
                    val labelEnd = text.indexOf(']', i + 1)
                    // The "(" must follow "]" directly. "[a] (b)" is not treated as a link.
                    if (labelEnd > i && labelEnd + 1 < text.length && text[labelEnd + 1] == '(') {
                        val urlStart = labelEnd + 2
                        // Balance nested parentheses so the URL may itself contain "(...)".
                        var urlEnd = urlStart
                        var depth = 1
                        // urlEnd stops on the closing ")" without moving past it. For "[a](x(y))"
                        // the URL is "x(y)". If the parentheses never balance, the "[" is emitted
                        // literally and scanning continues.
                        while (urlEnd < text.length && depth > 0) {
                            when (text[urlEnd]) {
                                '(' -> depth++
                                ')' -> depth--
                            }
                            if (depth > 0) {
                                urlEnd++
                            }
                        }
                        if (depth == 0) {
                            val label = text.substring(i + 1, labelEnd)
                            val url = text.substring(urlStart, urlEnd)
                            val start = out.length
                            out.append(label)
                            val end = out.length
                            out.setSpan(
                                URLSpan(url),
                                start,
                                end,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            out.setSpan(ForegroundColorSpan(Color.parseColor("#2563EB")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            out.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            // Skips the closing ")" that urlEnd points at.
                            i = urlEnd + 1
                            continue
                        }
                    }
                }
                out.append(text[i])
                i++
            }
            return out
        }

        /**
         * Adds links for bare http(s) URLs that no URLSpan covers yet, so links from markup and
         * law tags are never wrapped twice. The match runs up to the next whitespace, so trailing
         * punctuation becomes part of the URL.
         */
        private fun applyLinkStyleIfNeeded(builder: SpannableStringBuilder) {
            val text = builder.toString()
            URL_REGEX.findAll(text).forEach { match ->
                val start = match.range.first
                val end = match.range.last + 1
                // getSpans returns spans that overlap the range, so even a partial overlap with an
                // existing link skips this match.
                val spans = builder.getSpans(start, end, URLSpan::class.java)
                if (spans.isEmpty()) {
                    builder.setSpan(URLSpan(match.value), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    builder.setSpan(
                        ForegroundColorSpan(Color.parseColor("#2563EB")),
                        start,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    builder.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }

        /**
         * Restyles every URLSpan according to its label and target. Spans that are detached or
         * empty are dropped first, and the rest are handled in descending order of start offset.
         */
        private fun beautifyModelLinks(builder: SpannableStringBuilder, baseTextSizeSp: Float) {
            val spans = builder.getSpans(0, builder.length, URLSpan::class.java)
                .mapNotNull { span ->
                    val start = builder.getSpanStart(span)
                    val end = builder.getSpanEnd(span)
                    if (start >= 0 && end > start) Triple(span, start, end) else null
                }
                .sortedByDescending { it.second }
            spans.forEach { (span, start, end) ->
                val url = span.url
                val label = builder.subSequence(start, end).toString().trim()
                // Links whose label is only whitespace keep their existing styling.
                if (label.isEmpty()) return@forEach
                // If the URI cannot be parsed, the span is left as already styled.
                val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return@forEach
                // A label counts as raw when it repeats the URL, equals the host ignoring case, or
                // starts with "http". Raw labels become chips, and descriptive labels stay inline
                // text.
                val rawUrlLabel = label == url || label.equals(uri.host.orEmpty(), true) || label.startsWith("http", true)
                when {
                    // A came-law scheme gets the law style even when the label is raw.
                    // Legal-database URLs get it only with a descriptive label.
                    uri.scheme.equals("came-law", true) || (!rawUrlLabel && isLegalDatabaseUrl(uri)) -> {
                        builder.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        builder.setSpan(ForegroundColorSpan(Color.parseColor("#354EA1")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        builder.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    else -> {
                        if (rawUrlLabel) {
                            val site = modelSiteInfo(uri)
                            // The chip's secondary caption depends only on whether the site is
                            // internal.
                            val sourceName = if (site.isInternal) "证据文件" else "来源链接"
                            builder.setSpan(
                                ModelLinkChipSpan(site.icon, site.name, sourceName, site.isInternal, baseTextSizeSp),
                                start,
                                end,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        } else {
                            builder.setSpan(ForegroundColorSpan(Color.parseColor("#2563EB")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            builder.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                }
            }
        }
    }
}
