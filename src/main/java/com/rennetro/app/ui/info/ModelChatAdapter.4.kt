package com.rennetro.app.ui.info

import androidx.recyclerview.widget.RecyclerView

class ModelChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val rows = mutableListOf<Row>()

    companion object {
        // Cuts the text before the first code fence, emphasis marker or inline code span
        // that is not closed yet, or before a bracket that does not form a complete link.
        fun streamingSafePrefix(text: String): String {
            if (text.isEmpty()) return text
            var index = 0
            while (index < text.length) {
                if (index + 2 < text.length && text.substring(index, index + 3) == "```") {
                    val close = text.indexOf("```", index + 3)
                    if (close < 0) return text.substring(0, index)
                    index = close + 3
                    continue
                }
                if (index + 2 < text.length && text.substring(index, index + 3) == "***") {
                    val close = text.indexOf("***", index + 3)
                    if (close < 0) return text.substring(0, index)
                    index = close + 3
                    continue
                }
                if (index + 1 < text.length && text.substring(index, index + 2) == "**") {
                    val close = text.indexOf("**", index + 2)
                    if (close < 0) return text.substring(0, index)
                    index = close + 2
                    continue
                }
                if (index + 1 < text.length && text.substring(index, index + 2) == "~~") {
                    val close = text.indexOf("~~", index + 2)
                    if (close < 0) return text.substring(0, index)
                    index = close + 2
                    continue
                }
                when (text[index]) {
                    '`' -> {
                        val close = text.indexOf('`', index + 1)
                        if (close < 0) return text.substring(0, index)
                        index = close + 1
                    }
                    '[' -> {
                        val closeBracket = text.indexOf(']', index + 1)
                        var cursor =
                            if (closeBracket >= 0 && closeBracket + 1 < text.length && text[closeBracket + 1] == '(') {
                                closeBracket + 1
                            } else {
                                -1
                            }
                        if (closeBracket < 0 || cursor < 0) return text.substring(0, index)
                        cursor++
                        var depth = 1
                        while (cursor < text.length && depth > 0) {
                            when (text[cursor]) {
                                '(' -> depth++
                                ')' -> depth--
                            }
                            if (depth > 0) cursor++
                        }
                        if (depth != 0) return text.substring(0, index)
                        index = cursor + 1
                    }
                    else -> index++
                }
            }
            return text.substring(0, index)
        }

        fun markdownToHtml(source: String): String {
            if (source.isBlank()) return ""
            val normalized = preprocessModelMarkdownText(source.replace("\r\n", "\n"))
            if (normalized.isBlank()) return ""
            val lines = normalized.split("\n")
            val html = StringBuilder()
            var index = 0
            var inCodeBlock = false
            val codeBlockLines = mutableListOf<String>()
            var tableCopyIndex = 0

            while (index < lines.size) {
                val line = lines[index]
                val trimmed = line.trim()

                if (trimmed.startsWith("```")) {
                    if (inCodeBlock) {
                        html.append(escapeHtml(codeBlockLines.joinToString("\n")))
                        codeBlockLines.clear()
                        inCodeBlock = false
                    } else {
                        inCodeBlock = true
                    }
                    index++
                    continue
                }

                if (inCodeBlock) {
                    codeBlockLines.add(line)
                    index++
                    continue
                }

                if (trimmed.isEmpty()) {
                    index++
                    continue
                }

                if (Regex("").matches(trimmed)) {
                    html.append("")
                    index++
                    continue
                }

                if (Regex("").matches(trimmed)) {
                    val hashes = trimmed.takeWhile { it == '#' }
                    val level = hashes.length.coerceIn(1, 4)
                    html.append("$level>${inlineHtml(trimmed.drop(level).trim())}$level>")
                    index++
                    continue
                }

                val isTableHeaderCandidate = isLikelyMarkdownTableLine(line)

                if (isTableHeaderCandidate) {
                    val tableLines = mutableListOf<String>()
                    while (index < lines.size) {
                        val candidate = lines[index]
                        if (candidate.trim().isEmpty()) {
                            val tableAfterBlank = index + 1 < lines.size &&
                                isLikelyMarkdownTableLine(lines[index + 1])
                            if (tableAfterBlank) {
                                index++
                                continue
                            }
                            break
                        }
                        if (!isLikelyMarkdownTableLine(candidate)) break
                        tableLines += candidate
                        index++
                    }
                    val (rows, headerSeen) = parsedMarkdownTableRows(tableLines)
                    if (rows.isNotEmpty()) {
                        html.append(makeHtmlTableBlock(rows, headerSeen, tableCopyIndex))
                        tableCopyIndex++
                    }
                    continue
                }

                if (trimmed.startsWith(">")) {
                    html.append(
                        "<blockquote>${inlineHtml(Regex("").replaceFirst(trimmed, ""))}</blockquote>"
                    )
                    index++
                    continue
                }

                if (Regex("").matches(trimmed)) {
                    val items = mutableListOf<String>()
                    while (index < lines.size) {
                        val itemLine = lines[index].trim()
                        if (!Regex("").matches(itemLine)) break
                        items += inlineHtml(Regex("").replaceFirst(itemLine, ""))
                        index++
                    }
                    html.append(items.joinToString(""))
                    continue
                }

                if (Regex("").matches(trimmed)) {
                    val items = mutableListOf<String>()
                    while (index < lines.size) {
                        val itemLine = lines[index].trim()
                        if (!Regex("").matches(itemLine)) break
                        items += inlineHtml(Regex("").replaceFirst(itemLine, ""))
                        index++
                    }
                    html.append(items.joinToString(""))
                    continue
                }

                val paragraph = mutableListOf(trimmed)
                index++
                while (index < lines.size) {
                    val nextLine = lines[index].trim()
                    if (
                        nextLine.isEmpty() ||
                        nextLine.startsWith("#") ||
                        nextLine.startsWith(">") ||
                        nextLine.startsWith("```") ||
                        isLikelyMarkdownTableLine(lines[index]) ||
                        Regex("").matches(nextLine) ||
                        Regex("").matches(nextLine) ||
                        Regex("").matches(nextLine)
                    ) {
                        break
                    }
                    paragraph += nextLine
                    index++
                }
                html.append(inlineHtml(paragraph.joinToString("")))
            }

            if (inCodeBlock && codeBlockLines.isNotEmpty()) {
                html.append(escapeHtml(codeBlockLines.joinToString("\n")))
            }

            return html.toString()
        }

        fun isMarkdownTableHeader(lines: List<String>, index: Int): Boolean {
            if (index + 1 >= lines.size) return false
            val headerLine = lines[index]
            val separatorLine = lines[index + 1].trim()
            return headerLine.contains("|") &&
                Regex("").matches(separatorLine)
        }

        fun parsedMarkdownTableRows(tableLines: List<String>): Pair<List<List<String>>, Boolean> {
            val rows = mutableListOf<List<String>>()
            var hasHeader = false
            for (tableLine in tableLines) {
                val trimmed = tableLine.trim()
                if (trimmed.isEmpty()) continue
                if (Regex("").matches(trimmed)) {
                    hasHeader = true
                    continue
                }
                var row = trimmed
                if (row.startsWith("|")) row = row.drop(1)
                if (row.endsWith("|")) row = row.dropLast(1)
                rows.add(row.split("|").map { it.trim() })
            }
            return rows to (hasHeader && rows.size > 1)
        }

        fun makeHtmlTableBlock(rows: List<List<String>>, hasHeader: Boolean, tableIndex: Int): String {
            val columnCount = rows.maxOfOrNull { it.size } ?: 0
            if (columnCount <= 0) return ""
            val rowsWithSameColumns = rows.map { row ->
                row + List(maxOf(0, columnCount - row.size)) { "" }
            }
            val html = StringBuilder(
                """
                <div class="table-wrap">
                  <div class="table-bar">
                    <div class="table-title">数据表格</div>
                    <a class="table-copy" href="came-copy-table://copy?index=$tableIndex">复制表格</a>
                  </div>
                  <div class="table-scroll">
                    <table>
                """.trimIndent()
            )
            rowsWithSameColumns.forEachIndexed { rowIndex, row ->
                html.append("")
                val cellTag = if (hasHeader && rowIndex == 0) "" else ""
                row.forEach { cell ->
                    html.append("<$cellTag>${inlineHtml(cell)}</$cellTag>")
                }
                html.append("")
            }
            html.append("</table></div></div>")
            return html.toString()
        }

        fun splitTableRow(row: String): List<String> =
            row.trim().trim(*charArrayOf()).split(*charArrayOf()).map { it.trim() }

        fun extractTableCopies(rawText: String): List<String> {
            val normalized = preprocessModelMarkdownText(rawText.replace("\r\n", "\n"))
            val lines = normalized.split("\n")
            val tables = mutableListOf<String>()
            var index = 0
            while (index < lines.size) {
                if (!isMarkdownTableHeader(lines, index) && !isLikelyMarkdownTableLine(lines[index])) {
                    index++
                    continue
                }
                val tableLines = mutableListOf<String>()
                while (index < lines.size) {
                    val line = lines[index]
                    if (line.trim().isEmpty()) {
                        val tableAfterBlank = index + 1 < lines.size &&
                            isLikelyMarkdownTableLine(lines[index + 1])
                        if (tableAfterBlank) {
                            index++
                            continue
                        }
                        break
                    }
                    if (!isLikelyMarkdownTableLine(line)) break
                    tableLines += line
                    index++
                }
                val (rows) = parsedMarkdownTableRows(tableLines)
                if (rows.isNotEmpty()) {
                    tables += rows.joinToString("\n") { columns ->
                        columns.joinToString("\t") { normalizedTableCellText(it) }
                    }
                }
            }
            return tables
        }

        fun normalizedTableCellText(text: String): String {
            return text.trim()
                .replace(Regex(""), "$1")
                .replace(Regex(""), "$1 ($2)")
                .replace(Regex(""), "$1")
                .replace(Regex(""), "$1")
                .replace(Regex(""), "$1")
                .replace(Regex(""), "$1")
                .replace(Regex(""), "$1")
                .replace(Regex(""), "")
        }

        fun makeCopyableModelText(rawText: String): String {
            val normalized = preprocessModelMarkdownText(rawText.replace("\r\n", "\n"))
            val docContent = extractDocContentForCopy(normalized)
            val sourceLines = (if (docContent.isNotBlank()) docContent else normalized).split("\n")
            val output = mutableListOf<String>()
            var index = 0

            while (index < sourceLines.size) {
                if (isMarkdownTableHeader(sourceLines, index)) {
                    val rows = mutableListOf<List<String>>()
                    rows += splitTableRow(sourceLines[index])
                    index += 2
                    while (index < sourceLines.size && sourceLines[index].contains("|") && sourceLines[index].trim().isNotBlank()) {
                        rows += splitTableRow(sourceLines[index])
                        index++
                    }
                    output += rows.joinToString("\n") { columns ->
                        columns.joinToString("\t") { normalizedTableCellText(it) }
                    }
                    continue
                }

                val line = normalizedCopyLine(sourceLines[index])
                if (line.isNotEmpty() || output.lastOrNull()?.isNotEmpty() == true) {
                    output += line
                }
                index++
            }

            return output.joinToString("\n")
                .replace(Regex(""), "\n\n")
                .trim()
        }
    }
}
