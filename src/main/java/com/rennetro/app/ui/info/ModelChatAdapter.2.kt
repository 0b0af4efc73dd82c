package com.rennetro.app.ui.info

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import androidx.recyclerview.widget.RecyclerView

class ModelChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Turns model reply text into HTML documents and native spanned text,
    // splitting it into rich text and web (table / embedded) blocks.
    companion object {

        /**
         * Produces a complete HTML page with the shared reply stylesheet around the converted
         * body.
         */
        fun buildReplyHtml(rawText: String): String {
            return wrapHtmlDocument(markdownToHtml(rawText))
        }

        /**
         * The viewport disables zooming. The body background is transparent so the host view's
         * background shows through.
         */
        private fun wrapHtmlDocument(htmlBody: String): String {
            return """
                <html>
                <head>
                  <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no"/>
                  <style>
                    body {
                      margin: 0;
                      padding: 0;
                      background: transparent;
                      color: #30343D;
                      font-size: 18px;
                      line-height: 1.7;
                      font-family: -apple-system, BlinkMacSystemFont, "PingFang SC", "Helvetica Neue", sans-serif;
                      word-break: break-word;
                    }
                    p { margin: 0 0 12px 0; }
                    h1,h2,h3,h4 { margin: 12px 0 8px 0; color: #30343D; font-weight: 700; }
                    h1 { font-size: 26px; }
                    h2 { font-size: 23px; }
                    h3 { font-size: 21px; }
                    h4 { font-size: 19px; }
                    blockquote {
                      margin: 12px 0;
                      padding: 8px 12px;
                      border-left: 3px solid #D6DCE6;
                      color: #667080;
                      background: rgba(246,248,252,0.75);
                      border-radius: 10px;
                    }
                    code {
                      background: rgba(27,31,35,0.06);
                      border-radius: 6px;
                      padding: 2px 6px;
                      font-size: 0.92em;
                      font-family: Menlo, Monaco, monospace;
                    }
                    pre {
                      margin: 12px 0;
                      padding: 12px 14px;
                      background: #F5F7FB;
                      border-radius: 12px;
                      overflow-x: auto;
                    }
                    pre code {
                      background: transparent;
                      padding: 0;
                    }
                    ul,ol { margin: 0 0 12px 20px; padding: 0; }
                    li { margin: 4px 0; }
                    table {
                      width: 100%;
                      border-collapse: collapse;
                      font-size: 16px;
                      background: #FFFFFF;
                    }
                    th, td {
                      border: 0.5px solid #DFE3E9;
                      padding: 10px 14px;
                      text-align: left;
                      vertical-align: top;
                      color: #2D3139;
                    }
                    th {
                      background: #F3F5F8;
                      font-weight: 600;
                      color: #1A1D21;
                      font-size: 14px;
                    }
                    a { color: #2563EB; text-decoration: none; }
                    .law-link { color: #2563EB; text-decoration: underline; text-underline-offset: 2px; font-weight: 500; }
                    hr {
                      border: none;
                      border-top: 1px solid #E1E6EF;
                      margin: 16px 0;
                    }
                    .capsule-link {
                      display: inline-flex;
                      align-items: center;
                      gap: 0;
                      margin: 3px 2px;
                      padding: 0;
                      background: #2E4A8A;
                      border-radius: 100px;
                      text-decoration: none;
                      vertical-align: middle;
                      line-height: 1;
                      overflow: hidden;
                    }
                    .capsule-icon {
                      display: flex;
                      align-items: center;
                      justify-content: center;
                      padding: 5px 0 5px 9px;
                      font-size: 12px;
                      line-height: 1;
                    }
                    .capsule-site {
                      padding: 5px 0 5px 5px;
                      font-size: 12px;
                      font-weight: 600;
                      color: rgba(255,255,255,0.92);
                      white-space: nowrap;
                      line-height: 1;
                    }
                    .capsule-divider {
                      width: 1px;
                      height: 14px;
                      background: rgba(255,255,255,0.2);
                      margin: 0 7px;
                      flex-shrink: 0;
                    }
                    .capsule-title {
                      padding: 5px 0;
                      font-size: 12px;
                      font-weight: 500;
                      color: rgba(255,255,255,0.78);
                      max-width: 150px;
                      overflow: hidden;
                      text-overflow: ellipsis;
                      white-space: nowrap;
                      line-height: 1;
                    }
                    .capsule-arrow {
                      padding: 5px 9px 5px 4px;
                      font-size: 14px;
                      font-weight: 600;
                      color: rgba(255,255,255,0.5);
                      line-height: 1;
                    }
                    .table-wrap {
                      margin: 16px 0;
                      border: 1px solid #D7DDE5;
                      border-radius: 12px;
                      overflow: hidden;
                      background: #fff;
                      box-shadow: 0 1px 3px rgba(0,0,0,0.04);
                    }
                    .table-bar {
                      display: flex;
                      align-items: center;
                      justify-content: space-between;
                      padding: 9px 14px;
                      background: #F5F7FA;
                      border-bottom: 1px solid #E5E9EF;
                    }
                    .table-title { font-size: 12px; font-weight: 600; color: #6B7280; letter-spacing: 0.02em; }
                    .table-copy { font-size: 12px; font-weight: 600; color: #2563EB; text-decoration: none; }
                    .table-scroll { overflow-x: auto; }
                    tr:nth-child(even) td { background: #FAFBFC; }
                  </style>
                </head>
                <body>$htmlBody</body>
                </html>
            """.trimIndent()
        }

        /**
         * Splits a reply into alternating text and table segments and renders each one. Web blocks
         * are numbered 0, 1, 2… across the whole reply, whether they come from tables or from
         * fenced text. The result is never empty.
         */
        private fun makeModelContentBlocks(replyText: String): List<ModelContentBlock> {
            // CRLF is folded to LF before anything else, so the split on "\n" below leaves no
            // stray '\r' on lines.
            val source = preprocessModelMarkdownText(
                replyText.replace("\r\n", "\n")
            )
            if (source.isBlank()) {
                return listOf(ModelContentBlock.RichText(SpannedString("")))
            }

            val lines = source.split("\n")
            val segments = mutableListOf<Pair<Boolean, List<String>>>()
            val buffer = mutableListOf<String>()
            var index = 0

            while (index < lines.size) {
                // Detection is loose: any line with two or more pipes, such as "a | b | c", starts
                // a table segment, even inside prose.
                if (!isLikelyMarkdownTableLine(lines[index])) {
                    buffer.add(lines[index])
                    index++
                    continue
                }

                if (buffer.isNotEmpty()) {
                    segments.add(false to buffer.toList())
                    buffer.clear()
                }

                // Collect table rows, skipping blank lines between them
                val tableLines = mutableListOf<String>()
                while (index < lines.size) {
                    val trimmed = lines[index].trim()
                    // A blank line is skipped only when the next line is also a table line, so a
                    // table broken by blank lines stays one block. A blank line followed by
                    // anything else ends the table.
                    if (trimmed.isEmpty() && index + 1 < lines.size && isLikelyMarkdownTableLine(lines[index + 1])) {
                        index++
                        continue
                    }
                    if (!isLikelyMarkdownTableLine(lines[index])) break
                    // Rows are stored trimmed, unlike text lines, which keep their indentation.
                    tableLines.add(trimmed)
                    index++
                }
                segments.add(true to tableLines)
            }

            if (buffer.isNotEmpty()) {
                segments.add(false to buffer.toList())
            }

            val blocks = mutableListOf<ModelContentBlock>()
            var webBlockIndex = 0

            segments.forEach { (isTable, segmentLines) ->
                if (!isTable) {
                    val textBlocks = makeModelTextBlocks(segmentLines.joinToString("\n"), webBlockIndex)
                    // Advances by the number of web blocks the text produced. If the text yields
                    // two law fences (0 and 1), the next table gets index 2.
                    webBlockIndex += textBlocks.count { it is ModelContentBlock.WebBlock }
                    blocks.addAll(textBlocks)
                    return@forEach
                }

                if (segmentLines.isEmpty()) return@forEach
                val (rows, hasHeader) = parsedMarkdownTableRows(segmentLines)
                // A table segment that parses to no rows emits nothing and does not consume an
                // index.
                if (rows.isEmpty()) return@forEach
                val tableHtml = makeHtmlTableBlock(rows, hasHeader, webBlockIndex)
                blocks.add(ModelContentBlock.WebBlock(makeTableOnlyHtmlDocument(tableHtml), webBlockIndex))
                webBlockIndex++
            }

            // Callers always get at least one block, even when every segment rendered to nothing.
            if (blocks.isEmpty()) {
                blocks.add(ModelContentBlock.RichText(SpannedString("")))
            }

            return blocks
        }

        /**
         * Only a closed ```text fence whose body contains "<law" (any case) becomes a web block.
         * All other lines, including other fences, go to native spanned text in their original
         * order.
         */
        private fun makeModelTextBlocks(text: String, startingWebBlockIndex: Int): List<ModelContentBlock> {
            val lines = text.split("\n")
            val blocks = mutableListOf<ModelContentBlock>()
            val nativeBuffer = mutableListOf<String>()
            var webBlockIndex = startingWebBlockIndex
            var index = 0

            fun flushNativeBuffer() {
                // Trimming the joined buffer drops leading and trailing blank lines, and an
                // all-blank buffer adds no block.
                val markdown = nativeBuffer.joinToString("\n").trim()
                nativeBuffer.clear()
                if (markdown.isNotEmpty()) blocks.add(ModelContentBlock.RichText(nativeMarkdownSpanned(markdown)))
            }

            while (index < lines.size) {
                val line = lines[index]
                val trimmed = line.trim()
                // Matches "```text" with optional spaces and in any case, but not "```textual" or
                // "```kotlin".
                val fenceMatch = Regex("^```\\s*text\\s*$", RegexOption.IGNORE_CASE).matches(trimmed)
                if (!fenceMatch) {
                    nativeBuffer.add(line)
                    index++
                    continue
                }

                val fenceBody = mutableListOf<String>()
                var closed = false
                index++
                while (index < lines.size) {
                    // Any line starting with ``` closes the fence, including one that carries a
                    // language tag.
                    if (lines[index].trim().startsWith("```")) {
                        closed = true
                        break
                    }
                    fenceBody.add(lines[index])
                    index++
                }

                // A closed ```text fence holding <law tags is rendered as a web block
                val content = fenceBody.joinToString("\n")
                if (closed && content.contains("<law", ignoreCase = true)) {
                    // The pending native text is flushed first, so the web block keeps its place
                    // between the surrounding text.
                    flushNativeBuffer()
                    blocks.add(ModelContentBlock.WebBlock(makeEmbeddedMarkdownHtmlDocument(content), webBlockIndex))
                    webBlockIndex++
                } else {
                    // Fences that are unclosed or have no law tag are put back verbatim, opening
                    // line included, so the native renderer treats them as ordinary code.
                    nativeBuffer.add(line)
                    nativeBuffer.addAll(fenceBody)
                    if (closed) {
                        // Here lines[index] is the closing fence line.
                        nativeBuffer.add(lines[index])
                    }
                }
                // Steps past the closing fence. For an unclosed fence, index already equals
                // lines.size and the loop ends.
                index++
            }

            flushNativeBuffer()
            return blocks
        }

        /**
         * Returns true for a separator row such as "|---|:--:|" or "--- | ---", even with a single
         * pipe. Any other line needs at least two pipes.
         */
        fun isLikelyMarkdownTableLine(line: String): Boolean {
            val trimmed = line.trim()
            if (!trimmed.contains("|")) return false
            // Only spaces, colons and hyphens are allowed between pipes, with at least two cells.
            if (trimmed.matches(Regex("^\\|?[\\s:-]+(\\|[\\s:-]+)+\\|?$"))) return true
            return trimmed.count { it == '|' } >= 2
        }

        /**
         * Tables get their own smaller stylesheet without the reply's body and heading rules. Its
         * .table-wrap margin is 0, not the 16px of the reply stylesheet.
         */
        fun makeTableOnlyHtmlDocument(body: String): String {
            return """
                <!doctype html>
                <html>
                <head>
                  <meta charset="utf-8">
                  <meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
                  <style>
                    * { box-sizing: border-box; -webkit-text-size-adjust: none; }
                    html, body { margin: 0; padding: 0; background: transparent; }
                    body {
                      font-family: -apple-system, BlinkMacSystemFont, "SF Pro Text", "Helvetica Neue", sans-serif;
                      color: #2D3139;
                      -webkit-font-smoothing: antialiased;
                    }
                    a { color: #2563EB; text-decoration: none; }
                    a:active { opacity: 0.7; }
                    .law-link {
                      color: #2563EB;
                      text-decoration: underline;
                      text-underline-offset: 2px;
                      font-weight: 500;
                    }
                    .table-wrap {
                      margin: 0;
                      border: 1px solid #D7DDE5;
                      border-radius: 12px;
                      overflow: hidden;
                      background: #fff;
                      box-shadow: 0 1px 3px rgba(0,0,0,0.04);
                    }
                    .table-bar {
                      display: flex;
                      align-items: center;
                      justify-content: space-between;
                      padding: 9px 14px;
                      background: #F5F7FA;
                      border-bottom: 1px solid #E5E9EF;
                    }
                    .table-title { font-size: 12px; font-weight: 600; color: #6B7280; letter-spacing: 0.02em; }
                    .table-copy { font-size: 12px; font-weight: 600; color: #2563EB; text-decoration: none; }
                    .table-copy:active { opacity: 0.6; }
                    .table-scroll { overflow-x: auto; -webkit-overflow-scrolling: touch; }
                    table { width: 100%; border-collapse: collapse; font-size: 15px; line-height: 1.6; }
                    th, td {
                      border: 0.5px solid #DFE3E9;
                      padding: 10px 14px;
                      text-align: left;
                      vertical-align: top;
                      color: #2D3139;
                    }
                    th { background: #F3F5F8; font-weight: 600; color: #1A1D21; font-size: 14px; }
                    tr:nth-child(even) td { background: #FAFBFC; }
                  </style>
                </head>
                <body>$body</body>
                </html>
            """.trimIndent()
        }

        /**
         * Law-tagged fences use the same stylesheet as full HTML replies.
         */
        fun makeEmbeddedMarkdownHtmlDocument(text: String): String {
            return wrapHtmlDocument(markdownToHtml(text))
        }

        fun nativeMarkdownSpanned(text: String): Spanned {
            return makeModelMarkdownSpannable(text)
        }

        /**
         * A line-based renderer: each non-blank line is one block, except code fences, quotes and
         * tables, which take several lines.
         */
        private fun makeModelMarkdownSpannable(markdown: String): Spanned {
            val source = preprocessModelMarkdownText(
                markdown.replace("\r\n", "\n")
            )
            if (source.isBlank()) {
                return SpannedString("")
            }

            val builder = SpannableStringBuilder()
            val lines = source.split("\n")
            var index = 0
            var inCodeBlock = false
            val codeBuffer = mutableListOf<String>()
            var isFirstBlock = true

            while (index < lines.size) {
                val original = lines[index]
                val trimmed = original.trim()
                // Any ``` line toggles code mode. The language tag is ignored.
                if (trimmed.startsWith("```")) {
                    if (inCodeBlock) {
                        // A newline separates blocks, but none is written before the first block.
                        if (!isFirstBlock) builder.append("\n")
                        appendCodeBlock(codeBuffer.joinToString("\n"), builder)
                        codeBuffer.clear()
                        inCodeBlock = false
                        isFirstBlock = false
                    } else {
                        inCodeBlock = true
                    }
                    index++
                    continue
                }

                if (inCodeBlock) {
                    codeBuffer.add(original)
                    index++
                    continue
                }

                if (trimmed.isEmpty()) {
                    // Blank lines add a newline only after some content exists, so leading blank
                    // lines produce nothing. Together with the separator at each block, one blank
                    // line between paragraphs gives a visible empty line.
                    if (builder.isNotEmpty()) builder.append("\n")
                    index++
                    continue
                }

                if (!isFirstBlock) builder.append("\n")

                when {
                    trimmed.matches(Regex("^#{1,4}\\s+.*$")) -> {
                        // The regex already limits this to 1–4 '#'. "##### x" fails the regex and
                        // becomes a paragraph.
                        val level = trimmed.takeWhile { it == '#' }.length.coerceIn(1, 4)
                        val headingText = trimmed.drop(level).trim()
                        appendHeading(headingText, level, builder)
                    }

                    // Accepts "---", "***", "___" and mixes like "-*-". "* * *" has spaces, so it
                    // falls through to the list-item case instead.
                    trimmed.matches(Regex("^[-*_]{3,}$")) -> {
                        appendHorizontalRule(builder)
                    }

                    trimmed.startsWith(">") -> {
                        val quoteLines = mutableListOf<String>()
                        while (index < lines.size) {
                            val quoteTrimmed = lines[index].trim()
                            if (!quoteTrimmed.startsWith(">")) break
                            // Removes a single '>', so ">> x" keeps one '>' in the quote text.
                            quoteLines.add(quoteTrimmed.removePrefix(">").trim())
                            index++
                        }
                        appendBlockQuote(quoteLines.joinToString("\n"), builder)
                        // The inner loop stopped on the first non-quote line. Stepping back one
                        // cancels the shared index++ below, so that line is not skipped.
                        index--
                    }

                    trimmed.matches(Regex("^[-*+]\\s+.*$")) -> {
                        val content = trimmed.replaceFirst(Regex("^[-*+]\\s+"), "")
                        appendUnorderedListItem(content, original, builder)
                    }

                    trimmed.matches(Regex("^\\d+[.)]\\s+.*$")) -> {
                        // The number is kept as written, so "007." shows "007" rather than a
                        // renumbered value.
                        val number = trimmed.takeWhile { it.isDigit() }
                        val content = trimmed.replaceFirst(Regex("^\\d+[.)]\\s+"), "")
                        appendOrderedListItem(number, content, original, builder)
                    }

                    // Table lines are consumed here without being appended to the text
                    isMarkdownTableHeader(lines, index) -> {
                        val tableLines = mutableListOf<String>()
                        tableLines.add(lines[index])
                        tableLines.add(lines[index + 1])
                        index += 2
                        while (index < lines.size) {
                            val tableLine = lines[index]
                            val tableTrimmed = tableLine.trim()
                            if (tableTrimmed.isEmpty()) {
                                // Uses the same blank-line rule as the segment splitter, so both
                                // passes agree on where a table ends.
                                if (index + 1 < lines.size && isLikelyMarkdownTableLine(lines[index + 1])) {
                                    index++
                                    continue
                                }
                                break
                            }
                            if (!isLikelyMarkdownTableLine(tableLine)) break
                            tableLines.add(tableLine)
                            index++
                        }
                        // Same step-back as for quotes, leaving the first non-table line for the
                        // next iteration.
                        index--
                    }

                    else -> {
                        appendParagraph(trimmed, builder)
                    }
                }

                isFirstBlock = false
                index++
            }

            // An unclosed fence at the end is still shown as code, but only if it collected at
            // least one line.
            if (inCodeBlock && codeBuffer.isNotEmpty()) {
                if (!isFirstBlock) builder.append("\n")
                appendCodeBlock(codeBuffer.joinToString("\n"), builder)
            }

            // Link styling runs once over the finished text, so it sees links from every block,
            // headings and quotes included.
            applyLinkStyleIfNeeded(builder)
            beautifyModelLinks(builder, 18f)

            // Returns an immutable SpannedString copy instead of the mutable builder.
            return SpannedString(builder)
        }

        /**
         * Spans are EXCLUSIVE_EXCLUSIVE, so the newline appended before the next block takes on
         * none of the heading's bold, size or colour.
         */
        private fun appendHeading(text: String, level: Int, out: SpannableStringBuilder) {
            val start = out.length
            out.append(applyInlineStyles(text))
            val end = out.length
            out.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            out.setSpan(
                RelativeSizeSpan(
                    when (level) {
                        // Level 1 text is drawn at 1.33× the base size, and level 4 at base size.
                        1 -> 1.33f
                        2 -> 1.22f
                        3 -> 1.11f
                        else -> 1.0f
                    }
                ),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Levels 1–2 get the darker colour. Levels 3–4 get a slightly lighter one.
            out.setSpan(
                ForegroundColorSpan(Color.parseColor(if (level <= 2) "#1A1D21" else "#262A31")),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

    }
}
