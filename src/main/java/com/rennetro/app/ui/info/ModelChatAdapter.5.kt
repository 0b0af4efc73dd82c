package com.rennetro.app.ui.info

import android.net.Uri
import androidx.recyclerview.widget.RecyclerView

class ModelChatAdapter(
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private val LEGAL_DATABASE_DOMAINS = listOf(
            "aliyuncs.com", "flk.npc.gov.cn",
            "court.gov.cn", "wenshu.court.gov.cn",
            "gongbao.court.gov.cn", "spp.gov.cn",
            "npc.gov.cn", "gov.cn",
            "mps.gov.cn", "nhc.gov.cn",
            "samr.gov.cn", "htsfwb.samr.gov.cn",
            "nmpa.gov.cn", "natcm.gov.cn",
            "nhsa.gov.cn", "jcrb.com"
        )

        private val START_MARKER_REGEX = Regex("<doc_content>([\\s\\S]*?)(?:</doc_content>|$)")

        private val LAW_TAG_PATTERN = Regex("""<law\b([^>]*)>([\s\S]*?)</law>""", RegexOption.IGNORE_CASE)

        /**
         * 提取 <doc_content> 包裹的内容用于复制（未闭合的标签取到文本末尾）；
         * 没有 <doc_content> 时原样返回。
         */
        fun extractDocContentForCopy(text: String): String {
            val matches = START_MARKER_REGEX.findAll(text).toList()
            if (matches.isEmpty()) {
                return text
            }

            return matches.joinToString("\n\n") { m ->
                m.groupValues[1].trim()
            }
        }

        /**
         * 将 markdown 转换为适合纯文本进行复制的状态。
         */
        fun normalizedCopyLine(line: String): String {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) return ""
            if (trimmed.matches(Regex("^-{3,}$"))) return ""
            return line
                .replace(Regex("""<doc_content>|</doc_content>"""), "")
                .replace(Regex("""<law[^>]*>(.*?)</law>"""), "$1")
                .replace(Regex("""\[(.*?)\]\((.*?)\)"""), "$1 ($2)")
                .replace(Regex("""^\s{0,3}#{1,6}\s+"""), "")
                .replace(Regex("""(\*\*|__)(.*?)(\*\*|__)"""), "$2")
                .replace(Regex("""(?<!\*)\*(?!\*)(.*?)\*(?!\*)"""), "$1")
                .replace(Regex("""(?<!_)_(?!_)(.*?)_(?!_)"""), "$1")
                .replace(Regex("""`([^`]+)`"""), "$1")
                .replace(Regex("""^\s*[-*+]\s+"""), "• ")
                .replace("|", "  ")
                .trim()
        }

        /**
         * 把“模型返回的 markdown”中混用的 HTML 统一转换成 markdown / 受控行内 HTML。
         */
        fun preprocessModelMarkdownText(text: String): String {
            if (text.isBlank()) return text
            var processed = stripPlaceholderArtifacts(text)

            // 0) 整块 ```markdown fenced code block → 去除围栏，保留内容交由 markdown 渲染
            processed = processed.replace(Regex("""^```(?:markdown|md)\s*\n([\s\S]*?)```\s*$""", RegexOption.IGNORE_CASE), "\n$1\n")
            // 1) 换行/段落标签 -> markdown 兼容换行
            processed = processed
                .replace(Regex("""(?i)<br\s*/?>"""), "\n")
                .replace(Regex("""(?i)</p\s*>"""), "\n")
                .replace(Regex("""(?i)<p\s*[^>]*>"""), "")
                .replace(Regex("""(?i)</div\s*>"""), "\n")
                .replace(Regex("""(?i)<div\s*[^>]*>"""), "")
                .replace(Regex("""(?i)</?doc_content\s*>"""), "\n")

            // 3) 常见 HTML 标签转 markdown/空白
            processed = processed
                .replace(Regex("""(?is)<a\b[^>]*href\s*=\s*["']([^"']+)["'][^>]*>(.*?)</a>"""), "[$2]($1)")
                .replace(Regex("""(?is)<code\b[^>]*>(.*?)</code>"""), "`$1`")
                .replace(Regex("""(?is)<strong\b[^>]*>(.*?)</strong>"""), "**$1**")
                .replace(Regex("""(?is)<b\b[^>]*>(.*?)</b>"""), "**$1**")
                .replace(Regex("""(?is)<em\b[^>]*>(.*?)</em>"""), "*$1*")
                .replace(Regex("""(?is)<i\b[^>]*>(.*?)</i>"""), "*$1*")
                .replace(Regex("""(?is)<(?!/?law\b)[^>]+>"""), "") // 其余常见 HTML 标签剥离，law 标签保留

            // 4) 修复模型常见的 markdown 链接换行： [标题]\n(url)
            processed = processed.replace(Regex(
                """\[([^\]]+?)]\s*\n\s*\(([^)]+)\)"""
            ), "[$1]($2)")

            // 4.1) 修复缺少左方括号的法条链接：标题](came-law://...) → [标题](came-law://...)
            processed = fixOrphanedCameLawLinks(processed)

            // 4.2) 裸 came-law:// 链接包一层 markdown（已在 markdown 链接括号内的不处理）
            processed = processed.replace(Regex(
                """(?<!\()(came-law://(?:cite|detail)\?[^\s)\]]+)"""
            ), "[法条引用]($1)")

            // 4.3) 规范特殊引用块（> _ markdown 等）及块引用中的列表
            processed = normalizeSpecialQuotedMarkdownBlocks(processed)

            // 5) 清理多余的空行（最终格式化）
            processed = processed.replace(Regex("""\n{3,}"""), "\n\n")
            return stripPlaceholderArtifacts(processed.trim())
        }

        private fun stripPlaceholderArtifacts(text: String): String {
            return text
                .replace(Regex("""(?:\uFFFC|_)*CTAG_?\d+_?(?:\uFFFC|_)*"""), "")
                .replace(Regex("""__CTAG_?\d+__"""), "")
                .replace("OBJ", "")
        }

        /**
         * 对模型输出中的块引用标记做归一化：
         * - `> _ markdown` / `> _` 标记开始的特殊引用块：去掉标记，块内 `>` 引用符剥离，遇空行结束
         * - 随后交由 normalizeSimpleQuotedTextBlocks 处理 > - item / > 1. item / > text
         */
        fun normalizeSpecialQuotedMarkdownBlocks(text: String): String {
            val lines = text.split("\n")
            val out = ArrayList<String>(lines.size)
            var inSpecialQuote = false

            for (line in lines) {
                val trimmed = line.trim()

                // 单独的 `> _ markdown` 标记行：丢弃，开始特殊引用块
                if (Regex("""^>\s*_\s*markdown\s*$""", RegexOption.IGNORE_CASE).matches(trimmed)) {
                    inSpecialQuote = true
                    continue
                }
                if (Regex("""^\s*>\s*_\s*markdown\s*""", RegexOption.IGNORE_CASE).containsMatchIn(line)) {
                    val decoded = line
                        .replace(Regex("""^\s*>\s*_\s*markdown\s*""", RegexOption.IGNORE_CASE), "")
                    if (decoded.isNotEmpty()) out.add(decoded)
                    inSpecialQuote = true
                    continue
                }
                if (trimmed.matches(Regex("""^>\s*_\s*$"""))) {
                    inSpecialQuote = true
                    continue
                }

                if (Regex("""^\s*>\s*_\s*""").containsMatchIn(line)) {
                    out.add(line.replace(Regex("""^\s*>\s*_\s*"""), ""))
                    inSpecialQuote = true
                    continue
                }

                // 特殊引用块内的后续引用行：去掉引用符
                if (inSpecialQuote && Regex("""^\s*>\s?""").containsMatchIn(line)) {
                    out.add(line.replace(Regex("""^\s*>\s?"""), ""))
                    continue
                }

                // 空行结束特殊引用块
                if (inSpecialQuote && trimmed.isEmpty()) {
                    out.add("")
                    inSpecialQuote = false
                    continue
                }

                out.add(line)
                inSpecialQuote = false
            }

            // 把块引用里残留的列表符与块引用清理掉
            return normalizeSimpleQuotedTextBlocks(out.joinToString("\n"))
        }

        /**
         * 将块引用进一步拆解，保证内部内容恢复为常规 markdown 文本。
         */
        fun normalizeSimpleQuotedTextBlocks(text: String): String {
            val lines = text.split("\n")
            val out = ArrayList<String>(lines.size)
            var inFence = false

            for (line in lines) {
                val trimmed = line.trim()
                if (trimmed.startsWith("```")) {
                    inFence = !inFence
                    out.add(line)
                    continue
                }
                if (inFence) {
                    out.add(line)
                    continue
                }

                if (Regex("""^\s*>\s*([-*+])\s+""").containsMatchIn(line)) {
                    val prefix = Regex("""^\s*>\s*([-*+])\s+""").find(line)?.value ?: ""
                    val bullet = prefix.replace(Regex("""^\s*>\s*([-*+])\s+$"""), "$1")
                    val contentRaw = line
                        .replace(Regex("""^\s*>\s*[-*+]\s+"""), "")
                    out.add("$bullet $contentRaw")
                    continue
                }
                if (Regex("""^\s*>\s*(\d+[.)])\s+""").containsMatchIn(line)) {
                    val prefix = Regex("""^\s*>\s*(\d+[.)])\s+""").find(line)?.value ?: ""
                    val bullet = prefix.replace(Regex("""^\s*>\s*(\d+[.)])\s+$"""), "$1")
                    val contentRaw = line
                        .replace(Regex("""^\s*>\s*\d+[.)]\s+"""), "")
                    out.add("$bullet $contentRaw")
                    continue
                }

                if (Regex("""^\s*>\s*""").containsMatchIn(line)) {
                    out.add(line.replace(Regex("""^\s*>\s*"""), ""))
                    continue
                }
                out.add(line)
            }
            return out.joinToString("\n")
        }

        /**
         * 修复缺少左方括号的法条链接：
         *   标题](came-law://...)  →  [标题](came-law://...)
         */
        fun fixOrphanedCameLawLinks(text: String): String {
            val pattern = Regex(
                """(?<!\[)([\p{L}\p{Han}][^\[\]\n]{0,80}?)\]\((came-law://[^)]+)\)"""
            )
            return pattern.replace(text) { m ->
                val title = m.groupValues[1].trim()
                val titleForLink = title
                    .replace("(", "（")
                    .replace(")", "）")
                val link = m.groupValues[2].trim()
                "[$titleForLink](${link})"
            }
        }

        fun transformLawTagsToMarkdownLinks(text: String): String {
            return LAW_TAG_PATTERN.replace(text) { match ->
                val attrs = match.groupValues[1]
                val name = attributeValue(attrs, "name").orEmpty()
                val article = attributeValue(attrs, "article").orEmpty()
                "[${match.groupValues[2]}](${makeLawLinkUrl(name, article)})"
            }
        }

        private fun attributeValue(attrs: String, key: String): String? {
            val regex = Regex("""\b$key\s*=\s*"([^"]*)"""", RegexOption.IGNORE_CASE)
            return regex.find(attrs)?.groupValues?.getOrNull(1)
        }
        fun inlineHtml(text: String): String {
            var current = text
            val replacements = mutableListOf<Pair<String, String>>()
            var index = 0

            fun extractPlaceholder(match: String): String {
                val key = "__CTAG${index++}__"
                replacements.add(key to match)
                return key
            }

            LAW_TAG_PATTERN.findAll(text).toList().asReversed().forEach { m ->
                val attrs = m.groupValues[1]
                val article = attributeValue(attrs, "article").orEmpty()
                val name = attributeValue(attrs, "name").orEmpty()
                val href = makeLawLinkUrl(name, article)
                val label = escapeHtml(m.groupValues[2])
                val replacement = """<a class="law-link" href="$href">$label</a>"""
                current = current.replaceRange(m.range, extractPlaceholder(replacement))
            }

            Regex("""<br\s*/?>""", RegexOption.IGNORE_CASE).findAll(current).toList().asReversed().forEach { m ->
                current = current.replaceRange(m.range, extractPlaceholder("<br>"))
            }

            Regex("""<(/?)(?:b|i|em|strong|u|s|sub|sup)>""", RegexOption.IGNORE_CASE).findAll(current).toList().asReversed()
                .forEach { m ->
                    current = current.replaceRange(m.range, extractPlaceholder(m.value))
                }

            var out = escapeHtml(current)

            // Markdown 行内链接转 <a>：
            // - came-law:// 链接，或标题不以 http 开头且与地址不同 → 轻量 #law-link
            // - 其余（标题以 http 开头或与地址相同）→ makeCapsuleLinkHtml（胶囊效果）
            Regex("""\[(.+?)\]\((.+?)\)""").findAll(out).toList().asReversed().forEach { m ->
                val label = m.groupValues[1]
                val target = m.groupValues[2]
                val replacement = when {
                    !isAllowedLinkTarget(target) -> label
                    target.startsWith("came-law://") -> """<a class="law-link" href="$target">$label</a>"""
                    label.startsWith("http") || label == target -> {
                        makeCapsuleLinkHtml(target, null)
                    }
                    else -> """<a class="law-link" href="$target">$label</a>"""
                }
                out = out.replaceRange(m.range, replacement)
            }

            // Convert bare links (not already inside href or markdown) → 胶囊效果
            Regex("""(?<![\"'=])(https?://[^\s<]+)""").findAll(out).toList().asReversed().forEach { m ->
                val url = m.groupValues[1]
                val replacement = makeCapsuleLinkHtml(url, null)
                out = out.replaceRange(m.range, replacement)
            }
            out = out.replace(Regex("""\*\*(.+?)\*\*"""), "<strong>$1</strong>")
            out = out.replace(
                Regex("""(?<=\s|^)__(.+?)__(?=\s|$|[，。、；：！？,.;:!?）)])"""),
                "<strong>$1</strong>"
            )
            out = out.replace(
                Regex("""(?<!\*)\*(?!\*)(.+?)(?<!\*)\*(?!\*)"""),
                "<em>$1</em>"
            )
            out = out.replace(
                Regex("""(?<=\s|^)_(?!_)(.+?)(?<!_)_(?=\s|$|[，。、；：！？,.;:!?）)])"""),
                "<em>$1</em>"
            )
            out = out.replace(Regex("""`([^`]*)`"""), "<code>$1</code>")
            replacements.forEach { (key, value) ->
                out = out.replace(key, value)
            }
            out = out.replace(Regex("""(?:\uFFFC|_)*CTAG\d+(?:\uFFFC|_)*"""), "")
            out = out.replace(Regex("""__CTAG\d+__"""), "")
            out = out.replace("\uFFFC", "")
            return out.replace("\n", "<br/>")
        }

        fun makeLawLinkUrl(name: String, article: String): String {
            val url = Uri.Builder()
                .scheme("came-law")
                .authority("cite")
                .appendQueryParameter("name", name)
                .appendQueryParameter("article", article)
                .build()
                .toString()
            return url
                .replace("(", "%28")
                .replace(")", "%29")
        }

        private fun isAllowedLinkTarget(target: String): Boolean {
            val normalized = target.filterNot { it.isWhitespace() || it.isISOControl() }.lowercase()
            val scheme = Regex("""^([a-z][a-z0-9+.\-]*):""").find(normalized)?.groupValues?.get(1)
                ?: return !normalized.contains(':') || normalized.startsWith("/") || normalized.startsWith("#") || normalized.startsWith("?")
            return scheme == "http" || scheme == "https" || scheme == "came-law"
        }

        private fun isLegalDatabaseUrl(uri: Uri): Boolean {
            val host = uri.host?.lowercase() ?: return false
            return LEGAL_DATABASE_DOMAINS.any { domain ->
                host == domain || host.endsWith(".$domain")
            }
        }
    }

}
