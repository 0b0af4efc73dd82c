/*
 * Renders a chat timeline in a RecyclerView by turning each FriendChatTimelineRow subtype into one
 * of eighteen view types, each with its own binding-backed view holder. Hosts push state in
 * through the update methods (avatars, available width, multi-select mode, transcripts and the
 * remote-media flag). Each change triggers either an avatar-only partial rebind or a full rebind,
 * and the holders receive that state as arguments because they are nested classes, not inner ones.
 * The companion works out bubble, quote, transcript and media-preview sizes from the available
 * width and screen density. It keeps text heights, text widths, parsed markdown and precomputed
 * text in maps that every adapter instance shares. One shared VoicePlaybackController loads voice
 * audio off the main thread and drives the icon and waveform views of whichever row is playing.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.util.LruCache
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.PrecomputedTextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.SVG
import com.rennetro.app.RenneTroApp
import com.rennetro.app.R
import com.rennetro.app.databinding.ItemFriendChatIncomingCallBinding
import com.rennetro.app.databinding.ItemFriendChatIncomingFileBinding
import com.rennetro.app.databinding.ItemFriendChatIncomingImageBinding
import com.rennetro.app.databinding.ItemFriendChatIncomingLocationBinding
import com.rennetro.app.databinding.ItemFriendChatIncomingMergedForwardBinding
import com.rennetro.app.databinding.ItemFriendChatIncomingTextBinding
import com.rennetro.app.databinding.ItemFriendChatIncomingVideoBinding
import com.rennetro.app.databinding.ItemFriendChatIncomingVoiceBinding
import com.rennetro.app.databinding.ItemFriendChatOutgoingCallBinding
import com.rennetro.app.databinding.ItemFriendChatOutgoingFileBinding
import com.rennetro.app.databinding.ItemFriendChatOutgoingImageBinding
import com.rennetro.app.databinding.ItemFriendChatOutgoingLocationBinding
import com.rennetro.app.databinding.ItemFriendChatOutgoingMergedForwardBinding
import com.rennetro.app.databinding.ItemFriendChatOutgoingTextBinding
import com.rennetro.app.databinding.ItemFriendChatOutgoingVideoBinding
import com.rennetro.app.databinding.ItemFriendChatOutgoingVoiceBinding
import com.rennetro.app.databinding.ItemFriendChatRevokedBinding
import com.rennetro.app.databinding.ItemFriendChatTimeBinding
import java.io.File
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Items match by stableId for identity and by equality for content, so a row whose fields change
 * keeps its identity and is rebound in place.
 */
class FriendChatTimelineAdapter : ListAdapter<FriendChatTimelineRow, RecyclerView.ViewHolder>(DiffCallback) {

    // ViewType 定义：
    // 0  TIME             - 时间分隔线
    // 1  INCOMING         - 对方文本消息（左侧气泡）
    // 2  OUTGOING         - 我方文本消息（右侧气泡）
    // 3  INCOMING_IMAGE   - 对方图片消息
    // 4  OUTGOING_IMAGE   - 我方图片消息
    // 5  INCOMING_VIDEO   - 对方视频消息
    // 6  OUTGOING_VIDEO   - 我方视频消息
    // 7  INCOMING_FILE    - 对方文件消息
    // 8  OUTGOING_FILE    - 我方文件消息
    // 9  INCOMING_LOCATION - 对方位置消息
    // 10 OUTGOING_LOCATION - 我方位置消息
    // 11 INCOMING_CALL    - 对方音视频通话
    // 12 OUTGOING_CALL    - 我方音视频通话
    // 13 INCOMING_VOICE   - 对方语音
    // 14 OUTGOING_VOICE   - 我方语音
    // 15 INCOMING_MERGED_FORWARD - 对方合并转发
    // 16 OUTGOING_MERGED_FORWARD - 我方合并转发
    // 17 REVOKED          - 撤回提示
    private var selfAvatar: Bitmap? = null
    private var peerAvatar: Bitmap? = null
    /**
     * Width of the list area in pixels. A value of 0 means the width is not yet known:
     * maxBubbleWidthPx then falls back to the screen width, and prewarmLayoutCaches does nothing.
     */
    private var availableWidthPx: Int = 0
    /**
     * Passed to the image and video preview loaders as allowRemoteLoad when a row binds. Changing
     * it triggers no rebind on its own.
     */
    private var remoteTimelineMediaLoadingEnabled: Boolean = true
    /**
     * Kept so updateMultiSelectPresentation can skip a full rebind when neither the mode nor the
     * selected set has changed.
     */
    private var selectedMessageIds: Set<String> = emptySet()
    private var isMultiSelectMode: Boolean = false

    /**
     * Each long-press callback receives the row and the bubble view that was pressed. The
     * listeners return true even when the callback is null, so a long press is always consumed.
     */
    var onTextMessageLongPress: ((FriendChatTimelineRow.TextMessage, View) -> Unit)? = null
    var onImageMessageLongPress: ((FriendChatTimelineRow.SelectableMessage, View) -> Unit)? = null
    var onVideoMessageLongPress: ((FriendChatTimelineRow.SelectableMessage, View) -> Unit)? = null
    var onFileMessageLongPress: ((FriendChatTimelineRow.SelectableMessage, View) -> Unit)? = null
    var onLocationMessageLongPress: ((FriendChatTimelineRow.SelectableMessage, View) -> Unit)? = null
    var onCallMessageLongPress: ((FriendChatTimelineRow.SelectableMessage, View) -> Unit)? = null
    var onVoiceMessageLongPress: ((FriendChatTimelineRow.SelectableMessage, View) -> Unit)? = null
    var onMergedForwardLongPress: ((FriendChatTimelineRow.SelectableMessage, View) -> Unit)? = null
    var onMergedForwardTap: ((String, String) -> Unit)? = null
    var onRevokedEditTap: ((String) -> Unit)? = null
    /**
     * Called with the raw URL of a tapped link in markdown text. Links never open by themselves,
     * because bindMarkdownLinks replaces their URLSpans with ClickableSpans that call this.
     */
    var onTextLinkTap: ((String) -> Unit)? = null
    /**
     * Called with a message id whenever a selectable row or bubble is clicked in multi-select
     * mode. It is reached both from the item-root listener in applyMultiSelectState and from the
     * bubble listeners set by bindMultiSelectAwareClick.
     */
    var onMessageSelectionToggle: ((String) -> Unit)? = null
    /**
     * Transcripts keyed by message id. When one is present and not blank, it takes precedence over
     * the transcript stored in the voice payload.
     */
    private var voiceTranscripts: Map<String, String> = emptyMap()

    /**
     * Stable ids let RecyclerView keep views matched to rows across the notifyDataSetChanged calls
     * that several update methods make.
     */
    init {
        setHasStableIds(true)
    }

    /**
     * Refreshes only the avatar image. The payload makes onBindViewHolder bind with avatarOnly, so
     * text measurement, media loading and listeners stay as they were.
     */
    fun updatePeerAvatar(bitmap: Bitmap?) {
        peerAvatar = bitmap
        notifyItemRangeChanged(0, itemCount, PAYLOAD_AVATAR_ONLY)
    }

    fun updateSelfAvatar(bitmap: Bitmap?) {
        selfAvatar = bitmap
        notifyItemRangeChanged(0, itemCount, PAYLOAD_AVATAR_ONLY)
    }

    /**
     * Negative input is clamped to 0. A change to 0 is recorded but clears nothing. A change to a
     * positive width empties the text caches and rebinds every row, because bubble widths, text
     * constraints and preview sizes all derive from this value. For example, going from 1080 to
     * 720 px drops all heights cached under the old constraint width, and every row is measured
     * again at 720.
     */
    fun updateAvailableWidth(widthPx: Int) {
        val next = widthPx.coerceAtLeast(0)
        if (availableWidthPx == next) {
            return
        }
        availableWidthPx = next
        if (next <= 0) {
            return
        }
        // Locks the precomputed-text cache in the same way bindCachedText does, so this eviction
        // cannot interleave with that method's get-then-put sequence.
        synchronized(precomputedTextCache) {
            precomputedTextCache.evictAll()
        }
        heightCache.clear()
        measuredWidthCache.clear()
        if (currentList.isNotEmpty()) {
            notifyDataSetChanged()
        }
    }

    /**
     * Fills the height and width caches ahead of binding, for text rows only. Other row kinds are
     * skipped, and nothing happens until a positive width is known.
     */
    fun prewarmLayoutCaches(rows: List<FriendChatTimelineRow>) {
        val widthPx = availableWidthPx.takeIf { it > 0 } ?: return
        if (rows.isEmpty()) return
        rows.forEach { row ->
            when (row) {
                is FriendChatTimelineRow.IncomingText -> prewarmTextRow(row, widthPx)
                is FriendChatTimelineRow.OutgoingText -> prewarmTextRow(row, widthPx)
                else -> Unit
            }
        }
    }

    /**
     * Stops whatever the shared controller is playing. The controller lives in the companion, so
     * this also stops playback that another adapter instance started.
     */
    fun releaseVoicePlayback() {
        voicePlaybackController.release()
    }

    /**
     * Needs a full rebind because the mode changes the click behaviour and horizontal offset of
     * every selectable row, not just one item.
     */
    fun updateMultiSelectPresentation(enabled: Boolean, selectedIds: Set<String>) {
        if (isMultiSelectMode == enabled && selectedMessageIds == selectedIds) {
            return
        }
        isMultiSelectMode = enabled
        selectedMessageIds = selectedIds
        notifyDataSetChanged()
    }

    /**
     * Skips the rebind when the new map equals the current one. Otherwise every row is rebound, so
     * voice bubbles can resize for the new transcript text.
     */
    fun updateVoiceTranscripts(transcripts: Map<String, String>) {
        if (voiceTranscripts == transcripts) {
            return
        }
        voiceTranscripts = transcripts
        notifyDataSetChanged()
    }

    /**
     * Returns true only when the flag actually changed. No rebind happens here, so rows bound
     * earlier keep the loading decision they were bound with until they are bound again.
     */
    fun updateRemoteMediaLoadingEnabled(enabled: Boolean): Boolean {
        if (remoteTimelineMediaLoadingEnabled == enabled) {
            return false
        }
        remoteTimelineMediaLoadingEnabled = enabled
        return true
    }

    /**
     * Derived from the hash of the stableId string, so a row keeps the same item id across list
     * updates as long as its stableId stays the same.
     */
    override fun getItemId(position: Int): Long = getItem(position).stableId.hashCode().toLong()

    /**
     * Has no else branch, so the when must cover every row subtype. A new subtype without a view
     * type here fails to compile.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is FriendChatTimelineRow.Time -> VIEW_TYPE_TIME
        is FriendChatTimelineRow.IncomingText -> VIEW_TYPE_INCOMING
        is FriendChatTimelineRow.OutgoingText -> VIEW_TYPE_OUTGOING
        is FriendChatTimelineRow.IncomingImage -> VIEW_TYPE_INCOMING_IMAGE
        is FriendChatTimelineRow.OutgoingImage -> VIEW_TYPE_OUTGOING_IMAGE
        is FriendChatTimelineRow.IncomingVideo -> VIEW_TYPE_INCOMING_VIDEO
        is FriendChatTimelineRow.OutgoingVideo -> VIEW_TYPE_OUTGOING_VIDEO
        is FriendChatTimelineRow.IncomingFile -> VIEW_TYPE_INCOMING_FILE
        is FriendChatTimelineRow.OutgoingFile -> VIEW_TYPE_OUTGOING_FILE
        is FriendChatTimelineRow.IncomingLocation -> VIEW_TYPE_INCOMING_LOCATION
        is FriendChatTimelineRow.OutgoingLocation -> VIEW_TYPE_OUTGOING_LOCATION
        is FriendChatTimelineRow.IncomingCall -> VIEW_TYPE_INCOMING_CALL
        is FriendChatTimelineRow.OutgoingCall -> VIEW_TYPE_OUTGOING_CALL
        is FriendChatTimelineRow.IncomingVoice -> VIEW_TYPE_INCOMING_VOICE
        is FriendChatTimelineRow.OutgoingVoice -> VIEW_TYPE_OUTGOING_VOICE
        is FriendChatTimelineRow.IncomingMergedForward -> VIEW_TYPE_INCOMING_MERGED_FORWARD
        is FriendChatTimelineRow.OutgoingMergedForward -> VIEW_TYPE_OUTGOING_MERGED_FORWARD
        is FriendChatTimelineRow.Revoked -> VIEW_TYPE_REVOKED
    }

    /**
     * Each view type inflates its own binding without attaching it to the parent. An unknown view
     * type throws, which can only happen if this table and getItemViewType fall out of step.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_TIME -> TimeViewHolder(ItemFriendChatTimeBinding.inflate(inflater, parent, false))
            VIEW_TYPE_INCOMING -> IncomingViewHolder(ItemFriendChatIncomingTextBinding.inflate(inflater, parent, false))
            VIEW_TYPE_OUTGOING -> OutgoingViewHolder(ItemFriendChatOutgoingTextBinding.inflate(inflater, parent, false))
            VIEW_TYPE_INCOMING_IMAGE -> IncomingImageViewHolder(ItemFriendChatIncomingImageBinding.inflate(inflater, parent, false))
            VIEW_TYPE_OUTGOING_IMAGE -> OutgoingImageViewHolder(ItemFriendChatOutgoingImageBinding.inflate(inflater, parent, false))
            VIEW_TYPE_INCOMING_VIDEO -> IncomingVideoViewHolder(ItemFriendChatIncomingVideoBinding.inflate(inflater, parent, false))
            VIEW_TYPE_OUTGOING_VIDEO -> OutgoingVideoViewHolder(ItemFriendChatOutgoingVideoBinding.inflate(inflater, parent, false))
            VIEW_TYPE_INCOMING_FILE -> IncomingFileViewHolder(ItemFriendChatIncomingFileBinding.inflate(inflater, parent, false))
            VIEW_TYPE_OUTGOING_FILE -> OutgoingFileViewHolder(ItemFriendChatOutgoingFileBinding.inflate(inflater, parent, false))
            VIEW_TYPE_INCOMING_LOCATION -> IncomingLocationViewHolder(ItemFriendChatIncomingLocationBinding.inflate(inflater, parent, false))
            VIEW_TYPE_OUTGOING_LOCATION -> OutgoingLocationViewHolder(ItemFriendChatOutgoingLocationBinding.inflate(inflater, parent, false))
            VIEW_TYPE_INCOMING_CALL -> IncomingCallViewHolder(ItemFriendChatIncomingCallBinding.inflate(inflater, parent, false))
            VIEW_TYPE_OUTGOING_CALL -> OutgoingCallViewHolder(ItemFriendChatOutgoingCallBinding.inflate(inflater, parent, false))
            VIEW_TYPE_INCOMING_VOICE -> IncomingVoiceViewHolder(ItemFriendChatIncomingVoiceBinding.inflate(inflater, parent, false))
            VIEW_TYPE_OUTGOING_VOICE -> OutgoingVoiceViewHolder(ItemFriendChatOutgoingVoiceBinding.inflate(inflater, parent, false))
            VIEW_TYPE_INCOMING_MERGED_FORWARD -> IncomingMergedForwardViewHolder(ItemFriendChatIncomingMergedForwardBinding.inflate(inflater, parent, false))
            VIEW_TYPE_OUTGOING_MERGED_FORWARD -> OutgoingMergedForwardViewHolder(ItemFriendChatOutgoingMergedForwardBinding.inflate(inflater, parent, false))
            VIEW_TYPE_REVOKED -> RevokedViewHolder(ItemFriendChatRevokedBinding.inflate(inflater, parent, false))
            else -> throw IllegalStateException("Unsupported viewType=$viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bind(holder, position, avatarOnly = false)
    }

    /**
     * If any payload equals the avatar constant, the bind is avatar-only. An empty payload list,
     * or payloads of other kinds only, fall back to a full bind. For example, [avatar_only, other]
     * binds only the avatar, while [other] binds everything.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        val avatarOnly = payloads.any { it == PAYLOAD_AVATAR_ONLY }
        if (payloads.isEmpty()) {
            bind(holder, position, avatarOnly = false)
        } else {
            bind(holder, position, avatarOnly)
        }
    }

    /**
     * Dispatches on the row type and casts the holder to the matching class; the cast relies on
     * onCreateViewHolder having built that holder for this row's view type. Time rows do nothing
     * in an avatar-only pass, and revoked rows always bind fully because their holder takes no
     * avatarOnly flag.
     */
    private fun bind(holder: RecyclerView.ViewHolder, position: Int, avatarOnly: Boolean) {
        when (val item = getItem(position)) {
            is FriendChatTimelineRow.Time -> if (!avatarOnly) (holder as TimeViewHolder).bind(item)
            is FriendChatTimelineRow.IncomingText -> (holder as IncomingViewHolder).bind(
                item,
                peerAvatar,
                avatarOnly,
                availableWidthPx,
                onTextMessageLongPress,
                onTextLinkTap
            )
            is FriendChatTimelineRow.OutgoingText -> (holder as OutgoingViewHolder).bind(
                item,
                selfAvatar,
                avatarOnly,
                availableWidthPx,
                onTextMessageLongPress,
                onTextLinkTap
            )
            is FriendChatTimelineRow.IncomingImage -> (holder as IncomingImageViewHolder).bind(
                item,
                peerAvatar,
                avatarOnly,
                availableWidthPx,
                remoteTimelineMediaLoadingEnabled,
                isMultiSelectMode,
                onMessageSelectionToggle,
                onImageMessageLongPress
            )
            is FriendChatTimelineRow.OutgoingImage -> (holder as OutgoingImageViewHolder).bind(
                item,
                selfAvatar,
                avatarOnly,
                availableWidthPx,
                remoteTimelineMediaLoadingEnabled,
                isMultiSelectMode,
                onMessageSelectionToggle,
                onImageMessageLongPress
            )
            is FriendChatTimelineRow.IncomingVideo -> (holder as IncomingVideoViewHolder).bind(
                item,
                peerAvatar,
                avatarOnly,
                availableWidthPx,
                remoteTimelineMediaLoadingEnabled,
                isMultiSelectMode,
                onMessageSelectionToggle,
                onVideoMessageLongPress
            )
            is FriendChatTimelineRow.OutgoingVideo -> (holder as OutgoingVideoViewHolder).bind(
                item,
                selfAvatar,
                avatarOnly,
                availableWidthPx,
                remoteTimelineMediaLoadingEnabled,
                isMultiSelectMode,
                onMessageSelectionToggle,
                onVideoMessageLongPress
            )
            is FriendChatTimelineRow.IncomingFile -> (holder as IncomingFileViewHolder).bind(
                item,
                peerAvatar,
                avatarOnly,
                isMultiSelectMode,
                onMessageSelectionToggle,
                onFileMessageLongPress
            )
            is FriendChatTimelineRow.OutgoingFile -> (holder as OutgoingFileViewHolder).bind(
                item,
                selfAvatar,
                avatarOnly,
                isMultiSelectMode,
                onMessageSelectionToggle,
                onFileMessageLongPress
            )
            is FriendChatTimelineRow.IncomingLocation -> (holder as IncomingLocationViewHolder).bind(
                item,
                peerAvatar,
                avatarOnly,
                isMultiSelectMode,
                onMessageSelectionToggle,
                onLocationMessageLongPress
            )
            is FriendChatTimelineRow.OutgoingLocation -> (holder as OutgoingLocationViewHolder).bind(
                item,
                selfAvatar,
                avatarOnly,
                isMultiSelectMode,
                onMessageSelectionToggle,
                onLocationMessageLongPress
            )
            is FriendChatTimelineRow.IncomingCall -> (holder as IncomingCallViewHolder).bind(
                item,
                peerAvatar,
                avatarOnly,
                onCallMessageLongPress
            )
            is FriendChatTimelineRow.OutgoingCall -> (holder as OutgoingCallViewHolder).bind(
                item,
                selfAvatar,
                avatarOnly,
                onCallMessageLongPress
            )
            is FriendChatTimelineRow.IncomingVoice -> (holder as IncomingVoiceViewHolder).bind(
                item,
                peerAvatar,
                avatarOnly,
                availableWidthPx,
                transcript = voiceTranscripts[item.id],
                isMultiSelectMode,
                onMessageSelectionToggle,
                onVoiceMessageLongPress
            )
            is FriendChatTimelineRow.OutgoingVoice -> (holder as OutgoingVoiceViewHolder).bind(
                item,
                selfAvatar,
                avatarOnly,
                availableWidthPx,
                transcript = voiceTranscripts[item.id],
                isMultiSelectMode,
                onMessageSelectionToggle,
                onVoiceMessageLongPress
            )
            is FriendChatTimelineRow.Revoked -> (holder as RevokedViewHolder).bind(
                item,
                onRevokedEditTap
            )
            is FriendChatTimelineRow.IncomingMergedForward -> (holder as IncomingMergedForwardViewHolder).bind(
                item,
                peerAvatar,
                avatarOnly,
                availableWidthPx,
                isMultiSelectMode,
                onMessageSelectionToggle,
                onMergedForwardTap,
                onMergedForwardLongPress
            )
            is FriendChatTimelineRow.OutgoingMergedForward -> (holder as OutgoingMergedForwardViewHolder).bind(
                item,
                selfAvatar,
                avatarOnly,
                availableWidthPx,
                isMultiSelectMode,
                onMessageSelectionToggle,
                onMergedForwardTap,
                onMergedForwardLongPress
            )
        }
        // Runs after every bind, including avatar-only ones, so each row's offset and root click
        // listener match the current multi-select mode even after a partial refresh.
        holder.itemView.applyMultiSelectState(getItem(position))
    }

    /**
     * Non-selectable rows are reset to no offset and no click listener, since a recycled view may
     * still carry the state of a selectable row. In multi-select mode, incoming messages shift
     * right by 42dp while outgoing ones stay in place, and a click on the row toggles selection
     * for its id.
     */
    private fun View.applyMultiSelectState(row: FriendChatTimelineRow) {
        val selectable = row as? FriendChatTimelineRow.SelectableMessage
        if (selectable == null) {
            translationX = 0f
            setOnClickListener(null)
            return
        }
        translationX = if (isMultiSelectMode && !selectable.isOutgoing) getDp(42).toFloat() else 0f
        if (isMultiSelectMode) {
            setOnClickListener {
                onMessageSelectionToggle?.invoke(selectable.id)
            }
        } else {
            setOnClickListener(null)
        }
    }

    
    /**
     * Binds a sent-file bubble. The file name and icon both come from payload.fileName, and taps
     * go either to selection or to the outgoing file tap handler.
     */
    private class OutgoingFileViewHolder(private val binding: ItemFriendChatOutgoingFileBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: FriendChatTimelineRow.OutgoingFile,
            avatar: Bitmap?,
            avatarOnly: Boolean,
            isMultiSelectMode: Boolean,
            onSelectionToggle: ((String) -> Unit)?,
            onLongPress: ((FriendChatTimelineRow.SelectableMessage, View) -> Unit)?
        ) {
            binding.ivAvatar.setImageBitmap(avatar)
            // In an avatar-only pass the method stops here, leaving the name, size, icon and
            // listeners bound earlier in place.
            if (avatarOnly) return
            binding.tvFileName.text = item.payload.fileName
            // A blank or whitespace-only fileSize string falls back to FileIconHelper.formatSize
            // on the raw byte count.
            val sizeText = item.payload.fileSize.ifBlank { FileIconHelper.formatSize(item.payload.fileBytes) }
            binding.tvFileSize.text = sizeText
            FileIconHelper.loadIcon(binding.ivFileIcon, item.payload.fileName)
            // The click goes to selection toggling in multi-select mode and to the file tap
            // handler otherwise. The mode is captured when the listener is set, which is one
            // reason mode changes rebind every row.
            binding.fileBubble.bindMultiSelectAwareClick(isMultiSelectMode, item.id, onSelectionToggle, View.OnClickListener { OutgoingFileTapHandler(item)(it) })
            // Returning true consumes the long press, so it does not also turn into a click, even
            // when no callback is set.
            binding.fileBubble.setOnLongClickListener {
                onLongPress?.invoke(item, binding.fileBubble)
                true
            }
        }
    }

    /**
     * Same flow as the sent-file holder, bound to the incoming layout and the incoming file tap
     * handler.
     */
    private class IncomingFileViewHolder(private val binding: ItemFriendChatIncomingFileBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: FriendChatTimelineRow.IncomingFile,
            avatar: Bitmap?,
            avatarOnly: Boolean,
            isMultiSelectMode: Boolean,
            onSelectionToggle: ((String) -> Unit)?,
            onLongPress: ((FriendChatTimelineRow.SelectableMessage, View) -> Unit)?
        ) {
            binding.ivAvatar.setImageBitmap(avatar)
            if (avatarOnly) return
            binding.tvFileName.text = item.payload.fileName
            val sizeText = item.payload.fileSize.ifBlank { FileIconHelper.formatSize(item.payload.fileBytes) }
            binding.tvFileSize.text = sizeText
            FileIconHelper.loadIcon(binding.ivFileIcon, item.payload.fileName)
            binding.fileBubble.bindMultiSelectAwareClick(isMultiSelectMode, item.id, onSelectionToggle, View.OnClickListener { IncomingFileTapHandler(item)(it) })
            binding.fileBubble.setOnLongClickListener {
                onLongPress?.invoke(item, binding.fileBubble)
                true
            }
        }
    }

    
    /**
     * Binds a sent voice bubble. The bubble width is computed first, then the quote and transcript
     * blocks are sized from it, then the playback state is restored.
     */
    private class OutgoingVoiceViewHolder(private val binding: ItemFriendChatOutgoingVoiceBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: FriendChatTimelineRow.OutgoingVoice,
            avatar: Bitmap?,
            avatarOnly: Boolean,
            availableWidthPx: Int,
            transcript: String?,
            isMultiSelectMode: Boolean,
            onSelectionToggle: ((String) -> Unit)?,
            onLongPress: ((FriendChatTimelineRow.SelectableMessage, View) -> Unit)?
        ) {
            binding.ivAvatar.setImageBitmap(avatar)
            if (avatarOnly) return
            // Waveform colour for sent voice bubbles. bindVoicePlayback writes it to the waveform
            // view before asking the controller for the playback state.
            val primaryColor = -1
            // Rounds the duration up to whole seconds, with a minimum of 1. For example, 1500 ms
            // shows as 2″ and 0 ms shows as 1″.
            val seconds = durationSeconds(item.payload.durationMs)
            // Prefers the adapter-supplied transcript after trimming. If that is null or blank,
            // the payload's own trimmed transcript is used, and an empty result later hides the
            // transcript block.
            val displayTranscript = transcript?.trim().orEmpty().ifBlank { item.payload.transcript?.trim().orEmpty() }
            // Must be set before updateVoiceBubbleWidth, which measures this view's current text
            // to size the bubble.
            binding.tvDuration.text = "$seconds″"
            // Sets voiceBubble's layout width, which the quote and transcript calls below read
            // back. Placing those calls before this one would size their text against whatever
            // width the recycled view last had.
            updateVoiceBubbleWidth(
                view = binding.voiceBubble,
                seconds = seconds,
                transcript = displayTranscript,
                quote = item.quote,
                availableWidthPx = availableWidthPx,
                durationView = binding.tvDuration,
                quoteSenderView = binding.tvQuoteSender,
                quotePreviewView = binding.tvQuotePreview,
                transcriptTitleView = binding.tvTranscriptTitle,
                transcriptTextView = binding.tvTranscriptText
            )
            // The text constraint is the bubble width minus 49dp, and never below 40dp. For
            // example, at density 3 with a 360 px bubble it is 360 − 147 = 213 px.
            bindQuoteBlock(
                container = binding.quoteContainer,
                senderView = binding.tvQuoteSender,
                previewView = binding.tvQuotePreview,
                quote = item.quote,
                stableId = item.stableId,
                textConstraintWidthPx = (binding.voiceBubble.layoutParams.width - getDp(49)).coerceAtLeast(getDp(40))
            )
            bindTranscriptBlock(
                container = binding.transcriptContainer,
                textView = binding.tvTranscriptText,
                stableId = item.stableId,
                transcript = displayTranscript,
                textConstraintWidthPx = (binding.voiceBubble.layoutParams.width - getDp(49)).coerceAtLeast(getDp(40))
            )
            // Restores either the play icon or the live waveform for this row from the shared
            // controller, and installs the tap that starts or stops playback.
            bindVoicePlayback(
                stableId = item.stableId,
                messageId = item.id,
                payload = item.payload,
                bubbleView = binding.voiceBubble,
                iconView = binding.ivPlayIcon,
                waveformView = binding.waveformView,
                primaryColor = primaryColor,
                isMultiSelectMode = isMultiSelectMode,
                onSelectionToggle = onSelectionToggle
            )
            binding.voiceBubble.setOnLongClickListener {
                onLongPress?.invoke(item, binding.voiceBubble)
                true
            }
        }
    }

    /**
     * Mirrors the sent voice holder with a different waveform colour and the incoming layout. The
     * same order applies: duration text, then bubble width, then quote and transcript widths
     * derived from that width.
     */
    private class IncomingVoiceViewHolder(private val binding: ItemFriendChatIncomingVoiceBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: FriendChatTimelineRow.IncomingVoice,
            avatar: Bitmap?,
            avatarOnly: Boolean,
            availableWidthPx: Int,
            transcript: String?,
            isMultiSelectMode: Boolean,
            onSelectionToggle: ((String) -> Unit)?,
            onLongPress: ((FriendChatTimelineRow.SelectableMessage, View) -> Unit)?
        ) {
            binding.ivAvatar.setImageBitmap(avatar)
            if (avatarOnly) return
            val seconds = durationSeconds(item.payload.durationMs)
            val displayTranscript = transcript?.trim().orEmpty().ifBlank { item.payload.transcript?.trim().orEmpty() }
            binding.tvDuration.text = "$seconds″"
            updateVoiceBubbleWidth(
                view = binding.voiceBubble,
                seconds = seconds,
                transcript = displayTranscript,
                quote = item.quote,
                availableWidthPx = availableWidthPx,
                durationView = binding.tvDuration,
                quoteSenderView = binding.tvQuoteSender,
                quotePreviewView = binding.tvQuotePreview,
                transcriptTitleView = binding.tvTranscriptTitle,
                transcriptTextView = binding.tvTranscriptText
            )
            bindQuoteBlock(
                container = binding.quoteContainer,
                senderView = binding.tvQuoteSender,
                previewView = binding.tvQuotePreview,
                quote = item.quote,
                stableId = item.stableId,
                textConstraintWidthPx = (binding.voiceBubble.layoutParams.width - getDp(49)).coerceAtLeast(getDp(40))
            )
            bindTranscriptBlock(
                container = binding.transcriptContainer,
                textView = binding.tvTranscriptText,
                stableId = item.stableId,
                transcript = displayTranscript,
                textConstraintWidthPx = (binding.voiceBubble.layoutParams.width - getDp(49)).coerceAtLeast(getDp(40))
            )
            bindVoicePlayback(
                stableId = item.stableId,
                messageId = item.id,
                payload = item.payload,
                bubbleView = binding.voiceBubble,
                iconView = binding.ivPlayIcon,
                waveformView = binding.waveformView,
                primaryColor = -11366411,
                isMultiSelectMode = isMultiSelectMode,
                onSelectionToggle = onSelectionToggle
            )
            binding.voiceBubble.setOnLongClickListener {
                onLongPress?.invoke(item, binding.voiceBubble)
                true
            }
        }
    }

    /**
     * Binds a sent merged-forward card. The width is clamped to a narrow fixed range, and up to
     * three flattened preview lines are shown under the title.
     */
    private class OutgoingMergedForwardViewHolder(private val binding: ItemFriendChatOutgoingMergedForwardBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: FriendChatTimelineRow.OutgoingMergedForward,
            selfAvatar: Bitmap?,
            avatarOnly: Boolean,
            availableWidthPx: Int,
            isMultiSelectMode: Boolean,
            onSelectionToggle: ((String) -> Unit)?,
            onMergedForwardTap: ((String, String) -> Unit)?,
            onMergedForwardLongPress: ((FriendChatTimelineRow.SelectableMessage, View) -> Unit)?
        ) {
            binding.ivAvatar.setImageBitmap(selfAvatar)
            if (avatarOnly) return
            // The width depends only on the available width, never on the title or preview text.
            // The clamp is in updateMergedForwardBubbleWidth.
            updateMergedForwardBubbleWidth(binding.mergedForwardBubble, availableWidthPx)
            bindMergedForwardContent(
                titleView = binding.tvTitle,
                line1View = binding.tvLine1,
                line2View = binding.tvLine2,
                line3View = binding.tvLine3,
                title = item.title,
                previewLines = item.previewLines
            )
            // A tap opens the merged content through onMergedForwardTap via the tap handler,
            // unless multi-select mode turns the click into a selection toggle.
            binding.mergedForwardBubble.bindMultiSelectAwareClick(
                isMultiSelectMode = isMultiSelectMode,
                messageId = item.id,
                onSelectionToggle = onSelectionToggle,
                onNormalClick = View.OnClickListener { OutgoingMergedForwardTapHandler(onMergedForwardTap, item)(it) }
            )
            binding.mergedForwardBubble.setOnLongClickListener {
                onMergedForwardLongPress?.invoke(item, binding.mergedForwardBubble)
                true
            }
        }
    }

    /**
     * Same steps as the sent merged-forward holder, bound with the peer avatar and the incoming
     * tap handler.
     */
    private class IncomingMergedForwardViewHolder(private val binding: ItemFriendChatIncomingMergedForwardBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: FriendChatTimelineRow.IncomingMergedForward,
            peerAvatar: Bitmap?,
            avatarOnly: Boolean,
            availableWidthPx: Int,
            isMultiSelectMode: Boolean,
            onSelectionToggle: ((String) -> Unit)?,
            onMergedForwardTap: ((String, String) -> Unit)?,
            onMergedForwardLongPress: ((FriendChatTimelineRow.SelectableMessage, View) -> Unit)?
        ) {
            binding.ivAvatar.setImageBitmap(peerAvatar)
            if (avatarOnly) return
            updateMergedForwardBubbleWidth(binding.mergedForwardBubble, availableWidthPx)
            bindMergedForwardContent(
                titleView = binding.tvTitle,
                line1View = binding.tvLine1,
                line2View = binding.tvLine2,
                line3View = binding.tvLine3,
                title = item.title,
                previewLines = item.previewLines
            )
            binding.mergedForwardBubble.bindMultiSelectAwareClick(
                isMultiSelectMode = isMultiSelectMode,
                messageId = item.id,
                onSelectionToggle = onSelectionToggle,
                onNormalClick = View.OnClickListener { IncomingMergedForwardTapHandler(onMergedForwardTap, item)(it) }
            )
            binding.mergedForwardBubble.setOnLongClickListener {
                onMergedForwardLongPress?.invoke(item, binding.mergedForwardBubble)
                true
            }
        }
    }

    /**
     * Binds a sent location card from the payload's name and address, and leaves the map image to
     * LocationPreviewHelper.
     */
    private class OutgoingLocationViewHolder(private val binding: ItemFriendChatOutgoingLocationBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: FriendChatTimelineRow.OutgoingLocation,
            avatar: Bitmap?,
            avatarOnly: Boolean,
            isMultiSelectMode: Boolean,
            onSelectionToggle: ((String) -> Unit)?,
            onLongPress: ((FriendChatTimelineRow.SelectableMessage, View) -> Unit)?
        ) {
            binding.ivAvatar.setImageBitmap(avatar)
            if (avatarOnly) return
            binding.tvTitle.text = item.payload.name
            binding.tvSubtitle.text = item.payload.address
            LocationPreviewHelper.loadPreview(binding.ivMapPreview, item.payload)
            // In multi-select mode the click toggles selection; otherwise it reaches the location
            // tap handler.
            binding.locationBubble.bindMultiSelectAwareClick(isMultiSelectMode, item.id, onSelectionToggle, View.OnClickListener { OutgoingLocationTapHandler(item)(it) })
            binding.locationBubble.setOnLongClickListener {
                onLongPress?.invoke(item, binding.locationBubble)
                true
            }
        }
    }

    private class IncomingLocationViewHolder(private val binding: ItemFriendChatIncomingLocationBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: FriendChatTimelineRow.IncomingLocation,
            avatar: Bitmap?,
            avatarOnly: Boolean,
            isMultiSelectMode: Boolean,
            onSelectionToggle: ((String) -> Unit)?,
            onLongPress: ((FriendChatTimelineRow.SelectableMessage, View) -> Unit)?
        ) {
            binding.ivAvatar.setImageBitmap(avatar)
            if (avatarOnly) return
            binding.tvTitle.text = item.payload.name
            binding.tvSubtitle.text = item.payload.address
            LocationPreviewHelper.loadPreview(binding.ivMapPreview, item.payload)
            binding.locationBubble.bindMultiSelectAwareClick(isMultiSelectMode, item.id, onSelectionToggle, View.OnClickListener { IncomingLocationTapHandler(item)(it) })
            binding.locationBubble.setOnLongClickListener {
                onLongPress?.invoke(item, binding.locationBubble)
                true
            }
        }
    }

    /**
     * Call rows take no multi-select arguments here. Their selection click comes only from
     * applyMultiSelectState on the item root.
     */
    private class OutgoingCallViewHolder(private val binding: ItemFriendChatOutgoingCallBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: FriendChatTimelineRow.OutgoingCall,
            avatar: Bitmap?,
            avatarOnly: Boolean,
            onLongPress: ((FriendChatTimelineRow.SelectableMessage, View) -> Unit)?
        ) {
            binding.ivAvatar.setImageBitmap(avatar)
            if (avatarOnly) return
            binding.tvCallStatus.text = item.displayText
            // The tint differs between sent and received call rows. The SVG is decoded and
            // rendered again on every full bind.
            loadCallIcon(binding.ivCallIcon, item.mediaMode, -11711155)
            binding.callBubble.setOnLongClickListener {
                onLongPress?.invoke(item, binding.callBubble)
                true
            }
        }
    }

    private class IncomingCallViewHolder(private val binding: ItemFriendChatIncomingCallBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: FriendChatTimelineRow.IncomingCall,
            avatar: Bitmap?,
            avatarOnly: Boolean,
            onLongPress: ((FriendChatTimelineRow.SelectableMessage, View) -> Unit)?
        ) {
            binding.ivAvatar.setImageBitmap(avatar)
            if (avatarOnly) return
            binding.tvCallStatus.text = item.displayText
            loadCallIcon(binding.ivCallIcon, item.mediaMode, -14737633)
            binding.callBubble.setOnLongClickListener {
                onLongPress?.invoke(item, binding.callBubble)
                true
            }
        }
    }

    /**
     * Binds a received image. The computed preview size is applied to the image view itself,
     * whereas the sent-image holder sizes its surrounding bubble.
     */
    private class IncomingImageViewHolder(private val binding: ItemFriendChatIncomingImageBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: FriendChatTimelineRow.IncomingImage,
            avatar: Bitmap?,
            avatarOnly: Boolean,
            availableWidthPx: Int,
            allowRemoteLoad: Boolean,
            isMultiSelectMode: Boolean,
            onSelectionToggle: ((String) -> Unit)?,
            onLongPress: ((FriendChatTimelineRow.SelectableMessage, View) -> Unit)?
        ) {
            binding.ivAvatar.setImageBitmap(avatar)
            if (avatarOnly) return
            // Uses the local preview bitmap's dimensions if one is available, otherwise the
            // payload's pixel size. The mapping from those dimensions to an on-screen box is in
            // computePreviewSize.
            val size = computePreviewSize(item.payload, availableWidthPx)
            binding.ivPreview.layoutParams = binding.ivPreview.layoutParams.apply {
                width = size.first
                height = size.second
            }
            MediaPreviewLoader.load(binding.ivPreview, item.id, item.payload, allowRemoteLoad)
            binding.ivPreview.bindMultiSelectAwareClick(isMultiSelectMode, item.id, onSelectionToggle, View.OnClickListener { IncomingImageTapHandler(item)(it) })
            binding.ivPreview.setOnLongClickListener {
                onLongPress?.invoke(item, binding.ivPreview)
                true
            }
        }
    }

    /**
     * Binds a received video and applies the computed size to videoBubble rather than to the
     * preview image view.
     */
    private class IncomingVideoViewHolder(private val binding: ItemFriendChatIncomingVideoBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: FriendChatTimelineRow.IncomingVideo,
            avatar: Bitmap?,
            avatarOnly: Boolean,
            availableWidthPx: Int,
            allowRemoteLoad: Boolean,
            isMultiSelectMode: Boolean,
            onSelectionToggle: ((String) -> Unit)?,
            onLongPress: ((FriendChatTimelineRow.SelectableMessage, View) -> Unit)?
        ) {
            binding.ivAvatar.setImageBitmap(avatar)
            if (avatarOnly) return
            val size = computePreviewSize(item.payload, availableWidthPx)
            binding.videoBubble.layoutParams = binding.videoBubble.layoutParams.apply {
                width = size.first
                height = size.second
            }
            VideoPreviewLoader.load(binding.ivPreview, item.id, item.payload, allowRemoteLoad)
            binding.videoBubble.bindMultiSelectAwareClick(isMultiSelectMode, item.id, onSelectionToggle, View.OnClickListener { IncomingVideoTapHandler(item)(it) })
            binding.videoBubble.setOnLongClickListener {
                onLongPress?.invoke(item, binding.videoBubble)
                true
            }
        }
    }

    /**
     * Binds a sent image. It adds a sending overlay on top of the same sizing and loading steps
     * the received holder uses.
     */
    private class OutgoingImageViewHolder(private val binding: ItemFriendChatOutgoingImageBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: FriendChatTimelineRow.OutgoingImage,
            avatar: Bitmap?,
            avatarOnly: Boolean,
            availableWidthPx: Int,
            allowRemoteLoad: Boolean,
            isMultiSelectMode: Boolean,
            onSelectionToggle: ((String) -> Unit)?,
            onLongPress: ((FriendChatTimelineRow.SelectableMessage, View) -> Unit)?
        ) {
            binding.ivAvatar.setImageBitmap(avatar)
            if (avatarOnly) return
            val size = computePreviewSize(item.payload, availableWidthPx)
            binding.imageBubble.layoutParams = binding.imageBubble.layoutParams.apply {
                width = size.first
                height = size.second
            }
            MediaPreviewLoader.load(binding.ivPreview, item.id, item.payload, allowRemoteLoad)
            // Shown only while the row reports it is still sending, and hidden otherwise, so a
            // recycled holder does not keep an earlier row's overlay.
            binding.loadingOverlay.visibility = if (item.isSending) View.VISIBLE else View.GONE
            binding.imageBubble.bindMultiSelectAwareClick(isMultiSelectMode, item.id, onSelectionToggle, View.OnClickListener { OutgoingImageTapHandler(item)(it) })
            binding.imageBubble.setOnLongClickListener {
                onLongPress?.invoke(item, binding.imageBubble)
                true
            }
        }
    }

    private class OutgoingVideoViewHolder(private val binding: ItemFriendChatOutgoingVideoBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: FriendChatTimelineRow.OutgoingVideo,
            avatar: Bitmap?,
            avatarOnly: Boolean,
            availableWidthPx: Int,
            allowRemoteLoad: Boolean,
            isMultiSelectMode: Boolean,
            onSelectionToggle: ((String) -> Unit)?,
            onLongPress: ((FriendChatTimelineRow.SelectableMessage, View) -> Unit)?
        ) {
            binding.ivAvatar.setImageBitmap(avatar)
            if (avatarOnly) return
            val size = computePreviewSize(item.payload, availableWidthPx)
            binding.videoBubble.layoutParams = binding.videoBubble.layoutParams.apply {
                width = size.first
                height = size.second
            }
            VideoPreviewLoader.load(binding.ivPreview, item.id, item.payload, allowRemoteLoad)
            binding.loadingOverlay.visibility = if (item.isSending) View.VISIBLE else View.GONE
            binding.videoBubble.bindMultiSelectAwareClick(isMultiSelectMode, item.id, onSelectionToggle, View.OnClickListener { OutgoingVideoTapHandler(item)(it) })
            binding.videoBubble.setOnLongClickListener {
                onLongPress?.invoke(item, binding.videoBubble)
                true
            }
        }
    }

    /**
     * Shows the revoke notice and, when there is text to restore, an edit action that reports the
     * row's id.
     */
    private class RevokedViewHolder(private val binding: ItemFriendChatRevokedBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: FriendChatTimelineRow.Revoked,
            onEditTap: ((String) -> Unit)?
        ) {
            binding.tvHint.text = item.displayText
            // The edit action appears only when editable text exists and is not blank.
            val canShowEdit = item.editableText != null && !item.editableText.isBlank()
            binding.tvEdit.visibility = if (canShowEdit) View.VISIBLE else View.GONE
            // Clearing the listener first matters because holders are recycled. Without it, a row
            // with no edit text could keep the listener from an earlier row.
            binding.tvEdit.setOnClickListener(null)
            if (canShowEdit) {
                binding.tvEdit.setOnClickListener {
                    onEditTap?.invoke(item.id)
                }
            }
        }
    }

    // ─── 文本消息 ViewHolder ───
    private class OutgoingViewHolder(private val binding: ItemFriendChatOutgoingTextBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * Binds a sent text message: markdown body, optional quote block, a bottom margin that
         * depends on the quote, and the long-press listener.
         */
        fun bind(
            item: FriendChatTimelineRow.OutgoingText,
            avatar: Bitmap?,
            avatarOnly: Boolean,
            availableWidthPx: Int,
            onLongPress: ((FriendChatTimelineRow.TextMessage, View) -> Unit)?,
            onTextLinkTap: ((String) -> Unit)?
        ) {
            // Full binds only. The avatar is set after this block in both modes.
            if (!avatarOnly) {
                // Resets the bubble to wrap-content, since a recycled bubble view may still hold a
                // fixed width from an earlier bind.
                binding.messageBubble.resetBubbleWidth()
                val bubbleConstraintWidth = maxBubbleWidthPx(availableWidthPx)
                // The body text is limited to the maximum bubble width minus 28dp, and to at least
                // 40dp. For example, at density 3 with a 678 px bubble limit, the text may use 678
                // − 84 = 594 px.
                bindMarkdownText(
                    binding.tvMessage,
                    item.stableId,
                    item.text,
                    (bubbleConstraintWidth - getDp(28)).coerceAtLeast(getDp(40)),
                    onTextLinkTap
                )
                // 引用块
                bindQuoteBlock(
                    container = binding.quoteContainer,
                    senderView = binding.tvQuoteSender,
                    previewView = binding.tvQuotePreview,
                    quote = item.quote,
                    stableId = item.stableId,
                    textConstraintWidthPx = (bubbleConstraintWidth - getDp(49)).coerceAtLeast(getDp(40))
                )
                // 有引用块时消息文本底部间距清零
                updateBodyBottomMargin(binding.tvMessage, item.quote != null)
                binding.messageBubble.setOnLongClickListener {
                    onLongPress?.invoke(item, binding.messageBubble)
                    true
                }
            }
            binding.ivAvatar.setImageBitmap(avatar)
        }
    }

    /**
     * Same steps as the sent text holder, using the peer avatar and the incoming layout.
     */
    private class IncomingViewHolder(private val binding: ItemFriendChatIncomingTextBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: FriendChatTimelineRow.IncomingText,
            avatar: Bitmap?,
            avatarOnly: Boolean,
            availableWidthPx: Int,
            onLongPress: ((FriendChatTimelineRow.TextMessage, View) -> Unit)?,
            onTextLinkTap: ((String) -> Unit)?
        ) {
            if (!avatarOnly) {
                binding.messageBubble.resetBubbleWidth()
                val bubbleConstraintWidth = maxBubbleWidthPx(availableWidthPx)
                bindMarkdownText(
                    binding.tvMessage,
                    item.stableId,
                    item.text,
                    (bubbleConstraintWidth - getDp(28)).coerceAtLeast(getDp(40)),
                    onTextLinkTap
                )
                // 引用块
                bindQuoteBlock(
                    container = binding.quoteContainer,
                    senderView = binding.tvQuoteSender,
                    previewView = binding.tvQuotePreview,
                    quote = item.quote,
                    stableId = item.stableId,
                    textConstraintWidthPx = (bubbleConstraintWidth - getDp(49)).coerceAtLeast(getDp(40))
                )
                // Called after bindQuoteBlock, and uses the same quote check that decides whether
                // the quote container is shown.
                updateBodyBottomMargin(binding.tvMessage, item.quote != null)
                binding.messageBubble.setOnLongClickListener {
                    onLongPress?.invoke(item, binding.messageBubble)
                    true
                }
            }
            binding.ivAvatar.setImageBitmap(avatar)
        }
    }

    private class TimeViewHolder(private val binding: ItemFriendChatTimeBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(item: FriendChatTimelineRow.Time) {
            binding.tvTime.text = item.text
        }
    }

    /**
     * Identity is the stableId. Content is compared with equals, so any changed field produces a
     * change event and a rebind of that row.
     */
    private object DiffCallback : DiffUtil.ItemCallback<FriendChatTimelineRow>() {
        override fun areItemsTheSame(
            oldItem: FriendChatTimelineRow,
            newItem: FriendChatTimelineRow
        ): Boolean = oldItem.stableId == newItem.stableId

        override fun areContentsTheSame(
            oldItem: FriendChatTimelineRow,
            newItem: FriendChatTimelineRow
        ): Boolean = oldItem == newItem
    }

    /**
     * Everything here is shared by every adapter instance in the process, including the text
     * caches and the voice controller.
     */
    companion object {
        private const val CHAT_EXTRA_FRIEND_ID = "extra_friend_id"
        private const val CHAT_EXTRA_CONVERSATION_ID = "extra_conversation_id"
        private const val CHAT_EXTRA_TITLE = "extra_title"
        /**
         * The partial-bind payload sent by the avatar update methods. onBindViewHolder matches it
         * by equality.
         */
        private const val PAYLOAD_AVATAR_ONLY = "avatar_only"
        private const val PAYLOAD_MEDIA_RELOAD = "media_reload"
        private const val TIMELINE_DEBUG_TAG = "FriendChatScroll"
        private const val TIMELINE_DEBUG_LOGS = false

        // ViewType 常量
        private const val VIEW_TYPE_TIME = 0
        private const val VIEW_TYPE_INCOMING = 1
        private const val VIEW_TYPE_OUTGOING = 2
        private const val VIEW_TYPE_INCOMING_IMAGE = 3
        private const val VIEW_TYPE_OUTGOING_IMAGE = 4
        private const val VIEW_TYPE_INCOMING_VIDEO = 5
        private const val VIEW_TYPE_OUTGOING_VIDEO = 6
        private const val VIEW_TYPE_INCOMING_FILE = 7
        private const val VIEW_TYPE_OUTGOING_FILE = 8
        private const val VIEW_TYPE_INCOMING_LOCATION = 9
        private const val VIEW_TYPE_OUTGOING_LOCATION = 10
        private const val VIEW_TYPE_INCOMING_CALL = 11
        private const val VIEW_TYPE_OUTGOING_CALL = 12
        private const val VIEW_TYPE_INCOMING_VOICE = 13
        private const val VIEW_TYPE_OUTGOING_VOICE = 14
        private const val VIEW_TYPE_INCOMING_MERGED_FORWARD = 15
        private const val VIEW_TYPE_OUTGOING_MERGED_FORWARD = 16
        private const val VIEW_TYPE_REVOKED = 17
        /**
         * One controller for the whole process. It holds a single player and stops the current one
         * before starting another, so only one voice message plays at a time across every list
         * using this adapter.
         */
        internal val voicePlaybackController = VoicePlaybackController()

        // ──────────────────────────────────────────────
        // 以下为辅助方法
        // ──────────────────────────────────────────────

        private val precomputedTextCache = LruCache<String, PrecomputedTextCompat>(160)
        /**
         * Estimated text heights, keyed by row id, text and constraint width. Unlike the two LRU
         * caches, which hold at most 160 entries each, this map and the width map have no size
         * limit and are cleared only when a new positive width arrives.
         */
        private val heightCache = ConcurrentHashMap<String, Int>()
        /**
         * Measured widths of wrapped text, keyed by the text, the text size in px and the maximum
         * width.
         */
        private val measuredWidthCache = ConcurrentHashMap<String, Int>()

        /**
         * Parsed markdown keyed by the raw text alone, so identical text in different rows shares
         * one Spanned.
         */
        private val markdownTextCache = LruCache<String, Spanned>(160)

        /**
         * The mode is captured when the listener is created, not read at click time. The listener
         * is therefore only correct until the next full rebind, which every mode change triggers.
         */
        private fun View.bindMultiSelectAwareClick(
            isMultiSelectMode: Boolean,
            messageId: String,
            onSelectionToggle: ((String) -> Unit)?,
            onNormalClick: View.OnClickListener
        ) {
            setOnClickListener {
                if (isMultiSelectMode) {
                    onSelectionToggle?.invoke(messageId)
                } else {
                    onNormalClick.onClick(it)
                }
            }
        }

        /**
         * Skips the reassignment, and the layout request it causes, when the width is already the
         * requested value.
         */
        private fun updateBubbleWidth(view: View, widthPx: Int) {
            val params = view.layoutParams
            if (params.width != widthPx) {
                params.width = widthPx
                view.layoutParams = params
            }
        }

        /**
         * Same no-op check for wrap-content, so rebinding an unchanged bubble causes no layout
         * request.
         */
        private fun View.resetBubbleWidth() {
            val params = layoutParams
            if (params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                layoutParams = params
            }
        }

        /**
         * Clamps the available width minus 170dp into the range 200dp to 220dp. For example, at
         * density 3 with 1080 px: 1080 − 510 = 570, raised to 600 (200dp), which is under 660
         * (220dp), so the bubble is 600 px wide.
         */
        private fun updateMergedForwardBubbleWidth(view: View, availableWidthPx: Int) {
            val width = minOf(
                getDp(220),
                maxOf(
                    getDp(200),
                    availableWidthPx - getDp(170)
                )
            )
            updateBubbleWidth(view, width)
        }

        /**
         * Fills three fixed line slots. Preview entries past index 2 are ignored, and missing
         * entries hide their slot.
         */
        private fun bindMergedForwardContent(
            titleView: TextView,
            line1View: TextView,
            line2View: TextView,
            line3View: TextView,
            title: String,
            previewLines: List<String>
        ) {
            titleView.text = title
            bindMergedForwardLine(line1View, previewLines.getOrNull(0))
            bindMergedForwardLine(line2View, previewLines.getOrNull(1))
            bindMergedForwardLine(line3View, previewLines.getOrNull(2))
        }

        /**
         * Carriage returns and newlines become spaces, runs of whitespace collapse to a single
         * space, and the result is trimmed; for example, "  Hi\r\n  there " becomes "Hi there". A
         * null or whitespace-only line ends up empty, and the view is hidden.
         */
        private fun bindMergedForwardLine(view: TextView, rawLine: String?) {
            val formatted = rawLine
                ?.replace("\r", " ")
                ?.replace("\n", " ")
                ?.replace(Regex("\\s+"), " ")
                ?.trim()
                .orEmpty()
            view.text = formatted
            view.visibility = if (formatted.isEmpty()) View.GONE else View.VISIBLE
        }

        /**
         * Returns the widest laid-out line, rounded up and capped at maxWidthPx; for example,
         * lines of 120.3 px and 87.9 px with a 300 px cap give 121. Empty text returns 0 without
         * touching the cache, and every other result is cached under the text, size and width.
         */
        private fun measuredTextWidth(
            text: CharSequence,
            textSizePx: Float,
            maxWidthPx: Int
        ): Int {
            if (text.isEmpty()) return 0
            val key = "$text#$textSizePx#$maxWidthPx"
            measuredWidthCache[key]?.let { return it }
            val paint = TextPaint().apply {
                this.textSize = textSizePx
                isAntiAlias = true
            }
            // StaticLayout wraps at maxWidthPx, so multi-line text reports the width of its
            // longest wrapped line rather than its full unwrapped length.
            val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, maxWidthPx)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .build()
            var width = 0f
            for (i in 0 until layout.lineCount) {
                width = maxOf(width, layout.getLineWidth(i))
            }
            val result = ceil(minOf(width, maxWidthPx.toFloat())).toInt()
            measuredWidthCache[key] = result
            return result
        }

        /**
         * Builds a throwaway layout at the given width and text size and returns its pixel height
         * plus the caller's vertical padding. Nothing is cached here; callers store the result.
         */
        private fun estimateHeight(
            text: CharSequence,
            textSizePx: Float,
            maxWidthPx: Int,
            verticalPadding: Int
        ): Int {
            val paint = TextPaint().apply {
                this.textSize = textSizePx
                isAntiAlias = true
            }
            val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, maxWidthPx)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .build()
            return layout.height + verticalPadding
        }

        /**
         * Estimates the height from the parsed spans, not the raw markdown. The cache key includes
         * the text and the width, so edited text or a new width gets its own entry. The estimate
         * becomes minHeight, so the text view is at least that tall, and maxWidth makes the text
         * wrap at the same width the estimate assumed.
         */
        private fun bindMarkdownText(
            view: TextView,
            stableId: String,
            text: String,
            textConstraintWidthPx: Int,
            onTextLinkTap: ((String) -> Unit)?
        ) {
            val spanned = markdownSpanned(text)
            val cacheKey = "$stableId#md#$text#$textConstraintWidthPx"
            val preheatHeight = heightCache[cacheKey] ?: run {
                estimateHeight(spanned, view.textSize, textConstraintWidthPx, view.paddingTop + view.paddingBottom)
                    .also { heightCache[cacheKey] = it }
            }
            view.maxWidth = textConstraintWidthPx
            view.minWidth = 0
            view.minHeight = preheatHeight
            bindMarkdownLinks(view, spanned, onTextLinkTap)
        }

        /**
         * Copies the spans into a mutable builder and replaces each URLSpan with a ClickableSpan
         * over the same range and flags. Taps then report the URL to onTextLinkTap instead of
         * opening it.
         */
        private fun bindMarkdownLinks(
            textView: TextView,
            text: Spanned,
            onTextLinkTap: ((String) -> Unit)?
        ) {
            val spannable = SpannableStringBuilder(text)
            val urlSpans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
            for (span in urlSpans) {
                val start = spannable.getSpanStart(span)
                val end = spannable.getSpanEnd(span)
                val flags = spannable.getSpanFlags(span)
                val url = span.url
                spannable.removeSpan(span)
                // 链接点击交给外部回调处理，下划线只保留原文本中已有的
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        onTextLinkTap?.invoke(url)
                    }

                    // Suppresses the underline that ClickableSpan draws by default.
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.isUnderlineText = false
                    }
                }, start, end, flags)
                // Adds an underline back only where the source text already had an UnderlineSpan
                // within the link's range. Reading from text rather than spannable means only the
                // original spans count.
                val underlineSpans = text.getSpans(start, end, UnderlineSpan::class.java)
                if (underlineSpans.isNotEmpty()) {
                    spannable.setSpan(UnderlineSpan(), start, end, flags)
                }
            }
            // The intercepting movement method handles taps, and the transparent highlight keeps
            // the link range from showing a selection colour while pressed.
            textView.setText(spannable, TextView.BufferType.SPANNABLE)
            textView.movementMethod = InterceptingLinkMovementMethod
            textView.highlightColor = Color.TRANSPARENT
        }

        /**
         * Maps a touch point to a character offset by removing the padding and adding the scroll
         * offset, then looks up clickable spans at that offset. Down and up events over a link are
         * consumed, and the link fires only on up; every other event goes to LinkMovementMethod.
         */
        private object InterceptingLinkMovementMethod : LinkMovementMethod() {
            override fun onTouchEvent(
                widget: TextView,
                buffer: Spannable,
                event: MotionEvent
            ): Boolean {
                val action = event.action
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                    val x = (event.x - widget.totalPaddingLeft + widget.scrollX).toInt()
                    val y = (event.y - widget.totalPaddingTop + widget.scrollY).toInt()
                    // Before the first layout pass there is no Layout to hit-test, so the event
                    // falls through to the default handling.
                    val layout = widget.layout ?: return super.onTouchEvent(widget, buffer, event)
                    val line = layout.getLineForVertical(y)
                    val off = layout.getOffsetForHorizontal(line, x.toFloat())
                    val links = buffer.getSpans(off, off, ClickableSpan::class.java)
                    if (links.isNotEmpty()) {
                        if (action == MotionEvent.ACTION_UP) {
                            links[0].onClick(widget)
                        }
                        return true
                    }
                }
                return super.onTouchEvent(widget, buffer, event)
            }
        }

        /**
         * Shared by quote previews and transcripts. The precomputed text is built once per key
         * from the view's current metrics, and the lookup, creation and insertion happen under one
         * lock, so they cannot interleave with another caller or with the eviction in
         * updateAvailableWidth. The height estimate uses the plain text with the view's own text
         * size and padding.
         */
        private fun bindCachedText(
            view: TextView,
            stableId: String,
            text: String,
            textConstraintWidthPx: Int
        ) {
            val cacheKey = "$stableId#$text#$textConstraintWidthPx"
            val precomputed = synchronized(precomputedTextCache) {
                precomputedTextCache.get(cacheKey) ?: run {
                    val params = TextViewCompat.getTextMetricsParams(view)
                    PrecomputedTextCompat.create(text, params).also {
                        precomputedTextCache.put(cacheKey, it)
                    }
                }
            }
            val preheatHeight = heightCache[cacheKey] ?: run {
                estimateHeight(text, view.textSize, textConstraintWidthPx, view.paddingTop + view.paddingBottom)
                    .also { heightCache[cacheKey] = it }
            }
            view.maxWidth = textConstraintWidthPx
            view.minWidth = 0
            view.minHeight = preheatHeight
            TextViewCompat.setPrecomputedText(view, precomputed)
        }

        /**
         * A null quote hides the container and returns before touching the text views, which keep
         * whatever they showed last.
         */
        private fun bindQuoteBlock(
            container: View,
            senderView: TextView,
            previewView: TextView,
            quote: FriendChatTimelineRow.TextQuote?,
            stableId: String,
            textConstraintWidthPx: Int
        ) {
            if (quote == null) {
                container.visibility = View.GONE
                return
            }
            container.visibility = View.VISIBLE
            senderView.text = quote.senderName
            // The #quote suffix on the id keeps quote cache entries separate from the message body
            // of the same row.
            bindCachedText(
                view = previewView,
                stableId = "$stableId#quote",
                text = quote.previewText,
                textConstraintWidthPx = textConstraintWidthPx
            )
        }

        /**
         * A null or blank transcript hides the container and clears the text, so no transcript
         * from a recycled row stays in the view.
         */
        private fun bindTranscriptBlock(
            container: View,
            textView: TextView,
            stableId: String,
            transcript: String?,
            textConstraintWidthPx: Int
        ) {
            val normalized = transcript?.trim().orEmpty()
            if (normalized.isEmpty()) {
                container.visibility = View.GONE
                textView.text = null
                return
            }
            container.visibility = View.VISIBLE
            bindCachedText(
                view = textView,
                stableId = "$stableId#transcript",
                text = normalized,
                textConstraintWidthPx = textConstraintWidthPx
            )
        }

        /** 有引用时消息文本底部间距清零，否则保留默认间距 */
        private fun updateBodyBottomMargin(view: TextView, hasQuote: Boolean) {
            // Leaves views with non-margin layout params unchanged. The default margin is 10dp,
            // and layoutParams is reassigned only when the value actually changes.
            val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
            val targetBottomMargin = if (hasQuote) 0 else getDp(10)
            if (params.bottomMargin != targetBottomMargin) {
                params.bottomMargin = targetBottomMargin
                view.layoutParams = params
            }
        }

        /**
         * Subtracts two 16dp outer margins, the 45dp avatar, its 6dp margin and a 51dp end gap
         * from the chat width, and never goes below 100dp. When the width is unknown, the screen
         * width minus 16dp is used instead. For example, at density 3 with 1080 px: 1080 − 96 −
         * 135 − 18 − 153 = 678 px.
         */
        private fun maxBubbleWidthPx(availableWidthPx: Int): Int {
            val metrics = RenneTroApp.instance.resources.displayMetrics
            val chatWidth = (if (availableWidthPx > 0) availableWidthPx else metrics.widthPixels - getDp(16))
            val outerMargin = getDp(16) * 2
            val avatarWidth = getDp(45)
            val avatarMargin = getDp(6)
            val bubbleEndGap = getDp(51)
            return (chatWidth - outerMargin - avatarWidth - avatarMargin - bubbleEndGap).coerceAtLeast(getDp(100))
        }

        /**
         * Takes the local preview's dimensions first, then the payload's pixel size, then 1. Zero
         * or negative values are raised to 1, so the aspect-ratio division below never divides by
         * zero.
         */
        private fun computePreviewSize(payload: FriendChatImagePayload, availableWidthPx: Int): Pair<Int, Int> {
            val bitmap = MediaPreviewLoader.localPreviewImage(payload)
            val width = bitmap?.width ?: payload.pixelWidth ?: 1
            val height = bitmap?.height ?: payload.pixelHeight ?: 1
            return computePreviewSize(
                width.coerceAtLeast(1).toFloat(),
                height.coerceAtLeast(1).toFloat(),
                availableWidthPx
            )
        }

        /**
         * Same fallback order for videos, using the local frame from the video loader.
         */
        private fun computePreviewSize(payload: FriendChatVideoPayload, availableWidthPx: Int): Pair<Int, Int> {
            val bitmap = VideoPreviewLoader.localPreviewImage(payload)
            val width = bitmap?.width ?: payload.pixelWidth ?: 1
            val height = bitmap?.height ?: payload.pixelHeight ?: 1
            return computePreviewSize(
                width.coerceAtLeast(1).toFloat(),
                height.coerceAtLeast(1).toFloat(),
                availableWidthPx
            )
        }

        /**
         * The longer edge gets compactMaxEdge: 220dp capped by the bubble limit, but never under
         * 160dp. Ratios beyond 3 get fixed proportions of 0.45 or 0.35, and both edges are raised
         * to at least 60dp and rounded up. For example, at density 3 with a 678 px bubble, the
         * edge is max(480, min(660, 678)) = 660; a 1000×2000 image (ratio 2) becomes 330×660, and
         * a 4000×1000 image (ratio 0.25) becomes 660×231.
         */
        private fun computePreviewSize(
            width: Float,
            height: Float,
            availableWidthPx: Int
        ): Pair<Int, Int> {
            val aspectRatio = height / width
            val maxBubbleWidth = maxBubbleWidthPx(availableWidthPx)
            val compactMaxEdge = maxOf(
                getDp(160).toFloat(),
                minOf(getDp(220).toFloat(), maxBubbleWidth.toFloat())
            )
            val minEdge = getDp(60).toFloat()
            val scaled = when {
                aspectRatio > 3f -> Pair(compactMaxEdge * 0.45f, compactMaxEdge)
                aspectRatio < 0.333f -> Pair(compactMaxEdge, compactMaxEdge * 0.35f)
                aspectRatio >= 1f -> Pair(compactMaxEdge / aspectRatio, compactMaxEdge)
                else -> Pair(compactMaxEdge, compactMaxEdge * aspectRatio)
            }
            return Pair(
                ceil(maxOf(scaled.first, minEdge)).toInt(),
                ceil(maxOf(scaled.second, minEdge)).toInt()
            )
        }

        /**
         * Rounds to the nearest pixel. For example, at density 2.75, 16dp gives 16 × 2.75 + 0.5 =
         * 44.5, truncated to 44 px.
         */
        private fun getDp(value: Int): Int {
            return (value * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()
        }

        /**
         * Any mediaMode other than exactly "video", including null, picks the second icon. The SVG
         * is drawn into a square bitmap of 22 × density px (truncated, not rounded) and tinted
         * with SRC_IN, so only its shape takes the colour. Any failure while reading or rendering
         * is swallowed, and the image view keeps what it had.
         */
        private fun loadCallIcon(imageView: ImageView, mediaMode: String?, tintColor: Int) {
            val iconRes = if (mediaMode == "video") {
                R.raw.shiping
            } else {
                R.raw.dianhua
            }
            runCatching {
                imageView.context.resources.openRawResource(iconRes).use { input ->
                    val svg = SVG.getFromInputStream(input)
                    val bitmapSize = (22 * imageView.context.resources.displayMetrics.density).toInt()
                    val bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    svg.setDocumentWidth(bitmapSize.toFloat())
                    svg.setDocumentHeight(bitmapSize.toFloat())
                    svg.renderToCanvas(canvas)
                    imageView.setImageBitmap(bitmap)
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
                }
            }
        }

        /**
         * Converts sp to px with the app's display metrics, so the result includes the user's font
         * scale.
         */
        private fun getSpPx(value: Float): Float {
            val metrics = RenneTroApp.instance.resources.displayMetrics
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                value,
                metrics
            )
        }

        /**
         * Builds a click listener that toggles playback of the given row on the shared controller.
         */
        private fun voicePlaybackClick(
            stableId: String,
            payload: FriendChatMediaModels.VoicePayload,
            iconView: ImageView,
            waveformView: ChatVoiceWaveformView
        ) = View.OnClickListener {
            voicePlaybackController.toggle(stableId, payload, iconView, waveformView)
        }

        /** 预先计算文本消息的高度与宽度缓存 */
        private fun prewarmTextRow(item: FriendChatTimelineRow.TextMessage, availableWidthPx: Int) {
            // Uses the same constraints as the text holders: the body width is the bubble limit
            // minus 28dp and the quote width is the bubble limit minus 49dp, both at least 40dp.
            // The text sizes are fixed at 18sp and 12sp rather than read from a view.
            val bubbleMaxWidth = maxBubbleWidthPx(availableWidthPx)
            val textConstraintWidth = (bubbleMaxWidth - getDp(28)).coerceAtLeast(getDp(40))
            val quoteTextWidth = (bubbleMaxWidth - getDp(49)).coerceAtLeast(getDp(40))
            val bodyTextSize = getSpPx(18f)
            val quoteTextSize = getSpPx(12f)
            // Builds the id used as the cache-key prefix from the message direction and the
            // message id.
            val stableId = if (item.isOutgoing) "outgoing:${item.id}" else "incoming:${item.id}"

            markdownSpanned(item.text).let { spanned ->
                val heightKey = "$stableId#${item.text}#$textConstraintWidth"
                // Keeps any height already cached. The estimate here assumes no vertical padding.
                if (!heightCache.containsKey(heightKey)) {
                    heightCache[heightKey] = estimateHeight(spanned, bodyTextSize, textConstraintWidth, 0)
                }
                // The return value is ignored; the call exists to fill measuredWidthCache.
                measuredTextWidth(spanned, bodyTextSize, textConstraintWidth)
            }

            item.quote?.let { quote ->
                val quoteKey = "$stableId#quote#${quote.previewText}#$quoteTextWidth"
                if (!heightCache.containsKey(quoteKey)) {
                    heightCache[quoteKey] = estimateHeight(quote.previewText, quoteTextSize, quoteTextWidth, 0)
                }
                // Called only to warm the width cache for the sender name and preview, both at
                // quote text size.
                measuredTextWidth(quote.senderName, quoteTextSize, quoteTextWidth)
                measuredTextWidth(quote.previewText, quoteTextSize, quoteTextWidth)
            }
        }

        /**
         * The cache check and the parse-and-insert run under one lock on the cache, so each
         * distinct text is parsed once for as long as it stays among the 160 most recent entries.
         */
        private fun markdownSpanned(text: String): Spanned {
            synchronized(markdownTextCache) {
                markdownTextCache.get(text)?.let { return it }
                return ModelChatAdapter.nativeMarkdownSpanned(text).also {
                    markdownTextCache.put(text, it)
                }
            }
        }

        /**
         * Negative durations count as 0, the +999 rounds up to whole seconds, and the result is
         * never below 1. For example, 1000 ms gives 1, 1001 ms gives 2 and 0 ms gives 1.
         */
        private fun durationSeconds(durationMs: Int): Int {
            return ((durationMs.coerceAtLeast(0) + 999) / 1000).coerceAtLeast(1)
        }

        /**
         * Starts from a width based on the duration label. It widens that for the quote sender and
         * preview and for the transcript title and text, each measured within the text constraint
         * plus 23dp. Finally it adds 28dp of padding and caps the result at the maximum bubble
         * width.
         */
        private fun updateVoiceBubbleWidth(
            view: View,
            seconds: Int,
            transcript: String?,
            quote: FriendChatTimelineRow.TextQuote?,
            availableWidthPx: Int,
            durationView: TextView,
            quoteSenderView: TextView,
            quotePreviewView: TextView,
            transcriptTitleView: TextView,
            transcriptTextView: TextView
        ) {
            // For example, at density 3 with 1080 px: the maximum bubble is max(516, 1080 − 492) =
            // 588 px and the content maximum is max(240, 588 − 120) = 468 px. A 30 px duration
            // label gives max(276, 30 + 168) = 276, and with no quote or transcript the final
            // width is min(588, 276 + 84) = 360 px.
            val maxBubbleWidth = maxOf(getDp(172), availableWidthPx - getDp(164))
            val contentMaxWidth = maxOf(getDp(80), maxBubbleWidth - getDp(40))
            val bubbleWidth = maxOf(
                getDp(92),
                measuredTextWidth(
                    text = durationView.text.toString(),
                    textSizePx = durationView.textSize,
                    maxWidthPx = contentMaxWidth
                ) + getDp(56)
            )
            
            // 计算内容所需的宽度（包括引用和文字转语音）
            val textConstraintWidth = (contentMaxWidth - getDp(23)).coerceAtLeast(getDp(40))
            // Starts from the duration-based width, so a quote or transcript can only widen the
            // bubble, never narrow it below that.
            var contentWidth = bubbleWidth
            
            // 如果有引用块，计算引用块所需的宽度
            if (quote != null) {
                val quoteSenderWidth = measuredTextWidth(
                    text = quote.senderName,
                    textSizePx = quoteSenderView.textSize,
                    maxWidthPx = textConstraintWidth
                ) + getDp(23)
                
                val quotePreviewWidth = measuredTextWidth(
                    text = quote.previewText,
                    textSizePx = quotePreviewView.textSize,
                    maxWidthPx = textConstraintWidth
                ) + getDp(23)
                
                contentWidth = maxOf(contentWidth, quoteSenderWidth, quotePreviewWidth)
            }
            
            // 如果有文字转语音内容，计算文字转语音所需的宽度
            val normalizedTranscript = transcript?.trim().orEmpty()
            if (normalizedTranscript.isNotEmpty()) {
                // Measures the title view's current text, which comes from the layout rather than
                // the row, yet still counts toward the bubble width.
                val transcriptTitleWidth = measuredTextWidth(
                    text = transcriptTitleView.text.toString(),
                    textSizePx = transcriptTitleView.textSize,
                    maxWidthPx = textConstraintWidth
                ) + getDp(23)
                
                val transcriptTextWidth = measuredTextWidth(
                    text = normalizedTranscript,
                    textSizePx = transcriptTextView.textSize,
                    maxWidthPx = textConstraintWidth
                ) + getDp(23)
                
                contentWidth = maxOf(contentWidth, transcriptTitleWidth, transcriptTextWidth)
            }
            
            // 添加水平内边距并限制最大宽度
            contentWidth = minOf(maxBubbleWidth, contentWidth + getDp(28))
            
            // Reassigns layoutParams only when the width changes, which avoids a layout request on
            // every rebind.
            val params = view.layoutParams
            if (params.width != contentWidth) {
                params.width = contentWidth
                view.layoutParams = params
            }
        }

        /**
         * Sets the colour first, so a waveform that the controller's bind shows already uses this
         * row's colour. The controller picks icon or waveform depending on whether this row's
         * stableId is currently playing or preparing.
         */
        private fun bindVoicePlayback(
            stableId: String,
            messageId: String,
            payload: FriendChatMediaModels.VoicePayload,
            bubbleView: View,
            iconView: ImageView,
            waveformView: ChatVoiceWaveformView,
            primaryColor: Int,
            isMultiSelectMode: Boolean,
            onSelectionToggle: ((String) -> Unit)?
        ) {
            waveformView.primaryColor = primaryColor
            voicePlaybackController.bind(stableId, iconView, waveformView)
            bubbleView.bindMultiSelectAwareClick(
                isMultiSelectMode = isMultiSelectMode,
                messageId = messageId,
                onSelectionToggle = onSelectionToggle,
                onNormalClick = View.OnClickListener { VoicePlaybackTapHandler(stableId, payload, iconView, waveformView)(it) }
            )
        }

        /**
         * Everything here runs on the main thread except resolvePlayableFile, which runs on one
         * background thread. Each toggle and each stop increments requestVersion, and a background
         * result is applied only if the version it captured is still current, which discards the
         * work of superseded taps.
         */
        class VoicePlaybackController {
            private val mainHandler = Handler(Looper.getMainLooper())
            private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
            private val requestVersion = AtomicInteger(0)
            @Volatile
            private var mediaPlayer: MediaPlayer? = null
            private var visualizer: Visualizer? = null
            @Volatile
            private var currentStableId: String? = null
            @Volatile
            private var preparingStableId: String? = null
            /**
             * Weak references keep the controller from holding a recycled row's views in memory
             * after they leave the screen.
             */
            private var currentIconViewRef: WeakReference<ImageView>? = null
            private var currentWaveformViewRef: WeakReference<ChatVoiceWaveformView>? = null

            /**
             * Called on every voice bind. If this row is playing or preparing, the controller
             * adopts the newly bound views, so later waveform updates reach the visible row. Any
             * other row is reset to the static icon, clearing state left by a recycled holder.
             */
            fun bind(stableId: String, iconView: ImageView, waveformView: ChatVoiceWaveformView) {
                if (currentStableId == stableId || preparingStableId == stableId) {
                    currentIconViewRef = WeakReference(iconView)
                    currentWaveformViewRef = WeakReference(waveformView)
                    showWaveform(iconView, waveformView)
                } else {
                    showStaticIcon(iconView, waveformView)
                }
            }

            /**
             * Tapping the active row stops it. Tapping any other row stops the current playback,
             * marks the new row as preparing, and looks up its audio file on the background
             * thread.
             */
            fun toggle(
                stableId: String,
                payload: FriendChatMediaModels.VoicePayload,
                iconView: ImageView,
                waveformView: ChatVoiceWaveformView
            ) {
                if (currentStableId == stableId || preparingStableId == stableId) {
                    stopPlayback()
                    return
                }
                stopPlayback()
                preparingStableId = stableId
                currentIconViewRef = WeakReference(iconView)
                currentWaveformViewRef = WeakReference(waveformView)
                // For example, starting from version 0, tapping A stops (1) and then takes 2.
                // Tapping B before A's file is ready stops (3) and takes 4, so A's posted result
                // sees 4 ≠ 2 and is dropped.
                val version = requestVersion.incrementAndGet()
                // Captures the application context, so the background task holds no reference to
                // the row's view context.
                val appContext = iconView.context.applicationContext
                ioExecutor.execute {
                    runCatching {
                        resolvePlayableFile(appContext, stableId, payload)
                    }.onSuccess { playableFile ->
                        mainHandler.post {
                            // Both checks are needed. The version catches any later toggle or
                            // stop, and preparingStableId confirms this row is still the one
                            // waiting.
                            if (requestVersion.get() != version || preparingStableId != stableId) return@post
                            startPlayer(stableId, playableFile)
                        }
                    }.onFailure {
                        mainHandler.post {
                            // A failure from a superseded request is ignored, so it cannot stop
                            // playback that a newer tap started.
                            if (requestVersion.get() == version) {
                                stopPlayback()
                            }
                        }
                    }
                }
            }

            fun release() {
                stopPlayback()
            }

            /**
             * Preparation is asynchronous. The row moves from preparing to current only in the
             * prepared callback, which switches the views to the waveform, starts playback and
             * attaches a visualizer to the player's audio session.
             */
            private fun startPlayer(stableId: String, playableFile: File) {
                val player = MediaPlayer()
                mediaPlayer = player
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                player.setDataSource(playableFile.absolutePath)
                player.setOnPreparedListener {
                    preparingStableId = null
                    currentStableId = stableId
                    currentIconViewRef?.get()?.let { icon ->
                        currentWaveformViewRef?.get()?.let { waveform ->
                            showWaveform(icon, waveform)
                        }
                    }
                    it.start()
                    attachVisualizer(it.audioSessionId)
                }
                player.setOnCompletionListener {
                    stopPlayback()
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                player.setOnErrorListener { _, _, _ ->
                    stopPlayback()
                    true
                }
                player.prepareAsync()
            }

            /**
             * Incrementing the version first invalidates any pending background result. The last
             * views are given back their static icon before the references are dropped. Stop and
             * release are wrapped so a player in an unexpected state cannot throw out of this
             * method.
             */
            private fun stopPlayback() {
                requestVersion.incrementAndGet()
                preparingStableId = null
                currentStableId = null
                runCatching { visualizer?.release() }
                visualizer = null
                currentIconViewRef?.get()?.let { icon ->
                    currentWaveformViewRef?.get()?.let { waveform ->
                        showStaticIcon(icon, waveform)
                    }
                }
                currentIconViewRef = null
                currentWaveformViewRef = null
                runCatching { mediaPlayer?.stop() }
                runCatching { mediaPlayer?.release() }
                mediaPlayer = null
            }

            /**
             * Tries sources in order: an existing local file, then inline Base64 audio decoded
             * once into the cache directory, then a URL downloaded once into the same directory.
             * Cached files are reused when they are not empty, their names come from the stableId
             * hash, and a _remote suffix keeps downloaded copies apart from decoded ones. When no
             * source applies, this throws, and toggle's failure branch turns that into
             * stopPlayback.
             */
            private fun resolvePlayableFile(
                context: Context,
                stableId: String,
                payload: FriendChatMediaModels.VoicePayload
            ): File {
                // A local path that no longer exists falls through to the next source instead of
                // failing.
                payload.localPath?.takeIf { it.isNotBlank() }?.let { path ->
                    val localFile = File(path)
                    if (localFile.exists()) return localFile
                }

                payload.audioBase64?.takeIf { it.isNotBlank() }?.let { base64 ->
                    val cacheDir = File(context.cacheDir, "voice_message_cache")
                    cacheDir.mkdirs()
                    val targetFile = File(cacheDir, "${stableId.hashCode()}.m4a")
                    if (!targetFile.exists() || targetFile.length() == 0L) {
                        targetFile.writeBytes(Base64.getDecoder().decode(base64))
                    }
                    return targetFile
                }

                payload.fileUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    val cacheDir = File(context.cacheDir, "voice_message_cache")
                    cacheDir.mkdirs()
                    val remoteFile = File(cacheDir, "${stableId.hashCode()}_remote.m4a")
                    if (!remoteFile.exists() || remoteFile.length() == 0L) {
                        downloadFile(url, remoteFile)
                    }
                    return remoteFile
                }

                error("语音文件不存在")
            }

            /**
             * Allows 15 s to connect and 30 s per read. A failed copy deletes the partial file and
             * rethrows; otherwise its non-zero length would make resolvePlayableFile reuse a
             * truncated file on the next attempt.
             */
            private fun downloadFile(url: String, targetFile: File) {
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000
                    readTimeout = 30000
                    requestMethod = "GET"
                }
                try {
                    connection.inputStream.use { input ->
                        targetFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                } catch (e: Exception) {
                    targetFile.delete()
                    throw e
                } finally {
                    connection.disconnect()
                }
            }

            /**
             * Releases any previous visualizer, then skips attaching when the session id is not
             * positive. Capture uses the largest supported size at half the maximum rate, for
             * waveform data only. If creation fails, the waveform view falls back to its own
             * animation.
             */
            private fun attachVisualizer(audioSessionId: Int) {
                runCatching { visualizer?.release() }
                visualizer = null
                if (audioSessionId <= 0) return
                runCatching {
                    val nextVisualizer = Visualizer(audioSessionId).apply {
                        setCaptureSize(Visualizer.getCaptureSizeRange()[1])
                        setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                            override fun onWaveFormDataCapture(
                                visualizer: Visualizer?,
                                waveform: ByteArray?,
                                samplingRate: Int
                            ) {
                                val bytes = waveform ?: return
                                if (bytes.isEmpty()) return
                                // Samples are unsigned 8-bit values centred on 128, so each byte's
                                // distance from 128 divided by 128 lies between 0 and 1. The
                                // average is clamped to 0.08–1, so silence gives 0.08 rather than
                                // 0. For example, bytes that are all 128 average to 0 and become
                                // 0.08, while a byte of 0 contributes 1.
                                val average = bytes.fold(0f) { acc, value ->
                                    acc + abs((value.toInt() and 0xFF) - 128) / 128f
                                } / bytes.size
                                val level = average.coerceIn(0.08f, 1f)
                                // Posted to the main handler before touching the view. The
                                // reference is read again there, so a stop in between sends the
                                // level nowhere.
                                mainHandler.post {
                                    currentWaveformViewRef?.get()?.updateLevel(level)
                                }
                            }

                            override fun onFftDataCapture(
                                visualizer: Visualizer?,
                                fft: ByteArray?,
                                samplingRate: Int
                            ) = Unit
                        }, Visualizer.getMaxCaptureRate() / 2, true, false)
                        setEnabled(true)
                    }
                    visualizer = nextVisualizer
                }.onFailure {
                    currentWaveformViewRef?.get()?.startWaveform()
                }
            }

            private fun showWaveform(iconView: ImageView, waveformView: ChatVoiceWaveformView) {
                iconView.visibility = View.GONE
                waveformView.visibility = View.VISIBLE
                waveformView.startWaveform()
            }

            /**
             * Restores the play icon at full opacity and resets the waveform to its static state
             * before hiding it.
             */
            private fun showStaticIcon(iconView: ImageView, waveformView: ChatVoiceWaveformView) {
                iconView.visibility = View.VISIBLE
                iconView.alpha = 1f
                waveformView.setStaticWaveform()
                waveformView.visibility = View.GONE
            }
        }
    }
}
