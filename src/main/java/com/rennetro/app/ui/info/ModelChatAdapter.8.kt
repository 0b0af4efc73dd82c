/*
 * Chat list for a conversation with a model, built from a flat list of messages. submitRows turns
 * the messages into rows, adding a time row before a message when its timestamp is far enough from
 * the one before it, and each row maps to one of four view types. Outgoing text, outgoing file and
 * time rows are simple binds. Incoming replies rebuild a list of step rows, a thinking indicator
 * and the body, which is drawn as one plain styled TextView while streaming and as finished blocks
 * once done. Avatars and callbacks are kept on the adapter and handed to each holder when it is
 * bound.
 */
package com.rennetro.app.ui.info

import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Selection
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.R
import com.rennetro.app.databinding.ItemFriendChatOutgoingFileBinding
import com.rennetro.app.databinding.ItemFriendChatTimeBinding
import com.rennetro.app.databinding.ItemModelChatMessageIncomingBinding
import com.rennetro.app.databinding.ItemModelChatMessageOutgoingBinding
import kotlin.math.max
import kotlin.math.roundToInt

class ModelChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val VIEW_TYPE_INCOMING = 0
        const val VIEW_TYPE_OUTGOING = 1

        /**
         * The file and time types are internal to this adapter; only the incoming and outgoing
         * constants are visible outside it.
         */
        private const val VIEW_TYPE_OUTGOING_FILE = 2
        private const val VIEW_TYPE_TIME = 3

        /**
         * Cuts partially streamed markdown back to the last point where every opened construct was
         * closed. The text is trimmed with CRLF turned into LF, even when nothing is cut. Example:
         * for "a `b` c `d" the second backtick closes inline code at index 4, so the boundary
         * becomes 5. The last backtick stays open, so the result is "a `b`". With an open
         * construct and no earlier close, such as "see [docs", the boundary stays 0 and the result
         * is "".
         */
        fun streamingSafePrefix(text: String): String {
            val trimmed = text.replace("\r\n", "\n").trim()
            if (trimmed.isEmpty()) {
                return ""
            }

            var fenceCount = 0
            var inlineCodeCount = 0
            var imageDepth = 0
            var linkDepth = 0
            // trailingBoundary only moves forward at closing points: after a closed fence, a
            // closing inline backtick, a ']' that brings link depth to 0, or a ')' that ends an
            // image or falls outside any link.
            var trailingBoundary = 0
            var index = 0

            while (index < trimmed.length) {
                // A triple backtick is checked before any other rule, so backticks inside a fence
                // never toggle inline code. Every even fence count means a fence has just closed.
                if (
                    trimmed[index] == '`' &&
                    index + 2 < trimmed.length &&
                    trimmed[index + 1] == '`' &&
                    trimmed[index + 2] == '`'
                ) {
                    fenceCount += 1
                    index += 3
                    if (fenceCount % 2 == 0) {
                        trailingBoundary = index
                    }
                    continue
                }
                // While a fence is open, all other markers are skipped, so brackets or parentheses
                // inside code do not change the depths.
                if (fenceCount % 2 == 1) {
                    index += 1
                    continue
                }

                when {
                    // These markers open an image-like construct that is closed by the next ')'.
                    // Only two characters are skipped, so the rest of the marker is scanned as
                    // ordinary text.
                    trimmed.startsWith("!!_RENNETRO_", index) -> {
                        imageDepth += 1
                        index += 2
                    }
                    trimmed.startsWith("!!_RENNETRO_POOL_", index) -> {
                        imageDepth += 1
                        index += 2
                    }
                    trimmed.startsWith("!!#", index) -> {
                        imageDepth += 1
                        index += 2
                    }
                    // A single backtick flips between open (1) and closed (0).
                    trimmed[index] == '`' -> {
                        inlineCodeCount = 1 - inlineCodeCount
                        if (inlineCodeCount == 0) {
                            trailingBoundary = index + 1
                        }
                        index += 1
                    }
                    trimmed[index] == '[' -> {
                        linkDepth += 1
                        index += 1
                    }
                    // Link depth is floored at 0, so a stray ']' cannot make it negative and hide
                    // a later '['.
                    trimmed[index] == ']' -> {
                        linkDepth = maxOf(0, linkDepth - 1)
                        if (linkDepth == 0) {
                            trailingBoundary = index + 1
                        }
                        index += 1
                    }
                    // A ')' first closes an open image. Otherwise, outside a link, it still counts
                    // as a safe boundary. Inside a link it is treated as part of the link.
                    trimmed[index] == ')' -> {
                        if (imageDepth > 0) {
                            imageDepth = maxOf(0, imageDepth - 1)
                            if (imageDepth == 0) {
                                trailingBoundary = index + 1
                            }
                        } else if (linkDepth == 0) {
                            trailingBoundary = index + 1
                        }
                        index += 1
                    }
                    else -> index += 1
                }
            }

            // An open fence takes priority. Any other unclosed image, link or inline code also
            // cuts back to the boundary. Only fully balanced text is returned whole.
            return if (fenceCount % 2 == 1) {
                trimmed.substring(0, maxOf(0, trailingBoundary)).trim()
            } else if (imageDepth > 0 || linkDepth > 0 || inlineCodeCount == 1) {
                trimmed.substring(0, maxOf(0, trailingBoundary)).trim()
            } else {
                trimmed
            }
        }

        /** 格式化字节数为可读字符串 */
        private fun formatFileSize(bytes: Long): String {
            // Zero or negative sizes give an empty string. Otherwise each unit uses one decimal in
            // the default locale, e.g. 1536 bytes gives 1536 / 1024.0 = 1.5, shown as "1.5 KB".
            if (bytes <= 0) return ""
            return when {
                bytes < 1024 -> "${bytes} B"
                bytes < 1024 * 1024 -> "%.1f KB".format(java.util.Locale.getDefault(), bytes / 1024.0)
                bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(java.util.Locale.getDefault(), bytes / (1024.0 * 1024))
                else -> "%.1f GB".format(java.util.Locale.getDefault(), bytes / (1024.0 * 1024 * 1024))
            }
        }

        /**
         * Handles only finger-up events itself and passes every other event to LinkMovementMethod.
         * On finger-up it fires the first ClickableSpan under the touch point.
         */
        private object InterceptingLinkMovementMethod : LinkMovementMethod() {
            override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
                if (event.action != MotionEvent.ACTION_UP) {
                    return super.onTouchEvent(widget, buffer, event)
                }
                // Touch coordinates are moved into the text layout's space by removing padding and
                // adding scroll, so line and offset lookups match what is drawn.
                val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
                val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
                val layout = widget.layout
                val line = layout.getLineForVertical(y)
                val offset = layout.getOffsetForHorizontal(line, x.toFloat())
                // A tap beyond the drawn end of a short line still maps to that line's last
                // offset. The bounds check keeps such taps from firing a span.
                if (x >= layout.getLineLeft(line) && x <= layout.getLineRight(line)) {
                    val spans = buffer.getSpans(offset, offset, ClickableSpan::class.java)
                    if (spans.isNotEmpty()) {
                        Selection.setSelection(buffer, buffer.getSpanStart(spans[0]), buffer.getSpanEnd(spans[0]))
                        spans[0].onClick(widget)
                        return true
                    }
                }
                // A finger-up that hits no span returns false without calling super, so the event
                // is not consumed here.
                return false
            }
        }
    }


    /**
     * Flattened list of time and message rows. It is replaced whole by submitRows and indexed
     * directly by every position-based override.
     */
    private var rows: List<Row> = emptyList()
    private var outgoingAvatarBitmap: Bitmap? = null
    private var agentAvatarBitmap: Bitmap? = null
    private var onReplyLinkTap: ((String) -> Unit)? = null
    private var onTableCopy: ((ModelChatMessage, Int) -> Unit)? = null
    private var onFileClick: ((ModelChatMessage, View) -> Unit)? = null

    fun setOutgoingAvatar(bitmap: Bitmap?) {
        val old = outgoingAvatarBitmap
        outgoingAvatarBitmap = bitmap
        // Only a different bitmap triggers rebinding, and only user-message rows are refreshed,
        // because those are the rows drawn with this avatar.
        if (bitmap != old) {
            for (i in rows.indices) {
                val row = rows[i]
                if (row is Row.Message && row.message.role == ModelChatMessage.ROLE_USER) {
                    notifyItemChanged(i)
                }
            }
        }
    }

    fun setAgentAvatar(bitmap: Bitmap?) {
        val old = agentAvatarBitmap
        agentAvatarBitmap = bitmap
        // Same rule as for the outgoing avatar, but only model-message rows are refreshed.
        if (bitmap != old) {
            for (i in rows.indices) {
                val row = rows[i]
                if (row is Row.Message && row.message.role == ModelChatMessage.ROLE_MODEL) {
                    notifyItemChanged(i)
                }
            }
        }
    }

    fun setOnReplyLinkTap(callback: (String) -> Unit) {
        onReplyLinkTap = callback
    }

    fun onTableCopy(callback: (ModelChatMessage, Int) -> Unit) {
        onTableCopy = callback
    }

    /**
     * 设置文件气泡点击回调。
     */
    fun setOnFileClick(callback: ((ModelChatMessage, View) -> Unit)?) {
        onFileClick = callback
    }

    /**
     * Rebuilds all rows from scratch and rebinds the whole list. Calling it again with the same
     * messages produces the same rows.
     */
    fun submitRows(messages: List<ModelChatMessage>) {
        val result = mutableListOf<Row>()
        var prevTimestampMill = 0L
        for (m in messages) {
            // createdAt is in seconds and is scaled to milliseconds to compare with the separator
            // gap.
            val tsMill = m.createdAt * 1000
            val ts = tsMill
            // A message with a zero timestamp never gets a time row. The message after it always
            // gets one, because prevTimestampMill is then 0. The gap uses the absolute value, so
            // messages out of order also get a separator.
            val showTime = ts > 0 && (prevTimestampMill <= 0
                || kotlin.math.abs(tsMill - prevTimestampMill) >= FriendChatAdapter.TIME_SEPARATOR_GAP_MILLIS)
            if (showTime) {
                result.add(Row.Time(FriendChatAdapter.formatTime(m.createdAt)))
            }
            result.add(Row.Message(m))
            // The previous timestamp is updated for every message, including those with a zero
            // timestamp.
            prevTimestampMill = tsMill
        }
        rows = result
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return when (val row = rows[position]) {
            is Row.Time -> VIEW_TYPE_TIME
            is Row.Message -> when {
                // A user message with a file name takes the file bubble. Any role other than user
                // falls through to incoming.
                row.message.role == ModelChatMessage.ROLE_USER && row.message.fileName != null ->
                    VIEW_TYPE_OUTGOING_FILE
                row.message.role == ModelChatMessage.ROLE_USER -> VIEW_TYPE_OUTGOING
                else -> VIEW_TYPE_INCOMING
            }
        }
    }

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_TIME -> TimeViewHolder(
                ItemFriendChatTimeBinding.inflate(inflater, parent, false)
            )
            VIEW_TYPE_INCOMING -> IncomingViewHolder(
                ItemModelChatMessageIncomingBinding.inflate(inflater, parent, false),
                onReplyLinkTap = { command -> onReplyLinkTap?.invoke(command) }
            )
            VIEW_TYPE_OUTGOING_FILE -> OutgoingFileViewHolder(
                ItemFriendChatOutgoingFileBinding.inflate(inflater, parent, false)
            )
            VIEW_TYPE_OUTGOING -> OutgoingViewHolder(
                ItemModelChatMessageOutgoingBinding.inflate(inflater, parent, false)
            )
            else -> IncomingViewHolder(
                ItemModelChatMessageIncomingBinding.inflate(inflater, parent, false),
                onReplyLinkTap = { command -> onReplyLinkTap?.invoke(command) }
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        val row = rows[position]
        // The toggle_status payload only applies to incoming holders. It still runs the full
        // incoming bind, which updates the step rows in place when their count is unchanged.
        if (row is Row.Message && payloads.contains("toggle_status") && holder is IncomingViewHolder) {
            // 局部更新：只更新步骤链/状态/正文
            val message = row.message
            holder.bind(message, agentAvatarBitmap, onTableCopy)
            return
        }
        onBindViewHolder(holder, position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is Row.Time -> (holder as TimeViewHolder).bind(row.text)
            is Row.Message -> {
                val message = row.message
                // Each holder type is bound only when the message role matches it. Roles that do
                // not match leave the holder's content unchanged.
                if (holder is OutgoingViewHolder) {
                    if (message.role == ModelChatMessage.ROLE_USER) {
                        holder.bind(message, outgoingAvatarBitmap, null)
                    }
                } else if (holder is OutgoingFileViewHolder) {
                    if (message.role == ModelChatMessage.ROLE_USER) {
                        holder.bind(message, outgoingAvatarBitmap, onFileClick)
                    }
                } else if (holder is IncomingViewHolder) {
                    if (message.role == ModelChatMessage.ROLE_MODEL) {
                        holder.bind(message, agentAvatarBitmap, onTableCopy)
                    }
                }
            }
        }
    }

    private class TimeViewHolder(
        private val binding: ItemFriendChatTimeBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(text: String) {
            binding.tvTime.text = text
        }
    }


    /**
     * Holds the thinking-animation state between binds. The same holder instance keeps its step
     * rows across rebinds, which the in-place update below relies on.
     */
    private class IncomingViewHolder(
        private val binding: ItemModelChatMessageIncomingBinding,
        private val onReplyLinkTap: ((String) -> Unit)? = null
    ) : RecyclerView.ViewHolder(binding.root) {
        private var thinkingFrameIndex: Int = 0
        private var thinkingAnimator: Runnable? = null

        fun bind(item: ModelChatMessage, avatarBitmap: Bitmap?, onTableCopy: ((ModelChatMessage, Int) -> Unit)? = null) {
            // A reply counts as streaming only while it is still replying, was not canceled, and
            // its toggle status is not yet COMPLETED.
            val isStreaming = item.isReplying && !item.replyCanceled && item.toggleStatus != ModelChatMessage.ToggleStatus.COMPLETED
            val hasBody = item.text.isNotBlank()

            // 步骤链
            val assembled = ModelChatMessage.assembleFullContent(item.toggleTraceLines, item.text)
            // The first parsed block is left out of the step list. Each later block gives one step
            // titled by its "title" metadata, or by the generic title when that is missing or
            // blank. Example: three blocks give two step rows.
            val assembledBlocks = ModelChatMessage.parseContentBlocks(assembled)
            val blockSteps = assembledBlocks.drop(1).map {
                (it.metadata["title"] ?: GENERIC_TASK_TITLE).ifBlank { GENERIC_TASK_TITLE }
            }

            // Steps appear only once the reply has a non-blank body, and only while streaming or
            // after completion.
            val shouldShowSteps = (isStreaming || item.toggleStatus == ModelChatMessage.ToggleStatus.COMPLETED) && hasBody
            binding.layoutSteps.visibility = if (shouldShowSteps) View.VISIBLE else View.GONE
            if (shouldShowSteps) {
                // When the block count changes, all step rows are rebuilt. While streaming, the
                // last row is drawn as active and all earlier rows as completed.
                if (binding.layoutSteps.childCount != blockSteps.size) {
                    // 步骤数变了，全量重建
                    binding.layoutSteps.removeAllViews()
                    for (i in blockSteps.indices) {
                        val step = blockSteps[i]
                        val isLast = i == blockSteps.size - 1
                        val row = if (isStreaming && isLast && item.toggleStatus != ModelChatMessage.ToggleStatus.COMPLETED) {
                            makeActiveStepRow(step)
                        } else {
                            makeCompletedStepRow(step)
                        }
                        binding.layoutSteps.addView(row)
                    }
                } else if (isStreaming) {
                    // 数量没变：只更新最后一行
                    val last = binding.layoutSteps.getChildAt(binding.layoutSteps.childCount - 1)
                    // With an unchanged count while streaming, only the label of the last row is
                    // refreshed. It is found as the TextView with layout weight 1. When not
                    // streaming and the count is unchanged, existing rows are left as they are.
                    if (last is android.widget.LinearLayout) {
                        // 找到文字 TextView (weight=1 的那个)
                        for (j in 0 until last.childCount) {
                            val v = last.getChildAt(j)
                            if (v is android.widget.TextView && (v.layoutParams as? LinearLayout.LayoutParams)?.weight == 1f) {
                                val text = blockSteps.lastOrNull() ?: ""
                                v.text = text
                                break
                            }
                        }
                    }
                }
            }

            // 思考动画
            binding.tvThinking.visibility = if (isStreaming && !hasBody) View.VISIBLE else View.GONE
            // The thinking indicator runs only while streaming with a blank body. Any other state
            // stops it, so a recycled holder does not keep animating.
            if (isStreaming && !hasBody) {
                startThinkingAnimation()
            } else {
                stopThinkingAnimation()
            }

            // 正文
            binding.contentContainer.removeAllViews()
            // The body container is cleared on every bind, so streaming and finished content never
            // pile up in it.
            binding.contentContainer.visibility = if (hasBody) View.VISIBLE else View.GONE

            if (hasBody) {
                if (isStreaming) {
                    val streamingText = renderReplySpanned(item.text, isStreaming = true)
                    binding.contentContainer.addView(
                        TextView(binding.contentContainer.context).apply {
                            layoutParams = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                            )
                            includeFontPadding = false
                            // setTextSize with one float argument uses sp units. Line spacing adds
                            // 5dp between lines.
                            setTextSize(18f)
                            setTextColor("#303437".toColorInt())
                            bindReplyText(this, streamingText, onReplyLinkTap)
                            setLineSpacing(5.dp.toFloat(), 1f)
                        }
                    )
                } else {
                    // Finished replies are drawn as blocks and receive the table-copy callback,
                    // which the streaming TextView never gets.
                    bindFinishedBlocks(item, onTableCopy)
                }
            }
        }

        /**
         * Runs the same full bind with no avatar and no table-copy callback.
         */
        fun updateToggleStatus(item: ModelChatMessage) {
            bind(item, null, null)
        }


        /**
         * Routes table-copy links from a block WebView back to the adapter callback for the
         * message this holder was bound with.
         */
        private class BlockWebViewClient(
            private val onTableCopy: ((ModelChatMessage, Int) -> Unit)?,
            private val message: ModelChatMessage,
            private val holder: IncomingViewHolder
        ) : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Links with this scheme never load in the WebView. A missing or non-numeric index
                // is dropped silently, yet the navigation is still consumed.
                if (url.startsWith("rennetro-table-copy://")) {
                    request.url.getQueryParameter("index")?.toIntOrNull()?.let { index ->
                        onTableCopy?.invoke(message, index)
                    }
                    return true
                }
                // Returning false lets the WebView load any other URL itself.
                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                updateMeasuredHeight(view)
            }

        }


        /**
         * Clickable span carrying a reply command. A tap passes the stored command string to the
         * holder's callback.
         */
        private class ReplyLinkSpan(
            private val onTap: ((String) -> Unit)?,
            private val command: String
        ) : ClickableSpan() {
            override fun onClick(widget: View) {
                onTap?.invoke(command)
            }

            /**
             * Replaces the default link look: the text is drawn in a fixed blue with no underline.
             */
            override fun updateDrawState(ds: TextPaint) {
                ds.color = "#1F75FE".toColorInt()
                ds.isUnderlineText = false
            }
        }
    }
}
