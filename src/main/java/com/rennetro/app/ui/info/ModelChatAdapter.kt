package com.rennetro.app.ui.info

import android.animation.ObjectAnimator
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.Html
import android.text.Layout
import android.text.Selection
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.text.style.ReplacementSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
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
import com.rennetro.app.databinding.ItemFriendChatIncomingFileBinding
import com.rennetro.app.databinding.ItemFriendChatOutgoingFileBinding
import com.rennetro.app.databinding.ItemFriendChatTimeBinding
import com.rennetro.app.databinding.ItemModelChatMessageIncomingBinding
import com.rennetro.app.databinding.ItemModelChatMessageOutgoingBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Five view types map to five holders; rows and adapter positions always come from the same rows
 * list, so every notify call below must follow the list change it reports.
 */
class ModelChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Holds Row.Time separators interleaved with Row.Message rows in display order; adapter
     * positions index directly into this list, which is replaced wholesale by submitMessages or
     * changed one slot at a time by updateMessage.
     */
    private val rows = mutableListOf<Row>()
    /**
     * Shared by every outgoing row; when null, outgoing text rows show the initial view instead,
     * while outgoing file rows leave whatever image their avatar view already had.
     */
    private var selfAvatar: android.graphics.Bitmap? = null
    /**
     * A private marker object: Any compares by identity, so payloads.contains matches only this
     * instance, and a non-empty payload lets RecyclerView's default item animator rebind the
     * existing holder instead of cross-fading a new one.
     */
    private val messageUpdatePayload = Any()
    /**
     * Passed to the IncomingViewHolder constructor in onCreateViewHolder, so a holder keeps the
     * value that was current when it was created; later assignments only reach holders created
     * afterwards. It receives the URL stored on the tapped link.
     */
    var onReplyLinkTap: ((String) -> Unit)? = null
    /**
     * Invoked with the message and its text view when an outgoing text bubble is long-pressed; the
     * listener always reports the press as handled.
     */
    var onOutgoingTextLongPress: ((ModelChatMessage, View) -> Unit)? = null
    /** 文件消息点击回调，附带锚点 View。 */
    var onFileClick: ((ModelChatMessage, View) -> Unit)? = null
    /**
     * The reply-action callbacks below are read again on every bind of an incoming text row and
     * attached to that row's buttons, which only become visible once the reply has finished
     * streaming and has non-blank text.
     */
    var onCopyReply: ((ModelChatMessage) -> Unit)? = null
    var onSpeakReply: ((ModelChatMessage) -> Unit)? = null
    var onForwardReply: ((ModelChatMessage) -> Unit)? = null
    var onFavoriteReply: ((ModelChatMessage) -> Unit)? = null
    var onExportWordReply: ((ModelChatMessage) -> Unit)? = null
    var onExportPdfReply: ((ModelChatMessage) -> Unit)? = null
    var onVerifyLawReply: ((ModelChatMessage) -> Unit)? = null
    /** 回复中表格的复制回调，参数为消息与表格序号。 */
    var onCopyTableReply: ((msg: ModelChatMessage, tableIndex: Int) -> Unit)? = null

    /**
     * Time rows get their own type. For messages the msgType check runs before the role check, so
     * a "file" message from "user" becomes VIEW_TYPE_OUTGOING_FILE, and every role other than
     * "user" is treated as incoming, file or not.
     */
    override fun getItemViewType(position: Int): Int = when (val row = rows[position]) {
        is Row.Time -> VIEW_TYPE_TIME
        else -> {
            // Row is sealed with only Time and Message, so once Time is excluded this cast cannot
            // fail.
            val msg = (row as Row.Message).message
            when {
                msg.msgType == "file" && msg.role == "user" -> VIEW_TYPE_OUTGOING_FILE
                msg.msgType == "file" -> VIEW_TYPE_INCOMING_FILE
                msg.role == "user" -> VIEW_TYPE_OUTGOING
                else -> VIEW_TYPE_INCOMING
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The else branch covers VIEW_TYPE_INCOMING_FILE and any unexpected value, so an unknown
        // type still yields an incoming file holder.
        return when (viewType) {
            VIEW_TYPE_TIME -> TimeViewHolder(ItemFriendChatTimeBinding.inflate(inflater, parent, false))
            // The current onReplyLinkTap value is captured here and stays with this holder for its
            // whole life.
            VIEW_TYPE_INCOMING -> IncomingViewHolder(ItemModelChatMessageIncomingBinding.inflate(inflater, parent, false), onReplyLinkTap)
            VIEW_TYPE_OUTGOING -> OutgoingViewHolder(ItemModelChatMessageOutgoingBinding.inflate(inflater, parent, false))
            VIEW_TYPE_OUTGOING_FILE -> OutgoingFileViewHolder(ItemFriendChatOutgoingFileBinding.inflate(inflater, parent, false))
            else -> IncomingFileViewHolder(ItemFriendChatIncomingFileBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        // Dispatch is on the holder's class; each cast relies on getItemViewType having created
        // the matching holder for this position's row, so the two methods must change together.
        when (holder) {
            is TimeViewHolder -> holder.bind((row as Row.Time).text)
            is OutgoingViewHolder -> {
                val msg = (row as Row.Message).message
                holder.bind(msg, selfAvatar, onOutgoingTextLongPress)
            }
            is IncomingViewHolder -> {
                val msg = (row as Row.Message).message
                holder.bind(msg, onCopyReply, onSpeakReply, onForwardReply, onFavoriteReply, onExportWordReply, onExportPdfReply, onVerifyLawReply, onCopyTableReply)
            }
            is OutgoingFileViewHolder -> {
                val msg = (row as Row.Message).message
                holder.bind(msg, selfAvatar, onFileClick)
            }
            is IncomingFileViewHolder -> {
                val msg = (row as Row.Message).message
                holder.bind(msg, onFileClick)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only updates sent by updateMessage carry this marker. Both paths end in the same bind
        // calls; the payload matters because it keeps the same IncomingViewHolder, whose stored
        // step count lets bindSteps keep appending to the rows it already shows while a reply
        // streams.
        if (payloads.contains(messageUpdatePayload)) {
            val row = rows[position]
            if (row is Row.Message) {
                when (holder) {
                    is OutgoingViewHolder ->
                        holder.bind(row.message, selfAvatar, onOutgoingTextLongPress)
                    is IncomingViewHolder ->
                        holder.bind(row.message, onCopyReply, onSpeakReply, onForwardReply, onFavoriteReply, onExportWordReply, onExportPdfReply, onVerifyLawReply, onCopyTableReply)
                    is OutgoingFileViewHolder ->
                        holder.bind(row.message, selfAvatar, onFileClick)
                    is IncomingFileViewHolder ->
                        holder.bind(row.message, onFileClick)
                    else -> onBindViewHolder(holder, position)
                }
                // Returning here skips super, which would otherwise bind the row a second time.
                return
            }
        }
        // The default implementation ignores payloads and calls the two-argument onBindViewHolder,
        // so other payloads or an empty list get a full bind.
        super.onBindViewHolder(holder, position, payloads)
    }

    private class TimeViewHolder(private val binding: ItemFriendChatTimeBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(text: String) { binding.tvTime.text = text }
    }

    fun submitMessages(messages: List<ModelChatMessage>) {
        // Replaces all rows and recomputes every time separator; notifyDataSetChanged gives no
        // per-item animation and rebinds every visible holder, so incoming replies rebuild their
        // content views.
        rows.clear()
        rows.addAll(buildRows(messages))
        notifyDataSetChanged()
    }

    /**
     * 原地替换列表项并 [notifyItemChanged]。
     * @return 更新位置；未找到返回 -1
     */
    fun updateMessage(message: ModelChatMessage): Int {
        // Matches by id among message rows only and stops at the first match; time rows are
        // untouched, so separators built for the old list stay even if the message's createdAt
        // changed.
        val index = rows.indexOfFirst { it is Row.Message && it.message.id == message.id }
        if (index < 0) return -1
        // A new Row.Message is stored rather than changing the old one, since Row.Message is an
        // immutable data class.
        rows[index] = Row.Message(message)
        // Carries messageUpdatePayload so the payload branch of onBindViewHolder handles the
        // rebind.
        notifyItemChanged(index, messageUpdatePayload)
        return index
    }

    /**
     * 原地更新消息；若当前可见则用 [onBindViewHolder] 直接重绑。
     */
    fun updateMessageInPlace(recyclerView: RecyclerView, message: ModelChatMessage): Int {
        // updateMessage has already posted a change notification; the direct bind below updates a
        // visible row at once, and the queued notification then binds it again during the next
        // layout pass.
        val index = updateMessage(message)
        if (index < 0) return -1
        // Returns null when no attached holder currently shows this position, for example when the
        // row is off screen; then only the queued notification applies.
        val holder = recyclerView.findViewHolderForAdapterPosition(index)
        if (holder != null) {
            onBindViewHolder(holder, index, mutableListOf(messageUpdatePayload))
        }
        return index
    }

    override fun getItemCount(): Int = rows.size

    /** 更新自己的头像并刷新所有行。 */
    fun updateSelfAvatar(bitmap: android.graphics.Bitmap?) {
        // notifyItemRangeChanged without a payload rebinds every row through the full path,
        // including time rows and incoming replies, which rebuild their content.
        selfAvatar = bitmap
        notifyItemRangeChanged(0, rows.size)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Stops the posted thinking runnable and the infinite step animators and resets the step
        // count, so a holder reused for another message neither keeps animating nor treats the old
        // step rows as already shown.
        if (holder is IncomingViewHolder) holder.recycle()
        super.onViewRecycled(holder)
    }

    /**
     * A display row: either a preformatted time label or one message.
     */
    private sealed interface Row {
        data class Time(val text: String) : Row
        data class Message(val message: ModelChatMessage) : Row
    }

    private class IncomingFileViewHolder(
        private val binding: ItemFriendChatIncomingFileBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ModelChatMessage, onFileClick: ((ModelChatMessage, View) -> Unit)?) {
            // The displayed name falls back to the message text when fileName is blank, and the
            // same value is given to FileIconHelper.loadIcon below.
            binding.tvFileName.text = item.fileName.ifBlank { item.text }
            // formatFileSize returns an empty string for zero or negative sizes, which hides the
            // size line.
            val sizeText = formatFileSize(item.fileSizeBytes)
            binding.tvFileSize.text = sizeText
            binding.tvFileSize.visibility = if (sizeText.isBlank()) View.GONE else View.VISIBLE
            FileIconHelper.loadIcon(binding.ivFileIcon, item.fileName.ifBlank { item.text })
            binding.fileBubble.setBackgroundResource(R.drawable.bg_model_chat_file_bubble)
            // Incoming file rows always show this fixed drawable rather than an avatar.
            binding.ivAvatar.setImageResource(R.drawable.logo_m_info_welcome)
            // The bubble itself is passed as the anchor view; the listener is replaced on every
            // bind so it captures the current item.
            binding.fileBubble.setOnClickListener { onFileClick?.invoke(item, binding.fileBubble) }
        }
    }

    /**
     * Holder for model replies. Its fields carry state from one bind to the next, which lets a
     * reply that is rebound repeatedly while streaming keep its thinking animation and grow its
     * step list incrementally; recycle resets that state before the holder is reused for another
     * message.
     */
    internal class IncomingViewHolder(
        private val binding: ItemModelChatMessageIncomingBinding,
        val onReplyLinkTap: ((String) -> Unit)?
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * The self-reposting runnable on tvThinking; non-null only while the thinking animation
         * runs, so stopThinkingAnimation can remove exactly that callback.
         */
        private var thinkingAnimator: Runnable? = null
        /**
         * Counts ticks since the last start; currentThinkingText takes it modulo the number of dot
         * frames, so it never needs resetting mid-animation.
         */
        private var thinkingFrameIndex = 0
        /**
         * The number of steps represented in layoutSteps after the last bindSteps call; bindSteps
         * compares it with the new list to choose between appending, rebuilding or leaving the
         * rows as they are.
         */
        private var currentStepCount = 0
        /**
         * The infinite animators of the current active step row; they run until cancelled, so
         * every path that removes step rows cancels them first.
         */
        private val stepAnimators = mutableListOf<ObjectAnimator>()

        private fun cancelStepAnimators() {
            // cancel stops each animator, and clearing the list drops them so later cancels only
            // touch animators created afterwards.
            stepAnimators.forEach { it.cancel() }
            stepAnimators.clear()
        }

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
            // Compared ignoring case, so any capitalisation of "streaming" counts as still
            // streaming.
            val isStreaming = message.receiptType.equals("streaming", ignoreCase = true)
            val hasStreamedText = message.text.trim().isNotEmpty()
            // Once any non-blank text has arrived the steps are replaced by an empty list, so
            // bindSteps removes the step rows and the text takes their place.
            val steps = if (hasStreamedText) emptyList() else message.steps
            bindSteps(steps)

            // Thinking means streaming with neither text nor steps; a streaming reply with steps
            // but no text is not thinking and falls to the finished-block branch, which renders
            // the empty text as one empty TextView below the steps.
            val isThinking = isStreaming && !hasStreamedText && steps.isEmpty()
            // True when the text would produce no WebBlock, that is no table-like line and no
            // closed ```text fence holding a law tag; blank text also gives true.
            val hasEarlyBareUrl = shouldUseNativeTextRenderer(message.text)
            // The single native TextView is used while streaming with text, and also for finished
            // text that needs no WebView. Example: a finished reply containing "| a | b |" gives
            // false here and is laid out by bindFinishedBlocks instead.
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
                // While streaming, renderReplySpanned cuts the text at the first unclosed markdown
                // construct; for finished text it renders the whole string.
                bindReplyText(binding.tvStreamingContent, renderReplySpanned(message.text, isStreaming), onReplyLinkTap)
            } else {
                stopThinkingAnimation()
                binding.tvThinking.visibility = View.GONE
                binding.tvStreamingContent.visibility = View.GONE
                binding.contentContainer.visibility = View.VISIBLE
                // Rebuilds the block views from scratch on every bind in this state, destroying
                // the previous WebViews.
                bindFinishedBlocks(message, onCopyTable)
            }

            // extractDocContent returns null when the doc_content pair is missing, out of order or
            // empty, which keeps the document action bar hidden.
            val documentContent = extractDocContent(message.text)
            val hasDocContent = documentContent != null
            // Actions only apply to a finished reply with non-blank text; while streaming both
            // bars stay hidden.
            val visible = !isStreaming && hasStreamedText
            binding.actionBar.visibility = if (visible) View.VISIBLE else View.GONE
            binding.docActionBar.visibility = if (visible && hasDocContent) View.VISIBLE else View.GONE
            // The outer container collapses whenever neither bar is visible, so no empty space
            // remains under the reply.
            binding.actionsContainer.visibility = if (binding.actionBar.visibility == View.VISIBLE || binding.docActionBar.visibility == View.VISIBLE) View.VISIBLE else View.GONE

            // Listeners are reassigned on every bind so they capture this bind's message instance;
            // a null callback makes the button do nothing.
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
            // An empty list hides the section; rows are only removed when some were shown, so
            // repeated empty binds do no view work.
            if (steps.isEmpty()) {
                if (currentStepCount > 0) {
                    cancelStepAnimators()
                    binding.layoutSteps.removeAllViews()
                    currentStepCount = 0
                }
                binding.layoutSteps.visibility = View.GONE
                return
            }

            binding.layoutSteps.visibility = View.VISIBLE
            // Append path: the list grew and rows already exist. Example: with two rows shown, one
            // completed and one active, and four steps now, the active row is swapped for a
            // completed row with the same text, the third step is added as completed and the
            // fourth as the new active row.
            if (steps.size > currentStepCount && currentStepCount > 0) {
                // In this path the last child is always the active row, since every build adds the
                // active row last.
                val lastActiveIndex = binding.layoutSteps.childCount - 1
                if (lastActiveIndex >= 0) {
                    val activeView = binding.layoutSteps.getChildAt(lastActiveIndex)
                    // The completed copy is built from the text read back from the old active row
                    // by extractStepText.
                    val completedView = makeCompletedStepRow(extractStepText(activeView))
                    // Cancelling here stops the old active row's spinner and pulse before that row
                    // is detached; the new active row registers fresh animators below.
                    cancelStepAnimators()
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
                cancelStepAnimators()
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
            // Recorded after either path so the next bind compares against what is now displayed.
            currentStepCount = steps.size
        }

        // Returns the text of the first TextView in the row whose text size is at least 12px.
        private fun extractStepText(view: View): String {
            // textSize is in pixels, so the 12sp completed label and 13sp active label both pass
            // whenever the scaled density is at least 1; only direct children are checked, so the
            // 8sp check mark nested in the icon's FrameLayout is never read.
            if (view is LinearLayout) {
                for (index in 0 until view.childCount) {
                    val child = view.getChildAt(index)
                    if (child is TextView && child.textSize >= 12f) {
                        return child.text?.toString().orEmpty()
                    }
                }
            }
            // A row that is not a LinearLayout, or has no such label, yields an empty string.
            return ""
        }

        /**
         * Called from onViewRecycled; resetting currentStepCount makes the next non-empty
         * bindSteps rebuild instead of appending to rows that belonged to another message.
         */
        fun recycle() {
            stopThinkingAnimation()
            cancelStepAnimators()
            currentStepCount = 0
        }

        /**
         * A finished step: a small check badge followed by a single-line label, 22dp tall.
         */
        private fun makeCompletedStepRow(step: String): View {
            val context = binding.root.context
            return LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    22.dp,
                ).apply {
                    // The top margin depends on how many rows layoutSteps holds when this row is
                    // created, so rows are created right before they are added.
                    if (binding.layoutSteps.childCount > 0) {
                        topMargin = 4.dp
                    }
                }
                addView(
                    FrameLayout(context).apply {
                        layoutParams = LinearLayout.LayoutParams(16.dp, 16.dp)
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor("#1F39C77F".toColorInt())
                        }
                        addView(
                            TextView(context).apply {
                                layoutParams = FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    Gravity.CENTER,
                                )
                                text = "✓"
                                setTextColor("#2EB873".toColorInt())
                                setTextSize(8f)
                                includeFontPadding = false
                            }
                        )
                    }
                )
                addView(
                    TextView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f,
                        ).apply {
                            marginStart = 8.dp
                        }
                        text = step
                        setTextColor("#848F9E".toColorInt())
                        setTextSize(12f)
                        includeFontPadding = false
                        maxLines = 1
                    }
                )
            }
        }

        /**
         * The current step: a 26dp row with a rotating ring, a 13sp label and a pulsing dot; both
         * animators start here and are registered in stepAnimators so cancelStepAnimators can stop
         * them.
         */
        private fun makeActiveStepRow(step: String): View {
            val context = binding.root.context
            return LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    26.dp,
                ).apply {
                    if (binding.layoutSteps.childCount > 0) {
                        topMargin = 4.dp
                    }
                }
                addView(
                    FrameLayout(context).apply {
                        layoutParams = LinearLayout.LayoutParams(16.dp, 16.dp)
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor("#1A3F80EB".toColorInt())
                        }
                        addView(
                            View(context).apply {
                                layoutParams = FrameLayout.LayoutParams(16.dp, 16.dp)
                                background = GradientDrawable().apply {
                                    shape = GradientDrawable.OVAL
                                    setColor(Color.TRANSPARENT)
                                    setStroke(2.dp, "#3F80EB".toColorInt())
                                }
                                // Rotates the ring view through a full turn every 900 ms,
                                // repeating until cancelled.
                                ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f).apply {
                                    duration = 900L
                                    stepAnimators.add(this)
                                    repeatCount = ObjectAnimator.INFINITE
                                    start()
                                }
                            }
                        )
                    }
                )
                addView(
                    TextView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f,
                        ).apply {
                            marginStart = 8.dp
                        }
                        text = step
                        setTextColor("#263140".toColorInt())
                        setTextSize(13f)
                        includeFontPadding = false
                        maxLines = 1
                    }
                )
                addView(
                    View(context).apply {
                        layoutParams = LinearLayout.LayoutParams(5.dp, 5.dp)
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor("#CC3F80EB".toColorInt())
                        }
                        // Fades the dot from full to 20% opacity and back every 800 ms, repeating
                        // until cancelled.
                        ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0.2f, 1f).apply {
                            duration = 800L
                            stepAnimators.add(this)
                            repeatCount = ObjectAnimator.INFINITE
                            start()
                        }
                    }
                )
            }
        }

        private fun startThinkingAnimation() {
            // Stopping first removes any earlier runnable so two loops never post to the same
            // view, and resets the frame to 0.
            stopThinkingAnimation()
            // The first frame shows immediately; the runnable then advances it every 480 ms, so
            // the dots cycle through four frames every 1920 ms.
            binding.tvThinking.text = currentThinkingText()
            val runnable = object : Runnable {
                override fun run() {
                    thinkingFrameIndex += 1
                    binding.tvThinking.text = currentThinkingText()
                    // The runnable reposts itself, so the loop runs until stopThinkingAnimation
                    // removes it by identity.
                    binding.tvThinking.postDelayed(this, 480L)
                }
            }
            thinkingAnimator = runnable
            binding.tvThinking.postDelayed(runnable, 480L)
        }

        private fun stopThinkingAnimation() {
            // removeCallbacks needs the same Runnable instance that was posted, which is why it is
            // kept in thinkingAnimator.
            thinkingAnimator?.let { binding.tvThinking.removeCallbacks(it) }
            thinkingAnimator = null
            thinkingFrameIndex = 0
        }

        private fun currentThinkingText(): String {
            val dotFrames = arrayOf("", ".", "..", "...")
            // Example: after five ticks thinkingFrameIndex is 5, 5 % 4 is 1, and the label is the
            // prefix with one dot.
            return THINKING_TEXT_PREFIX + dotFrames[thinkingFrameIndex % dotFrames.size]
        }

        private fun bindFinishedBlocks(
            message: ModelChatMessage,
            onTableCopy: ((ModelChatMessage, Int) -> Unit)?
        ) {
            // Only direct children of the container this method built previously are searched;
            // WebViews are collected before removeAllViews so they can be destroyed once they have
            // left the hierarchy.
            val oldWebViews = (binding.contentContainer.getChildAt(0) as? ViewGroup)?.let { old ->
                (0 until old.childCount).mapNotNull { old.getChildAt(it) as? WebView }
            }.orEmpty()
            binding.contentContainer.removeAllViews()
            // Each old WebView is destroyed after detaching, since the new container creates fresh
            // ones.
            oldWebViews.forEach { it.destroy() }
            val container = LinearLayout(binding.root.context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                )
            }
            // The index counts blocks of both kinds, so every block after the first, text or web,
            // gets a 12dp gap above it.
            makeModelContentBlocks(message.text).forEachIndexed { index, block ->
                when (block) {
                    is ModelContentBlock.RichText -> {
                        container.addView(
                            TextView(container.context).apply {
                                layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                ).apply {
                                    if (index > 0) {
                                        topMargin = 12.dp
                                    }
                                }
                                includeFontPadding = false
                                setTextSize(18f)
                                setTextColor("#303437".toColorInt())
                                // bindReplyText wraps each link's URL together with onReplyLinkTap
                                // in a ReplyLinkSpan.
                                bindReplyText(this, block.text, onReplyLinkTap)
                                setLineSpacing(5.dp.toFloat(), 1f)
                            }
                        )
                    }
                    is ModelContentBlock.WebBlock -> {
                        container.addView(
                            makeBlockWebView(message, block, onTableCopy).apply {
                                layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                ).apply {
                                    if (index > 0) {
                                        topMargin = 12.dp
                                    }
                                }
                            }
                        )
                    }
                }
            }
            binding.contentContainer.addView(container)
        }

        private fun shouldUseNativeTextRenderer(text: String): Boolean {
            // Applies the same preprocessing that makeModelContentBlocks does, so the answer
            // matches how bindFinishedBlocks would split this text.
            val normalized = preprocessModelMarkdownText(
                text.replace("\r\n", "\n")
            ).trim()
            if (normalized.isEmpty()) return true
            return makeModelContentBlocks(normalized).none { it is ModelContentBlock.WebBlock }
        }

        private fun renderReplySpanned(text: String, isStreaming: Boolean): Spanned {
            // While streaming the text is normalised and cut with streamingSafePrefix so
            // half-received markers such as an unclosed "**" or code fence never show as raw
            // characters; nativeMarkdownSpanned preprocesses it again. Example: "Result: **bo" is
            // shown as "Result:".
            val displayText = if (isStreaming) {
                val normalized = text.replace("\r\n", "\n")
                    .let(::preprocessModelMarkdownText)
                streamingSafePrefix(normalized)
            } else {
                text
            }
            return nativeMarkdownSpanned(displayText)
        }

        private fun bindReplyText(
            textView: TextView,
            text: Spanned,
            onReplyLinkTap: ((String) -> Unit)?
        ) {
            // The builder copies the text with its spans, so spans can be swapped without touching
            // the Spanned that was passed in.
            val spannable = SpannableStringBuilder(text)
            val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
            spans.forEach { span ->
                val start = spannable.getSpanStart(span)
                val end = spannable.getSpanEnd(span)
                val flags = spannable.getSpanFlags(span)
                val command = span.url
                spannable.removeSpan(span)
                // Each URLSpan is replaced over the same range and with the same flags by a
                // ReplyLinkSpan holding the callback and the original URL.
                spannable.setSpan(ReplyLinkSpan(onReplyLinkTap, command), start, end, flags)
                // Underlines are looked up on the original text rather than the builder, and
                // another UnderlineSpan is added over the link range when one was present.
                if (text.getSpans(start, end, UnderlineSpan::class.java).isNotEmpty()) {
                    spannable.setSpan(UnderlineSpan(), start, end, flags)
                }
            }
            // BufferType.SPANNABLE keeps the text as a Spannable, which the movement method needs
            // to find clickable spans on touch.
            textView.setText(spannable, TextView.BufferType.SPANNABLE)
            // The custom movement method fires links itself on ACTION_UP; the transparent
            // highlight colour hides any selection tint over a pressed link.
            textView.movementMethod = InterceptingLinkMovementMethod
            textView.highlightColor = Color.TRANSPARENT
        }

        private fun makeBlockWebView(
            message: ModelChatMessage,
            block: ModelContentBlock.WebBlock,
            onTableCopy: ((ModelChatMessage, Int) -> Unit)?
        ): WebView = WebView(binding.root.context).apply {
            // Over-scroll, scroll bars and zoom are turned off so the WebView acts as a static
            // block inside the list; minimumHeight keeps it at least 44dp tall, the same floor
            // updateMeasuredHeight uses.
            overScrollMode = View.OVER_SCROLL_NEVER
            setBackgroundColor(Color.TRANSPARENT)
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            minimumHeight = 44.dp
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = false
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
            }
            // The client is given the table copy callback, the message and this holder.
            webViewClient = BlockWebViewClient(onTableCopy, message, this@IncomingViewHolder)
            // The block's HTML is loaded with no base URL, the text/html MIME type and UTF-8
            // encoding.
            loadDataWithBaseURL(null, block.html, "text/html", "utf-8", null)
        }

        // 按页面实际内容高度调整 WebView 高度，最低 44dp
        internal fun updateMeasuredHeight(view: WebView) {
            // The script returns, in CSS pixels, the largest of six height measurements of body
            // and documentElement, using 0 for a missing element, so content reported by only one
            // of them still counts.
            view.evaluateJavascript(
                """
                (function(){
                  var body=document.body;
                  var html=document.documentElement;
                  var values=[
                    body?body.scrollHeight:0,
                    body?body.offsetHeight:0,
                    body?body.getBoundingClientRect().height:0,
                    html?html.scrollHeight:0,
                    html?html.offsetHeight:0,
                    html?html.getBoundingClientRect().height:0
                  ];
                  return Math.max.apply(null, values);
                })();
                """.trimIndent()
            ) { result ->
                val cssHeight = result?.replace("\"", "")?.toFloatOrNull() ?: 0f
                // cssHeight comes from the JSON result with quotes removed, and a null or
                // unparsable result gives 0; CSS pixels are turned into device pixels with the
                // display density.
                val density = view.resources.displayMetrics.density
                val contentHeightPx = (cssHeight * density).roundToInt()
                val webContentHeightPx = view.contentHeight
                    .times(density)
                    .roundToInt()
                val minimumHeightPx = 44.dp
                // The new height is the largest of the script's height, WebView.contentHeight
                // scaled by density, and 44dp. Example at density 3: a script height of 120 gives
                // 360px, a contentHeight of 100 gives 300px, the floor is 132px, so the WebView
                // becomes 360px tall.
                val nextHeight = max(
                    contentHeightPx,
                    max(webContentHeightPx, minimumHeightPx)
                )
                val params = view.layoutParams
                // Layout is only requested when the height actually changes, so repeated
                // measurements of an unchanged page cause no extra layout passes.
                if (params == null || params.height != nextHeight) {
                    val updated = view.layoutParams
                    updated.height = nextHeight
                    view.layoutParams = updated
                    view.requestLayout()
                }
            }
        }

        /**
         * Converts dp to pixels with the holder's own display density, rounding to nearest by
         * adding 0.5 before truncating; at density 2.75, 22.dp is 61.
         */
        private val Int.dp: Int
            get() = (this * binding.root.resources.displayMetrics.density + 0.5f).toInt()

        companion object {
            // The label that the thinking animation extends with zero to three dots.
            private const val THINKING_TEXT_PREFIX = "正在思考"
        }
    }

    /**
     * 文件气泡（出站）：文件图标、文件名和大小。
     */
    private class OutgoingFileViewHolder(
        private val binding: ItemFriendChatOutgoingFileBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: ModelChatMessage,
            avatarBitmap: Bitmap?,
            onFileClick: ((ModelChatMessage, View) -> Unit)?
        ) {
            // Same name fallback and icon lookup as the incoming file holder.
            binding.tvFileName.text = item.fileName.ifBlank { item.text }
            val sizeText = formatFileSize(item.fileSizeBytes)
            binding.tvFileSize.text = sizeText
            binding.tvFileSize.visibility = if (sizeText.isNotBlank()) View.VISIBLE else View.GONE
            FileIconHelper.loadIcon(binding.ivFileIcon, item.fileName.ifBlank { item.text })
            binding.fileBubble.setBackgroundResource(R.drawable.bg_model_chat_file_bubble)
            // With a null avatar the image view is left unchanged, so it keeps whatever the layout
            // or an earlier bind set.
            if (avatarBitmap != null) {
                binding.ivAvatar.setImageBitmap(avatarBitmap)
            }
            binding.fileBubble.setOnClickListener {
                onFileClick?.invoke(item, binding.fileBubble)
            }
        }
    }

    private class OutgoingViewHolder(
        private val binding: ItemModelChatMessageOutgoingBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: ModelChatMessage,
            avatarBitmap: Bitmap?,
            onLongPress: ((ModelChatMessage, View) -> Unit)?
        ) {
            // Outgoing text is shown as plain text, with no markdown processing.
            binding.tvMessage.text = item.text
            // Exactly one of the avatar image and the initial view is visible after this block.
            if (avatarBitmap != null) {
                binding.ivAvatar.visibility = View.VISIBLE
                binding.tvAvatarInitial.visibility = View.GONE
                binding.ivAvatar.setImageBitmap(avatarBitmap)
            } else {
                binding.ivAvatar.visibility = View.GONE
                binding.tvAvatarInitial.visibility = View.VISIBLE
            }
            // The listener returns true so the long press is consumed; the text view itself is
            // passed as the anchor.
            binding.tvMessage.setOnLongClickListener { view ->
                onLongPress?.invoke(item, binding.tvMessage)
                true
            }
        }
    }

    /**
     * The view type values only need to be distinct from one another; the time type is -1 and the
     * four message types are 0 to 3.
     */
    companion object {
        const val VIEW_TYPE_TIME = -1
        const val VIEW_TYPE_INCOMING = 0
        const val VIEW_TYPE_OUTGOING = 1
        const val VIEW_TYPE_INCOMING_FILE = 2
        const val VIEW_TYPE_OUTGOING_FILE = 3

        /**
         * Host lookup table of domain, display name and icon. Lookups take the first entry whose
         * domain equals the host or is a dot-suffix of it, so order matters, and the broad suffix
         * entries at the end only apply when no earlier entry matched.
         */
        private val siteMap = listOf(
            Triple("flk.npc.gov.cn", "国家法律法规库", "⚖️"),
            Triple("court.gov.cn", "最高人民法院", "⚖️"),
            Triple("wenshu.court.gov.cn", "裁判文书网", "📜"),
            Triple("gongbao.court.gov.cn", "最高法公报", "📢"),
            Triple("spp.gov.cn", "最高人民检察院", "⚖️"),
            Triple("jcrb.com", "检察日报", "📰"),
            Triple("npc.gov.cn", "全国人大", "🏛️"),
            Triple("mps.gov.cn", "公安部", "👮"),
            Triple("nhc.gov.cn", "国家卫健委", "🏥"),
            Triple("samr.gov.cn", "市场监管总局", "🏢"),
            Triple("nmpa.gov.cn", "国家药监局", "💊"),
            Triple("natcm.gov.cn", "国家中医药局", "🌿"),
            Triple("nhsa.gov.cn", "国家医保局", "💳"),
            Triple("gov.cn", "政府网", "🇨🇳"),
            Triple("edu.cn", "教育网", "🎓"),
        )

        fun formatFileSize(bytes: Long): String {
            // Zero and negative sizes give an empty string, which both file holders use to hide
            // the size line.
            if (bytes <= 0) return ""
            // Units are binary and the largest fitting unit wins. Examples: 512 gives "512 B",
            // 1536 gives "1.5 KB", 1048576 gives "1.00 MB" and 3221225472 gives "3.00 GB".
            // Locale.US fixes the decimal point regardless of the device locale.
            return when {
                bytes >= 1 shl 30 -> String.format(Locale.US, "%.2f GB", bytes.toDouble() / (1 shl 30))
                bytes >= 1 shl 20 -> String.format(Locale.US, "%.2f MB", bytes.toDouble() / (1 shl 20))
                bytes >= 1024 -> String.format(Locale.US, "%.1f KB", bytes.toDouble() / 1024)
                else -> "$bytes B"
            }
        }

        /**
         * A time row goes before the first message and before any message at least five minutes
         * after the previous message, not the previous time row. Example: messages at 10:00, 10:03
         * and 10:07 get one time row, since each gap is under five minutes; 10:00 and 10:06 get
         * two. A timestamp earlier than its predecessor gives a negative gap and no row.
         */
        private fun buildRows(messages: List<ModelChatMessage>): MutableList<Row> {
            val rows = mutableListOf<Row>()
            var lastTimeMillis: Long? = null
            for (m in messages) {
                val time = m.createdAt
                val last = lastTimeMillis
                if (last == null || time - last >= 5 * 60 * 1000L) {
                    rows.add(Row.Time(formatChatTime(time)))
                }
                rows.add(Row.Message(m))
                lastTimeMillis = time
            }
            return rows
        }

        fun formatChatTime(timeMillis: Long): String {
            // Negative timestamps are clamped to the epoch before formatting.
            val time = timeMillis.coerceAtLeast(0)
            val date = Date(time)

            // Both calendars use the device's default time zone; Locale.CHINA only sets calendar
            // conventions such as the first day of the week.
            val nowCal = Calendar.getInstance(Locale.CHINA)
            val targetCal = Calendar.getInstance(Locale.CHINA).apply { this.time = date }

            val nowDay = startOfDay(nowCal)
            val targetDay = startOfDay(targetCal)
            // The difference between the two midnights is divided by a day and rounded, so a 23-
            // or 25-hour day across a daylight-saving change still counts as one day.
            val dayDiff = Math.round((nowDay.timeInMillis - targetDay.timeInMillis) / (24 * 60 * 60 * 1000.0)).toInt()

            // Buckets by calendar days: 0 shows only the time, 1 and 2 add fixed prefixes, 3 to 6
            // add the weekday name, and anything older shows the date, with the year only when it
            // differs from now. A future timestamp gives a negative difference and falls through
            // to the date formats.
            return when {
                dayDiff == 0 -> format(date, "HH:mm")
                dayDiff == 1 -> "昨天 ${format(date, "HH:mm")}"
                dayDiff == 2 -> "前天 ${format(date, "HH:mm")}"
                dayDiff in 3..6 -> "${weekdayString(targetCal)} ${format(date, "HH:mm")}"
                nowCal.get(Calendar.YEAR) == targetCal.get(Calendar.YEAR) ->
                    format(date, "M月d日 HH:mm")
                else ->
                    format(date, "yyyy年M月d日 HH:mm")
            }
        }

        /**
         * A new SimpleDateFormat is created on each call, with Locale.CHINA and the default time
         * zone.
         */
        fun format(date: Date, pattern: String): String =
            SimpleDateFormat(pattern, Locale.CHINA).format(date)

        /**
         * Works on a clone so the caller's calendar is not changed.
         */
        fun startOfDay(calendar: Calendar): Calendar = (calendar.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        /**
         * DAY_OF_WEEK always returns one of the seven constants, so the else branch only satisfies
         * exhaustiveness.
         */
        fun weekdayString(calendar: Calendar): String = when (calendar.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> "星期一"
            Calendar.TUESDAY -> "星期二"
            Calendar.WEDNESDAY -> "星期三"
            Calendar.THURSDAY -> "星期四"
            Calendar.FRIDAY -> "星期五"
            Calendar.SATURDAY -> "星期六"
            Calendar.SUNDAY -> "星期日"
            else -> "星期"
        }

        /** 提取 <doc_content>…</doc_content> 之间的正文；缺失或为空时返回 null。 */
        fun extractDocContent(text: String): String? {
            // Uses the first opening tag and the first closing tag, both found ignoring case.
            // Example: "x<doc_content> body </doc_content>" yields "body"; a closing tag before
            // the opening one, or no closing tag, yields null.
            val start = text.indexOf("<doc_content>", ignoreCase = true)
            val end = text.indexOf("</doc_content>", ignoreCase = true)
            if (start < 0 || end <= start) return null
            // The opening tag has the same length in any letter case, so skipping it by the
            // literal's length is exact.
            val content = text.substring(start + "<doc_content>".length, end).trim()
            return content.ifEmpty { null }
        }


        /**
         * Builds a complete HTML document from markdown, using the stylesheet in wrapHtmlDocument.
         */
        fun buildReplyHtml(rawText: String): String {
            return wrapHtmlDocument(markdownToHtml(rawText))
        }

        /**
         * The stylesheet covers the classes generated elsewhere in this object: law-link and the
         * capsule parts from inlineHtml and makeCapsuleLinkHtml, and the table wrappers from
         * makeHtmlTableBlock.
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
         * Splits a reply into display blocks. Lines are first grouped into table segments and text
         * segments; each table segment becomes its own WebBlock document, and each text segment
         * goes through makeModelTextBlocks. webBlockIndex numbers all web blocks in order across
         * both kinds, and for tables the same number is passed to makeHtmlTableBlock as the copy
         * index, so a table's index also counts any law fences before it.
         */
        private fun makeModelContentBlocks(replyText: String): List<ModelContentBlock> {
            val source = preprocessModelMarkdownText(
                replyText.replace("\r\n", "\n")
            )
            // Blank input still yields one empty RichText block, so the caller always gets at
            // least one block.
            if (source.isBlank()) {
                return listOf(ModelContentBlock.RichText(SpannedString("")))
            }

            val lines = source.split("\n")
            val segments = mutableListOf<Pair<Boolean, List<String>>>()
            val buffer = mutableListOf<String>()
            var index = 0

            while (index < lines.size) {
                // Non-table lines accumulate in buffer until a table-like line appears, which
                // flushes them as one text segment.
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
                    // A blank line stays inside the table only when the next line is table-like
                    // again; otherwise the blank line fails the test below and ends the table.
                    // Example: "| a |", "", "| b |" form one table of two rows.
                    if (trimmed.isEmpty() && index + 1 < lines.size && isLikelyMarkdownTableLine(lines[index + 1])) {
                        index++
                        continue
                    }
                    if (!isLikelyMarkdownTableLine(lines[index])) break
                    // Table lines are stored trimmed; the first one always passed the table test,
                    // so tableLines is never empty here.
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
                    // Advances the shared counter by the number of law-fence web blocks the text
                    // segment produced.
                    webBlockIndex += textBlocks.count { it is ModelContentBlock.WebBlock }
                    blocks.addAll(textBlocks)
                    return@forEach
                }

                if (segmentLines.isEmpty()) return@forEach
                val (rows, hasHeader) = parsedMarkdownTableRows(segmentLines)
                // A table segment that yields no rows adds no block and does not advance the
                // counter.
                if (rows.isEmpty()) return@forEach
                val tableHtml = makeHtmlTableBlock(rows, hasHeader, webBlockIndex)
                // The table is wrapped in makeTableOnlyHtmlDocument rather than the full reply
                // stylesheet.
                blocks.add(ModelContentBlock.WebBlock(makeTableOnlyHtmlDocument(tableHtml), webBlockIndex))
                webBlockIndex++
            }

            // Guards the case where every segment produced nothing, keeping the at-least-one-block
            // rule.
            if (blocks.isEmpty()) {
                blocks.add(ModelContentBlock.RichText(SpannedString("")))
            }

            return blocks
        }

        /**
         * Splits a text segment on ```text fences. Ordinary lines and fences that do not qualify
         * go to a native buffer that becomes RichText; a closed ```text fence whose body holds a
         * law tag becomes a WebBlock rendered through makeEmbeddedMarkdownHtmlDocument, numbered
         * from startingWebBlockIndex.
         */
        private fun makeModelTextBlocks(text: String, startingWebBlockIndex: Int): List<ModelContentBlock> {
            val lines = text.split("\n")
            val blocks = mutableListOf<ModelContentBlock>()
            val nativeBuffer = mutableListOf<String>()
            var webBlockIndex = startingWebBlockIndex
            var index = 0

            fun flushNativeBuffer() {
                // The buffered lines are trimmed as a whole, so blank lines at either end of a run
                // create no block, and an empty run adds nothing.
                val markdown = nativeBuffer.joinToString("\n").trim()
                nativeBuffer.clear()
                if (markdown.isNotEmpty()) blocks.add(ModelContentBlock.RichText(nativeMarkdownSpanned(markdown)))
            }

            while (index < lines.size) {
                val line = lines[index]
                val trimmed = line.trim()
                // Only a line of ``` followed by the word text, in any case and with optional
                // spaces, starts this handling; other fences stay in the native buffer and are
                // rendered as code by the native renderer.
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
                    // Any line starting with ``` closes the fence, whatever follows it.
                    if (lines[index].trim().startsWith("```")) {
                        closed = true
                        break
                    }
                    fenceBody.add(lines[index])
                    index++
                }

                // A closed ```text fence holding <law tags is rendered as a web block
                val content = fenceBody.joinToString("\n")
                // Without a closing fence, or without a law tag, the lines are put back unchanged,
                // fence lines included, so makeModelMarkdownSpannable renders them as an ordinary
                // code block.
                if (closed && content.contains("<law", ignoreCase = true)) {
                    flushNativeBuffer()
                    blocks.add(ModelContentBlock.WebBlock(makeEmbeddedMarkdownHtmlDocument(content), webBlockIndex))
                    webBlockIndex++
                } else {
                    nativeBuffer.add(line)
                    nativeBuffer.addAll(fenceBody)
                    if (closed) {
                        // When closed, index points at the closing fence line, which is re-added
                        // here; when unclosed, index is already past the last line.
                        nativeBuffer.add(lines[index])
                    }
                }
                // Steps past the closing fence, or beyond the end when the fence was unclosed,
                // which ends the loop.
                index++
            }

            flushNativeBuffer()
            return blocks
        }

        /**
         * A line is table-like if it is a separator row or contains at least two pipes. Examples:
         * "| a | b |" and ":--|--:" are table-like, "a | b" is not.
         */
        fun isLikelyMarkdownTableLine(line: String): Boolean {
            val trimmed = line.trim()
            if (!trimmed.contains("|")) return false
            // The separator test lets a row with a single pipe count, since "---|---" has only
            // one.
            if (trimmed.matches(Regex("^\\|?[\\s:-]+(\\|[\\s:-]+)+\\|?$"))) return true
            return trimmed.count { it == '|' } >= 2
        }

        /**
         * A standalone document holding only table styles; table-wrap has no outer margin here, so
         * the WebView's content height is the table's own height.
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
         * Used for law fences; it runs the same pipeline as buildReplyHtml.
         */
        fun makeEmbeddedMarkdownHtmlDocument(text: String): String {
            return wrapHtmlDocument(markdownToHtml(text))
        }

        fun nativeMarkdownSpanned(text: String): Spanned {
            return makeModelMarkdownSpannable(text)
        }

        /**
         * Converts markdown into one Spanned for a TextView, line by line. Code fences toggle a
         * code buffer, blank lines add a newline only once something has been written, and every
         * other block except the first starts with a newline. Headings, rules, quotes, list items
         * and paragraphs get their own spans; after the loop, bare URLs are linked and all links
         * are restyled.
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
            // Tracks whether any block has been written yet, so the first block is not preceded by
            // a newline.
            var isFirstBlock = true

            while (index < lines.size) {
                val original = lines[index]
                val trimmed = original.trim()
                // The fence line itself, including any language name after the backticks, is never
                // added to the output.
                if (trimmed.startsWith("```")) {
                    if (inCodeBlock) {
                        // A finished code block gets the same leading newline as any other block
                        // unless it is the first.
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
                    // Together with the newline added before the next block, one blank line
                    // between paragraphs yields exactly one empty line. Example: "a\n\nb" produces
                    // "a\n\nb", while "a\nb" produces "a\nb".
                    if (builder.isNotEmpty()) builder.append("\n")
                    index++
                    continue
                }

                if (!isFirstBlock) builder.append("\n")

                when {
                    trimmed.matches(Regex("^#{1,4}\\s+.*$")) -> {
                        // The regex allows one to four leading hashes followed by whitespace, so
                        // "##### x" is not a heading and falls through to a paragraph.
                        val level = trimmed.takeWhile { it == '#' }.length.coerceIn(1, 4)
                        val headingText = trimmed.drop(level).trim()
                        appendHeading(headingText, level, builder)
                    }

                    // A line made only of three or more -, * or _ characters becomes a rule.
                    trimmed.matches(Regex("^[-*_]{3,}$")) -> {
                        appendHorizontalRule(builder)
                    }

                    // Consecutive quote lines are merged into one quote block with their markers
                    // removed.
                    trimmed.startsWith(">") -> {
                        val quoteLines = mutableListOf<String>()
                        while (index < lines.size) {
                            val quoteTrimmed = lines[index].trim()
                            if (!quoteTrimmed.startsWith(">")) break
                            quoteLines.add(quoteTrimmed.removePrefix(">").trim())
                            index++
                        }
                        appendBlockQuote(quoteLines.joinToString("\n"), builder)
                        // The inner loop stops on the first line after the quote; stepping back
                        // one offsets the increment at the end of the outer loop.
                        index--
                    }

                    trimmed.matches(Regex("^[-*+]\\s+.*$")) -> {
                        // "- x", "* x" and "+ x" all become the same bullet; the raw line is
                        // passed on so its indentation can set the nesting level.
                        val content = trimmed.replaceFirst(Regex("^[-*+]\\s+"), "")
                        appendUnorderedListItem(content, original, builder)
                    }

                    // Both "1." and "1)" forms are accepted; only the digits are kept for the
                    // label.
                    trimmed.matches(Regex("^\\d+[.)]\\s+.*$")) -> {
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
                        index--
                    }

                    else -> {
                        // Any other line is a paragraph of its own; consecutive lines are not
                        // joined and each keeps its own line.
                        appendParagraph(trimmed, builder)
                    }
                }

                isFirstBlock = false
                index++
            }

            // A fence still open at the end is rendered as code instead of being dropped.
            if (inCodeBlock && codeBuffer.isNotEmpty()) {
                if (!isFirstBlock) builder.append("\n")
                appendCodeBlock(codeBuffer.joinToString("\n"), builder)
            }

            // Bare URLs are linked first so beautifyModelLinks sees them together with markdown
            // and law links.
            applyLinkStyleIfNeeded(builder)
            // 18f is passed as the base text size for link chips.
            beautifyModelLinks(builder, 18f)

            return SpannedString(builder)
        }

        private fun appendHeading(text: String, level: Int, out: SpannableStringBuilder) {
            val start = out.length
            out.append(applyInlineStyles(text))
            val end = out.length
            // Headings are bold and scaled by level: 1.33, 1.22 and 1.11 for levels 1 to 3,
            // unscaled for level 4.
            out.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            out.setSpan(
                RelativeSizeSpan(
                    when (level) {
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
            // Levels 1 and 2 share one colour, levels 3 and 4 another.
            out.setSpan(
                ForegroundColorSpan(Color.parseColor(if (level <= 2) "#1A1D21" else "#262A31")),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }


        /**
         * The same separator pattern as in isLikelyMarkdownTableLine: optional outer pipes around
         * cells made only of spaces, colons and dashes.
         */
        private val HEADER_SEPARATOR_REGEX = Regex("^\\|?[\\s:-]+(\\|[\\s:-]+)+\\|?$")
        /**
         * Stops only at whitespace, so punctuation right after a URL, such as a closing bracket or
         * full stop, becomes part of the link.
         */
        private val URL_REGEX = Regex("https?://[^\\s]+")

        private fun appendHorizontalRule(out: SpannableStringBuilder) {
            val start = out.length
            // The rule is drawn as a fixed run of box-drawing characters with its own newline,
            // then tinted and shrunk to 55%.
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
            // The bar glyph and the body get separate colours; LeadingMarginSpan indents every
            // line of the quote by 16 pixels, not dp.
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
            // Nesting comes from leading whitespace, two characters per level, with a tab counting
            // as one character. Example: four spaces give level 2, a single tab gives level 0.
            val level = rawLine.takeWhile { it == ' ' || it == '\t' }.length / 2
            val start = out.length
            out.append(applyInlineStyles(content))
            val end = out.length
            // The span covers only this item's text; ModelUnorderedListSpan draws the bullet in
            // the leading margin.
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
            // The number string from the source is passed so the label shows that number rather
            // than a recomputed count.
            out.setSpan(
                ModelOrderedListSpan(number, level),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        /**
         * Code is appended as-is with no inline-style parsing, in monospace on a tinted
         * background.
         */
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
            // Paragraph text goes through the inline-style parser only.
            out.append(applyInlineStyles(content))
        }

        /**
         * Scans the text once, producing spans for inline markdown. At each position it tries, in
         * order, a law tag, inline code, ***, **, ~~, single *, single _ and a [label](url) link;
         * an opening marker with no closer is copied literally. Bold and italic contents are
         * parsed recursively, while code and strikethrough contents are not. Example: "a **b** c"
         * becomes "a b c" with bold on "b".
         */
        private fun applyInlineStyles(text: String): SpannableStringBuilder {
            val out = SpannableStringBuilder()
            var i = 0
            while (i < text.length) {
                if (text.startsWith("<law", i)) {
                    // The opening check is case-sensitive, but the tag itself is matched ignoring
                    // case, searching from the current position only.
                    val match = Regex("^<law\\b([^>]*)>([\\s\\S]*?)</law>", RegexOption.IGNORE_CASE)
                        .find(text.substring(i))
                    if (match != null) {
                        val attrs = match.groupValues[1]
                        val innerText = match.groupValues[2].trim()
                        val name = attributeValue(attrs, "name").orEmpty()
                        val article = attributeValue(attrs, "article").orEmpty()
                        // The link text is the tag's trimmed inner text; if that is blank, the
                        // name and article attributes joined by a space are used.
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
                        // Skips past the whole tag, closing tag included.
                        i += match.value.length
                        continue
                    }
                }
                if (text[i] == '`') {
                    val end = text.indexOf('`', i + 1)
                    if (end > i) {
                        val start = out.length
                        // One space is added on each side inside the styled range, so the code
                        // background extends slightly past the text.
                        out.append(" " + text.substring(i + 1, end) + " ")
                        out.setSpan(TypefaceSpan("monospace"), start, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        out.setSpan(BackgroundColorSpan(Color.parseColor("#EEF1F5")), start, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        out.setSpan(ForegroundColorSpan(Color.parseColor("#C02D5B")), start, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        i = end + 1
                        continue
                    }
                }
                // Tested before "**" so that "***x***" becomes bold italic instead of bold around
                // a stray asterisk.
                if (text.startsWith("***", i)) {
                    val end = text.indexOf("***", i + 3)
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
                // A single asterisk only opens italics when not followed by another one; a
                // leftover "**" with no closer falls through and is copied character by character.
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
                    // The label ends at the first ']', which must be followed directly by '(';
                    // otherwise the bracket is copied literally.
                    if (labelEnd > i && labelEnd + 1 < text.length && text[labelEnd + 1] == '(') {
                        val urlStart = labelEnd + 2
                        // Balance nested parentheses so the URL may itself contain "(...)".
                        var urlEnd = urlStart
                        var depth = 1
                        while (urlEnd < text.length && depth > 0) {
                            when (text[urlEnd]) {
                                '(' -> depth++
                                ')' -> depth--
                            }
                            // urlEnd is not advanced past the parenthesis that closes the link, so
                            // it ends up pointing at it. Example: "[a](x(y)z)" gives the URL
                            // "x(y)z".
                            if (depth > 0) {
                                urlEnd++
                            }
                        }
                        // An unbalanced target falls through and the '[' is copied as plain text.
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
                            // Resumes after the closing parenthesis.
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

        private fun applyLinkStyleIfNeeded(builder: SpannableStringBuilder) {
            // Runs on the plain text of the whole builder, so URLs inside code blocks and quotes
            // are matched too.
            val text = builder.toString()
            URL_REGEX.findAll(text).forEach { match ->
                val start = match.range.first
                val end = match.range.last + 1
                val spans = builder.getSpans(start, end, URLSpan::class.java)
                // getSpans returns spans overlapping the range, so a URL that already lies inside
                // a link, such as the label of a markdown link, is left alone.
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
         * Gives every link its final look. Spans are collected with their ranges and processed
         * from the last to the first; empty labels and unparsable URLs are skipped.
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
                if (label.isEmpty()) return@forEach
                val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return@forEach
                // A label counts as a raw URL when it equals the URL, equals the host ignoring
                // case, or starts with "http".
                val rawUrlLabel = label == url || label.equals(uri.host.orEmpty(), true) || label.startsWith("http", true)
                when {
                    // came-law links, and links to legal database hosts that carry a descriptive
                    // label, are shown bold and underlined in a separate colour.
                    uri.scheme.equals("came-law", true) || (!rawUrlLabel && isLegalDatabaseUrl(uri)) -> {
                        builder.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        builder.setSpan(ForegroundColorSpan(Color.parseColor("#354EA1")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        builder.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    else -> {
                        if (rawUrlLabel) {
                            // A raw-URL label is drawn as a chip instead of its text; the chip's
                            // title is a fixed source label that differs for internal hosts, and
                            // the URL itself is not shown.
                            val site = modelSiteInfo(uri)
                            val sourceName = if (site.isInternal) "证据文件" else "来源链接"
                            builder.setSpan(
                                ModelLinkChipSpan(site.icon, site.name, sourceName, site.isInternal, baseTextSizeSp),
                                start,
                                end,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        } else {
                            // Other descriptive labels keep a plain underlined link style.
                            builder.setSpan(ForegroundColorSpan(Color.parseColor("#2563EB")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            builder.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                }
            }
        }

        // Cuts the text before the first code fence, emphasis marker or inline code span
        // that is not closed yet, or before a bracket that does not form a complete link.
        fun streamingSafePrefix(text: String): String {
            // Walks the text and keeps only the prefix whose markdown constructs are all closed.
            // Paired markers jump to just after their closer; the first unclosed one ends the
            // prefix there. Examples: "Hello **wor" gives "Hello ", "see [a](http" gives "see ",
            // and "a `b` c" is returned whole.
            if (text.isEmpty()) return text
            var index = 0
            while (index < text.length) {
                // Longer markers are tested first, so ``` is never read as inline code and *** is
                // never read as **.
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
                        // A bracket must be followed by "]" and then directly by "("; a bracket
                        // used as plain text, such as "[note] here", also cuts the prefix at the
                        // bracket.
                        val closeBracket = text.indexOf(']', index + 1)
                        var cursor =
                            if (closeBracket >= 0 && closeBracket + 1 < text.length && text[closeBracket + 1] == '(') {
                                closeBracket + 1
                            } else {
                                -1
                            }
                        if (closeBracket < 0 || cursor < 0) return text.substring(0, index)
                        // cursor moves past "(" and the loop balances parentheses the same way
                        // applyInlineStyles does.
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
                        // Continues after the link's closing parenthesis.
                        index = cursor + 1
                    }
                    else -> index++
                }
            }
            // When every construct is closed, index has reached the end and the whole text is
            // returned.
            return text.substring(0, index)
        }

        fun markdownToHtml(source: String): String {
            // Blank input, before or after preprocessing, produces an empty string.
            if (source.isBlank()) return ""
            val normalized = preprocessModelMarkdownText(source.replace("\r\n", "\n"))
            if (normalized.isBlank()) return ""
            val lines = normalized.split("\n")
            val html = StringBuilder()
            var index = 0
            var inCodeBlock = false
            val codeBlockLines = mutableListOf<String>()
            // Counts tables in the order they are emitted and gives each one its copy index,
            // starting at 0.
            var tableCopyIndex = 0

            while (index < lines.size) {
                val line = lines[index]
                val trimmed = line.trim()

                // Fence lines toggle code mode; the collected code lines are HTML-escaped when the
                // closing fence arrives.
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

                // Blank lines only separate blocks and emit nothing.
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

                // A table starts at any table-like line; the loop below collects the following
                // table lines, skipping a blank line only when another table line follows it.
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
                        // A table with no rows emits nothing and does not use up an index.
                        html.append(makeHtmlTableBlock(rows, headerSeen, tableCopyIndex))
                        tableCopyIndex++
                    }
                    // No index++ here: the inner loop has already moved past the table.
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

                // A paragraph keeps gathering lines until a blank line or a line that starts
                // another kind of block.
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

            // An unclosed code block at the end is still emitted, escaped.
            if (inCodeBlock && codeBlockLines.isNotEmpty()) {
                html.append(escapeHtml(codeBlockLines.joinToString("\n")))
            }

            return html.toString()
        }

        fun isMarkdownTableHeader(lines: List<String>, index: Int): Boolean {
            // A header needs a following line to test as the separator, so the last line is never
            // a header.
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
                // Leading and trailing pipes are removed before splitting, so "| a | b |" gives
                // the cells "a" and "b", and an empty cell between two pipes is kept as "".
                var row = trimmed
                if (row.startsWith("|")) row = row.drop(1)
                if (row.endsWith("|")) row = row.dropLast(1)
                rows.add(row.split("|").map { it.trim() })
            }
            // The header flag also requires more than one row, so a single-row table never renders
            // its row as a header.
            return rows to (hasHeader && rows.size > 1)
        }

        fun makeHtmlTableBlock(rows: List<List<String>>, hasHeader: Boolean, tableIndex: Int): String {
            // Rows are padded with empty cells up to the widest row; with no rows the result is an
            // empty string.
            val columnCount = rows.maxOfOrNull { it.size } ?: 0
            if (columnCount <= 0) return ""
            val rowsWithSameColumns = rows.map { row ->
                row + List(maxOf(0, columnCount - row.size)) { "" }
            }
            // The copy link carries the table index in its query, under the came-copy-table
            // scheme.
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
            // Closes the table and both wrapper divs opened above.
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
                // Only the rows are used; the header flag plays no part in copying.
                val (rows) = parsedMarkdownTableRows(tableLines)
                if (rows.isNotEmpty()) {
                    // Each table becomes one string: rows on separate lines, cells separated by
                    // tabs after normalizedTableCellText.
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
            // When doc_content is present only its content is copied; otherwise the whole
            // normalised text is.
            val docContent = extractDocContentForCopy(normalized)
            val sourceLines = (if (docContent.isNotBlank()) docContent else normalized).split("\n")
            val output = mutableListOf<String>()
            var index = 0

            while (index < sourceLines.size) {
                // When isMarkdownTableHeader accepts this line, it and the next line are consumed,
                // the header's cells start the row list, and later lines join while they contain a
                // pipe and are not blank.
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
                // A blank line is kept only after a non-blank output line, so leading blank lines
                // are dropped and runs of blanks collapse to one. Example: "a", "", "", "b" gives
                // "a\n\nb".
                if (line.isNotEmpty() || output.lastOrNull()?.isNotEmpty() == true) {
                    output += line
                }
                index++
            }

            return output.joinToString("\n")
                .replace(Regex(""), "\n\n")
                .trim()
        }

        /**
         * A host matches when it equals an entry or ends with "." plus the entry; the "gov.cn"
         * entry on its own makes every host under it match.
         */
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

        /**
         * The body is lazy and ends at the closing tag or at the end of the input, so an unclosed
         * tag captures the rest; matching is case-sensitive.
         */
        private val START_MARKER_REGEX = Regex("<doc_content>([\\s\\S]*?)(?:</doc_content>|$)")

        /**
         * Group 1 holds the attributes and group 2 the inner text, matched lazily to the first
         * closing tag and ignoring case.
         */
        private val LAW_TAG_PATTERN = Regex("""<law\b([^>]*)>([\s\S]*?)</law>""", RegexOption.IGNORE_CASE)

        /**
         * 提取 <doc_content> 包裹的内容用于复制（未闭合的标签取到文本末尾）；
         * 没有 <doc_content> 时原样返回。
         */
        fun extractDocContentForCopy(text: String): String {
            // Example: "<doc_content>A</doc_content> x <doc_content>B" yields "A\n\nB"; text
            // outside the tags is dropped.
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
            // Blank lines and lines of three or more dashes become empty strings.
            val trimmed = line.trim()
            if (trimmed.isEmpty()) return ""
            if (trimmed.matches(Regex("^-{3,}$"))) return ""
            // Replacements run in order on the untrimmed line: doc tags, law tags to their text,
            // links to "label (url)", heading hashes, bold, italics, code, bullets to "•", then
            // pipes to two spaces, and the result is trimmed. Example: "## **Note**: see [doc](u)"
            // gives "Note: see doc (u)".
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
            // Blank text is returned as it is, without trimming.
            if (text.isBlank()) return text
            // The steps below run in a fixed order, each on the previous one's output. Example:
            // "<b>Hi</b><br>see <a href="u">x</a>" becomes "**Hi**\nsee [x](u)". The ```markdown
            // unwrapping uses ^ and $ without multiline mode, so it only applies when the whole
            // text is one fenced block, and a bare came-law URL is wrapped only when not directly
            // preceded by "(".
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
            // Placeholder artifacts are stripped both before and after the rewriting steps, and
            // the result is trimmed.
            return stripPlaceholderArtifacts(processed.trim())
        }

        private fun stripPlaceholderArtifacts(text: String): String {
            // Removes CTAG placeholder keys of the form inlineHtml generates, together with
            // surrounding underscores or object replacement characters, and every occurrence of
            // the substring OBJ.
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

            // Checks run in order and the first match decides each line. Example: "> _ markdown",
            // "> # Title", "> text", "", "after" becomes "# Title", "text", "", "after".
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
                    // Text after the marker on the same line is kept as the block's first line.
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
                    // Only one space after ">" is removed, so deeper indentation inside the block
                    // is kept.
                    out.add(line.replace(Regex("""^\s*>\s?"""), ""))
                    continue
                }

                // 空行结束特殊引用块
                if (inSpecialQuote && trimmed.isEmpty()) {
                    out.add("")
                    inSpecialQuote = false
                    continue
                }

                // Any other line ends the block, just as a blank one does.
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
                // Fence lines toggle a flag, and lines inside a fence are kept untouched so code
                // is never unquoted.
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
                    // The bullet character is taken from the prefix, so "  > * a" becomes "* a".
                    val bullet = prefix.replace(Regex("""^\s*>\s*([-*+])\s+$"""), "$1")
                    val contentRaw = line
                        .replace(Regex("""^\s*>\s*[-*+]\s+"""), "")
                    out.add("$bullet $contentRaw")
                    continue
                }
                if (Regex("""^\s*>\s*(\d+[.)])\s+""").containsMatchIn(line)) {
                    val prefix = Regex("""^\s*>\s*(\d+[.)])\s+""").find(line)?.value ?: ""
                    // The number and its punctuation are kept the same way, so "> 2) x" gives "2)
                    // x".
                    val bullet = prefix.replace(Regex("""^\s*>\s*(\d+[.)])\s+$"""), "$1")
                    val contentRaw = line
                        .replace(Regex("""^\s*>\s*\d+[.)]\s+"""), "")
                    out.add("$bullet $contentRaw")
                    continue
                }

                if (Regex("""^\s*>\s*""").containsMatchIn(line)) {
                    // Other quote lines lose one ">" and the spaces after it; a doubly quoted line
                    // keeps its second ">".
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
                """(?<!\[)([\p{L}\p{script=Han}][^\[\]\n]{0,80}?)\]\((came-law://[^)]+)\)"""
            )
            return pattern.replace(text) { m ->
                val title = m.groupValues[1].trim()
                // ASCII parentheses in the title are replaced by full-width ones.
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

        internal fun attributeValue(attrs: String, key: String): String? {
            // Only double-quoted values are read; \b keeps "name" from matching inside a longer
            // word such as "fullname". The key is inserted into the pattern as is.
            val regex = Regex("""\b$key\s*=\s*"([^"]*)"""", RegexOption.IGNORE_CASE)
            return regex.find(attrs)?.groupValues?.getOrNull(1)
        }
        /**
         * Turns one markdown fragment into inline HTML. Generated or allowed tags are first
         * swapped for placeholder keys so escapeHtml leaves them alone, the rest is escaped,
         * markdown links, bare URLs and emphasis are converted, the keys are swapped back, and
         * newlines become <br/>.
         */
        fun inlineHtml(text: String): String {
            var current = text
            val replacements = mutableListOf<Pair<String, String>>()
            var index = 0

            fun extractPlaceholder(match: String): String {
                // Keys are numbered in order of extraction, so each maps back to exactly one saved
                // snippet.
                val key = "__CTAG${index++}__"
                replacements.add(key to match)
                return key
            }

            // Matches are replaced from last to first so the ranges found on the unmodified text
            // stay valid while the earlier parts are still unchanged.
            LAW_TAG_PATTERN.findAll(text).toList().asReversed().forEach { m ->
                val attrs = m.groupValues[1]
                val article = attributeValue(attrs, "article").orEmpty()
                val name = attributeValue(attrs, "name").orEmpty()
                val href = makeLawLinkUrl(name, article)
                // The law label is escaped before being saved, since saved snippets skip the later
                // escape.
                val label = escapeHtml(m.groupValues[2])
                val replacement = """<a class="law-link" href="$href">$label</a>"""
                current = current.replaceRange(m.range, extractPlaceholder(replacement))
            }

            Regex("""<br\s*/?>""", RegexOption.IGNORE_CASE).findAll(current).toList().asReversed().forEach { m ->
                current = current.replaceRange(m.range, extractPlaceholder("<br>"))
            }

            // Only bare opening or closing tags from this short list, without attributes, survive
            // as HTML.
            Regex("""<(/?)(?:b|i|em|strong|u|s|sub|sup)>""", RegexOption.IGNORE_CASE).findAll(current).toList().asReversed()
                .forEach { m ->
                    current = current.replaceRange(m.range, extractPlaceholder(m.value))
                }

            // Everything else, including any other markup, is escaped from here on.
            var out = escapeHtml(current)

            // Markdown 行内链接转 <a>：
            // - came-law:// 链接，或标题不以 http 开头且与地址不同 → 轻量 #law-link
            // - 其余（标题以 http 开头或与地址相同）→ makeCapsuleLinkHtml（胶囊效果）
            Regex("""\[(.+?)\]\((.+?)\)""").findAll(out).toList().asReversed().forEach { m ->
                val label = m.groupValues[1]
                val target = m.groupValues[2]
                val href = target.replace("\"", "&quot;")
                // Disallowed targets keep only the label; came-law targets become law links; a
                // label that starts with "http" or equals the target becomes a capsule; any other
                // label becomes a law-link anchor.
                val replacement = when {
                    !isAllowedLinkTarget(target) -> label
                    target.startsWith("came-law://") -> """<a class="law-link" href="$href">$label</a>"""
                    label.startsWith("http") || label == target -> {
                        makeCapsuleLinkHtml(target, null)
                    }
                    else -> """<a class="law-link" href="$href">$label</a>"""
                }
                out = out.replaceRange(m.range, replacement)
            }

            // Convert bare links (not already inside href or markdown) → 胶囊效果
            Regex("""(?<![\"'=])(https?://[^\s<]+)""").findAll(out).toList().asReversed().forEach { m ->
                val url = m.groupValues[1]
                val replacement = makeCapsuleLinkHtml(url, null)
                out = out.replaceRange(m.range, replacement)
            }
            // "**" is converted anywhere, while "__" and single "_" need whitespace or the start
            // before them and whitespace, the end or punctuation after, so underscores inside
            // identifiers stay as they are.
            out = out.replace(Regex("""\*\*(.+?)\*\*"""), "<strong>$1</strong>")
            out = out.replace(
                Regex("""(?<=\s|^)__(.+?)__(?=\s|$|[，。、；：！？,.;:!?）)])"""),
                "<strong>$1</strong>"
            )
            // Single asterisks not next to other asterisks become <em>.
            out = out.replace(
                Regex("""(?<!\*)\*(?!\*)(.+?)(?<!\*)\*(?!\*)"""),
                "<em>$1</em>"
            )
            out = out.replace(
                Regex("""(?<=\s|^)_(?!_)(.+?)(?<!_)_(?=\s|$|[，。、；：！？,.;:!?）)])"""),
                "<em>$1</em>"
            )
            // Inline code is converted last; its contents were already escaped above.
            out = out.replace(Regex("""`([^`]*)`"""), "<code>$1</code>")
            // Saved snippets are put back in place of their keys.
            replacements.forEach { (key, value) ->
                out = out.replace(key, value)
            }
            // Removes any key residue that was not restored, and any object replacement
            // characters.
            out = out.replace(Regex("""(?:\uFFFC|_)*CTAG\d+(?:\uFFFC|_)*"""), "")
            out = out.replace(Regex("""__CTAG\d+__"""), "")
            out = out.replace("\uFFFC", "")
            // Newlines become <br/> so line breaks inside the fragment survive in HTML.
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
            // Parentheses are percent-encoded as well, so the URL can sit inside a markdown
            // "(...)" without closing it early.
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
            // A URI without a host never matches.
            val host = uri.host?.lowercase() ?: return false
            return LEGAL_DATABASE_DOMAINS.any { domain ->
                host == domain || host.endsWith(".$domain")
            }
        }


        /** Draws a link as a rounded chip: icon, site name, separator, ellipsized title and an arrow. */
        private class ModelLinkChipSpan(
            private val icon: String,
            private val siteName: String,
            private val title: String,
            private val isInternal: Boolean,
            baseTextSizeSp: Float
        ) : ReplacementSpan() {
            /**
             * Sizes come from the system display metrics rather than the hosting view's context;
             * the chip is 22dp tall with fully rounded ends.
             */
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
                // All three labels are measured at 11sp, with the icon and site name in fake bold.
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
                // The title is capped at 160dp for measuring; draw ellipsizes it to the same
                // width.
                val titleWidth = titlePaint.measureText(title).coerceAtMost(maxTitleWidthPx)
                val arrowWidth = arrowPaint.measureText(if (isInternal) "↓" else "↗")
                // Total width: padding, icon, 3dp, site name, gap, 1dp separator, gap, title, gap,
                // arrow, padding.
                val totalWidth = horizontalPaddingPx +
                    iconWidth + (3f * density) +
                    siteWidth + separatorGapPx +
                    separatorWidthPx + separatorGapPx +
                    titleWidth + interGapPx +
                    arrowWidth + horizontalPaddingPx

                // Line metrics are overridden so the line is tall enough for the chip: 78% of its
                // height above the baseline and 22% below. Example at density 2: a 44px chip gives
                // an ascent of -34 and a descent of 9, since toInt truncates.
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
                // The chip is centred on the text's own ascent-to-descent box around baseline y.
                val totalHeight = paint.fontMetrics.descent - paint.fontMetrics.ascent
                val chipTop = y + paint.fontMetrics.ascent + (totalHeight - heightPx) / 2f
                // The width is recomputed with getSize so drawing and measuring agree.
                val rect = RectF(
                    x,
                    chipTop,
                    x + getSize(paint, text, start, end, null),
                    chipTop + heightPx
                )
                val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.parseColor("#354EA1")
                }
                // The replaced text is never drawn; only the chip parts below are.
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
                // Parts are drawn left to right, each advancing cursorX by its width plus the gap
                // that follows it.
                cursorX += drawCentered(centerY, canvas, icon, cursorX, labelPaint) + (3f * density)
                cursorX += drawCentered(centerY, canvas, siteName, cursorX, labelPaint) + separatorGapPx

                val separatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = 0x30FFFFFF
                }
                // The separator is a 1dp bar inset 5dp from the chip's top and bottom.
                val separatorRect = RectF(
                    cursorX,
                    rect.top + 5f * density,
                    cursorX + separatorWidthPx,
                    rect.bottom - 5f * density
                )
                canvas.drawRoundRect(separatorRect, 0.5f * density, 0.5f * density, separatorPaint)

                cursorX += separatorWidthPx + separatorGapPx
                // Ellipsizes at the end to the same 160dp cap used in getSize.
                val ellipsizedTitle = TextUtils.ellipsize(
                    title,
                    TextPaint(titlePaint),
                    maxTitleWidthPx,
                    TextUtils.TruncateAt.END
                ).toString()
                cursorX += drawCentered(centerY, canvas, ellipsizedTitle, cursorX, titlePaint) + interGapPx
                // The arrow glyph differs for internal hosts.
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
                // Centring uses this string's glyph bounds, so glyphs sit visually centred rather
                // than on a shared baseline; the returned advance is measureText, not the bounds
                // width.
                val bounds = android.graphics.Rect()
                paint.getTextBounds(text, 0, text.length, bounds)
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
            /**
             * Only digits are passed in, so a source item written "1)" also shows as "1.".
             */
            private val numLabel = "$number."
            private val numPaint = TextPaint().apply {
                textSize = 16f * scaledDensity
                typeface = Typeface.MONOSPACE
                isFakeBoldText = true
                color = 0xFF4D5666.toInt()
            }
            /**
             * The indent is 12dp plus 24dp per nesting level.
             */
            private val nestIndentPx = (12f * density) + nestingLevel.coerceAtLeast(0) * 24f * density
            private val numberGapPx = 8f * density
            /**
             * The number column is at least 22dp wide, so labels narrower than that all start
             * their text at the same place.
             */
            private val numberWidthPx = maxOf(numPaint.measureText(numLabel), 22f * density)
            /**
             * Example at density 2, level 0: a 24px indent, a 44px column for a label narrower
             * than that, and a 16px gap give a text start of 84px.
             */
            private val textStartPx = nestIndentPx + numberWidthPx + numberGapPx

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
                // drawLeadingMargin runs for every line; the label is drawn only on the line where
                // the span starts.
                if (spanned.getSpanStart(this) != start) return
                // dir is -1 for right-to-left paragraphs, which moves the label the other way from
                // x.
                val numX = x + dir * nestIndentPx
                c.drawText(numLabel, numX, baseline.toFloat(), numPaint)
            }
        }

        /**
         * RichText is shown in a TextView and WebBlock in its own WebView; both web block kinds
         * pass their running web block index as tableIndex.
         */
        private sealed interface ModelContentBlock {
            data class RichText(val text: Spanned) : ModelContentBlock
            data class WebBlock(val html: String, val tableIndex: Int? = null) : ModelContentBlock
        }

        /**
         * Result of modelSiteInfo: display name, icon, and whether the host is treated as
         * internal.
         */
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
                // Only down and up events are intercepted; moves, cancels and all other actions go
                // to LinkMovementMethod.
                if (event.action != MotionEvent.ACTION_UP && event.action != MotionEvent.ACTION_DOWN) {
                    return super.onTouchEvent(widget, buffer, event)
                }
                // Touch coordinates are moved into the layout's coordinate space by removing
                // padding and adding scroll.
                val x = (event.x - widget.totalPaddingLeft + widget.scrollX).toInt()
                val y = (event.y - widget.totalPaddingTop + widget.scrollY).toInt()
                val layout = widget.layout ?: return super.onTouchEvent(widget, buffer, event)
                val line = layout.getLineForVertical(y)
                // The touch is mapped to the nearest character offset on that line, and clickable
                // spans covering it are looked up.
                val offset = layout.getOffsetForHorizontal(line, x.toFloat())
                val links = buffer.getSpans(offset, offset, ClickableSpan::class.java)
                // Both down and up are consumed on a link so the TextView does not handle them
                // further; only up fires the first span found.
                if (links.isNotEmpty()) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        links[0].onClick(widget)
                    }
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
            // Hosts containing this fixed domain string are labelled as internal with a lock icon,
            // before the site table is consulted.
            if (host.contains("aliyuncs.com")) {
                return ModelSiteInfo("LoopLaw法律数据库", "🔒", true)
            }
            // The same first-match rule as siteMap: the exact host or any subdomain of an entry.
            siteMap.firstOrNull { host == it.first || host.endsWith(".${it.first}") }?.let { hit ->
                return ModelSiteInfo(hit.second, hit.third, false)
            }
            val fallbackName = host.removePrefix("www.").ifBlank { "外部链接" }
            return ModelSiteInfo(fallbackName, "🔗", false)
        }

        fun makeCapsuleLinkHtml(url: String, title: String?): String {
            // The same site lookup as modelSiteInfo but without the internal check; the title
            // defaults to a fixed source label, and the URL, site name and title are escaped
            // before insertion, with quotes in the href also encoded.
            val uri = Uri.parse(url)
            val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
            val siteHit = siteMap.firstOrNull { host == it.first || host.endsWith(".${it.first}") }
            val siteName = siteHit?.second ?: host.removePrefix("www.").ifBlank { "外部链接" }
            val siteIcon = siteHit?.third ?: "🔗"
            val safeTitle = title ?: "来源链接"
            return """
                <a class="capsule-link" href="${escapeHtml(url).replace("\"", "&quot;")}">
                  <span class="capsule-icon">$siteIcon</span>
                  <span class="capsule-site">${escapeHtml(siteName)}</span>
                  <span class="capsule-divider"></span>
                  <span class="capsule-title">${escapeHtml(safeTitle)}</span>
                  <span class="capsule-arrow">›</span>
                </a>
            """.trimIndent()
        }

        private class ModelUnorderedListSpan(
            private val nestingLevel: Int
        ) : LeadingMarginSpan {
            /**
             * Metrics are computed once per span from the nesting level.
             */
            private val metrics = metricsForLevel(nestingLevel)

            override fun getLeadingMargin(first: Boolean): Int {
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
                // Draws only on the first line of the item; the paint is the text's own paint, so
                // its style, colour and stroke width are saved and restored around the bullet.
                if (text is Spanned && text.getSpanStart(this) == start) {
                    val oldStyle = p.style
                    val oldColor = p.color
                    val oldStroke = p.strokeWidth
                    // The bullet is centred halfway between ascent and descent, nudged by a small
                    // level-specific offset.
                    val cy = baseline + (p.fontMetrics.ascent + p.fontMetrics.descent) / 2f + metrics.centerYOffsetPx
                    val half = metrics.sizePx / 2f
                    val cx = x + dir * metrics.bulletCenterPx
                    p.color = Color.parseColor("#4D5666")
                    // Level 0 draws a filled circle, level 1 a ring whose radius is reduced by
                    // half the stroke so it stays within the bullet size, and deeper levels a
                    // filled square.
                    when (nestingLevel.coerceAtMost(2)) {
                        0 -> {
                            p.style = Paint.Style.FILL
                            c.drawCircle(cx, cy, half, p)
                        }
                        1 -> {
                            p.style = Paint.Style.STROKE
                            p.strokeWidth = metrics.strokePx
                            c.drawCircle(cx, cy, half - p.strokeWidth / 2f, p)
                        }
                        else -> {
                            p.style = Paint.Style.FILL
                            val rect = RectF(cx - half, cy - half, cx + half, cy + half)
                            c.drawRect(rect, p)
                        }
                    }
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
                 * System density, shared by every span.
                 */
                private val density: Float = Resources.getSystem().displayMetrics.density

                fun metricsForLevel(level: Int): BulletMetrics {
                    val nest = 24f * density
                    // Levels above 2 get the same indent as level 2.
                    val base = 12f * density + level.coerceAtMost(2) * nest
                    val gap = 10f * density
                    // Example at density 2, level 0: base 24px, a 10.8px bullet centred at 29.6px
                    // and text starting at 55.2px, which getLeadingMargin rounds to 55. Level 1
                    // starts its text at 102.4px.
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
