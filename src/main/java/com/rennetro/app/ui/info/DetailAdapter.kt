/*
 * Shows a list of DetailRow items in a RecyclerView as chat-style rows: a count header, name/time
 * lines, and message bubbles for text, image, video, file, location, voice, call and
 * merged-forward content. submitList replaces the rows, and getItemViewType maps each row class to
 * a number that onCreateViewHolder turns into a holder and onBindViewHolder casts back. Each
 * message holder inflates both its incoming and outgoing layouts up front, and BaseSwapHolder puts
 * whichever one matches isMine into a shared FrameLayout on every bind. Avatars and the
 * merged-forward tap callback live on the adapter and are handed to holders at bind time.
 * Companion helpers decode thumbnails from base64 or local files, find local media paths when a
 * preview is opened, and draw call icons from SVG resources.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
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
import com.rennetro.app.databinding.ItemMergedForwardDetailHeaderBinding
import com.rennetro.app.databinding.ItemMergedForwardDetailNameTimeBinding
import com.rennetro.app.databinding.ItemModelChatMessageIncomingBinding
import com.rennetro.app.databinding.ItemModelChatMessageOutgoingBinding

import java.io.File
import java.util.Base64

/**
 * onBindViewHolder casts each holder by the row's class, so the numbers in getItemViewType and the
 * branches in onCreateViewHolder must stay paired one for one.
 */
internal class DetailAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * addAll copies the submitted elements into this list, so later changes to the caller's list
     * do not reach the adapter until submitList is called again.
     */
    private val rows = ArrayList<DetailRow>()

    /**
     * Both avatars may be null. Most holders pass null straight to setImageBitmap, which clears
     * the avatar; the outgoing model bubble shows its initial view instead.
     */
    private var selfAvatar: Bitmap? = null
    private var peerAvatar: Bitmap? = null

    /**
     * Replaces all rows and redraws everything with notifyDataSetChanged, so there is no diffing
     * and no item animation. An empty list leaves zero rows.
     */
    fun submitList(items: List<DetailRow>) {
        rows.clear()
        rows.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Avatars are read only when a row is bound, so every row is rebound to show the new bitmaps.
     */
    fun updateAvatars(self: Bitmap?, peer: Bitmap?) {
        selfAvatar = self
        peerAvatar = peer
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    /**
     * The when is an expression over the row's class, so a new DetailRow subtype needs its own
     * number here and a matching branch in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return when (rows[position]) {
            is DetailRow.Header -> 0
            is DetailRow.NameTime -> 1
            is DetailRow.Text -> 2
            is DetailRow.Image -> 3
            is DetailRow.Video -> 4
            is DetailRow.File -> 5
            is DetailRow.Location -> 6
            is DetailRow.Voice -> 7
            is DetailRow.Call -> 8
            is DetailRow.MergedForward -> 9
        }
    }

    /**
     * Message holders inflate both directions at once (four layouts for text), so a recycled
     * holder can switch between incoming and outgoing without inflating again. The else branch
     * handles type 9 and any number not listed.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> HeaderHolder(
                ItemMergedForwardDetailHeaderBinding.inflate(inflater, parent, false),
            )
            1 -> NameTimeHolder(
                ItemMergedForwardDetailNameTimeBinding.inflate(inflater, parent, false),
            )
            2 -> TextHolder(
                ItemFriendChatIncomingTextBinding.inflate(inflater, parent, false),
                ItemFriendChatOutgoingTextBinding.inflate(inflater, parent, false),
                ItemModelChatMessageIncomingBinding.inflate(inflater, parent, false),
                ItemModelChatMessageOutgoingBinding.inflate(inflater, parent, false),
                parent,
            )
            3 -> ImageHolder(
                ItemFriendChatIncomingImageBinding.inflate(inflater, parent, false),
                ItemFriendChatOutgoingImageBinding.inflate(inflater, parent, false),
                parent,
            )
            4 -> VideoHolder(
                ItemFriendChatIncomingVideoBinding.inflate(inflater, parent, false),
                ItemFriendChatOutgoingVideoBinding.inflate(inflater, parent, false),
                parent,
            )
            5 -> FileHolder(
                ItemFriendChatIncomingFileBinding.inflate(inflater, parent, false),
                ItemFriendChatOutgoingFileBinding.inflate(inflater, parent, false),
                parent,
            )
            6 -> LocationHolder(
                ItemFriendChatIncomingLocationBinding.inflate(inflater, parent, false),
                ItemFriendChatOutgoingLocationBinding.inflate(inflater, parent, false),
                parent,
            )
            7 -> VoiceHolder(
                ItemFriendChatIncomingVoiceBinding.inflate(inflater, parent, false),
                ItemFriendChatOutgoingVoiceBinding.inflate(inflater, parent, false),
                parent,
            )
            8 -> CallHolder(
                ItemFriendChatIncomingCallBinding.inflate(inflater, parent, false),
                ItemFriendChatOutgoingCallBinding.inflate(inflater, parent, false),
                parent,
            )
            else -> MergedForwardHolder(
                ItemFriendChatIncomingMergedForwardBinding.inflate(inflater, parent, false),
                ItemFriendChatOutgoingMergedForwardBinding.inflate(inflater, parent, false),
                parent,
            )
        }
    }

    /**
     * onMergedForwardTap is read here and captured by the click listener, so assigning it after
     * rows are bound only affects rows bound later.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is DetailRow.Header -> (holder as HeaderHolder).bind(row)
            is DetailRow.NameTime -> (holder as NameTimeHolder).bind(row)
            is DetailRow.Text -> (holder as TextHolder).bind(row, selfAvatar, peerAvatar)
            is DetailRow.Image -> (holder as ImageHolder).bind(row, selfAvatar, peerAvatar)
            is DetailRow.Video -> (holder as VideoHolder).bind(row, selfAvatar, peerAvatar)
            is DetailRow.File -> (holder as FileHolder).bind(row, selfAvatar, peerAvatar)
            is DetailRow.Location -> (holder as LocationHolder).bind(row, selfAvatar, peerAvatar)
            is DetailRow.Voice -> (holder as VoiceHolder).bind(row, selfAvatar, peerAvatar)
            is DetailRow.Call -> (holder as CallHolder).bind(row, selfAvatar, peerAvatar)
            is DetailRow.MergedForward -> (holder as MergedForwardHolder).bind(
                row,
                selfAvatar,
                peerAvatar,
                onMergedForwardTap,
            )
        }
    }

    private class HeaderHolder(
        private val binding: ItemMergedForwardDetailHeaderBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Writes the header row's text into the count view.
         */
        fun bind(row: DetailRow.Header) {
            binding.tvCount.text = row.text
        }
    }

    private class NameTimeHolder(
        private val binding: ItemMergedForwardDetailNameTimeBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Own messages align to the end and others to the start, both centred vertically.
         */
        fun bind(row: DetailRow.NameTime) {
            binding.tvName.text = row.name
            binding.tvTime.text = row.time
            binding.root.gravity = if (row.isMine) {
                Gravity.END or Gravity.CENTER_VERTICAL
            } else {
                Gravity.START or Gravity.CENTER_VERTICAL
            }
            // TEXT_ALIGNMENT_GRAVITY overrides any other alignment mode, so gravity alone decides
            // where the name and time text sit.
            binding.tvName.textAlignment = View.TEXT_ALIGNMENT_GRAVITY
            binding.tvTime.textAlignment = View.TEXT_ALIGNMENT_GRAVITY
        }
    }

    /**
     * Holds two friend-chat layouts and two model-chat layouts and shows exactly one of the four
     * per bind.
     */
    private class TextHolder(
        private val incomingBinding: ItemFriendChatIncomingTextBinding,
        private val outgoingBinding: ItemFriendChatOutgoingTextBinding,
        private val modelIncomingBinding: ItemModelChatMessageIncomingBinding,
        private val modelOutgoingBinding: ItemModelChatMessageOutgoingBinding,
        parent: ViewGroup,
    ) : BaseSwapHolder(parent) {
        /**
         * useModelBubble is checked before isMine, so a row with both set uses the model layout.
         * The quote area is hidden on every friend-style bind.
         */
        fun bind(row: DetailRow.Text, selfAvatar: Bitmap?, peerAvatar: Bitmap?) {
            if (row.useModelBubble) {
                bindModelBubble(row, selfAvatar)
                return
            }
            if (row.isMine) {
                outgoingBinding.ivAvatar.setImageBitmap(selfAvatar)
                outgoingBinding.quoteContainer.visibility = View.GONE
                bindText(outgoingBinding.tvMessage, row, outgoing = true)
                show(outgoingBinding.root)
            } else {
                incomingBinding.ivAvatar.setImageBitmap(peerAvatar)
                incomingBinding.quoteContainer.visibility = View.GONE
                bindText(incomingBinding.tvMessage, row, outgoing = false)
                show(incomingBinding.root)
            }
        }

        /**
         * For own rows, the avatar image is shown when selfAvatar is non-null; otherwise it is
         * hidden and the initial view is shown, with its text left as the layout provides. For
         * other rows, the steps, thinking, actions and content areas are hidden, and only the
         * streaming text view shows the message. peerAvatar is not used for model bubbles.
         */
        private fun bindModelBubble(row: DetailRow.Text, selfAvatar: Bitmap?) {
            if (row.isMine) {
                modelOutgoingBinding.tvMessage.text = row.text
                if (selfAvatar != null) {
                    modelOutgoingBinding.ivAvatar.visibility = View.VISIBLE
                    modelOutgoingBinding.tvAvatarInitial.visibility = View.GONE
                    modelOutgoingBinding.ivAvatar.setImageBitmap(selfAvatar)
                } else {
                    modelOutgoingBinding.ivAvatar.visibility = View.GONE
                    modelOutgoingBinding.tvAvatarInitial.visibility = View.VISIBLE
                }
                show(modelOutgoingBinding.root)
            } else {
                modelIncomingBinding.layoutSteps.isVisible = false
                modelIncomingBinding.tvThinking.isVisible = false
                modelIncomingBinding.actionsContainer.isVisible = false
                modelIncomingBinding.tvStreamingContent.isVisible = true
                modelIncomingBinding.contentContainer.isVisible = false
                bindText(modelIncomingBinding.tvStreamingContent, row, outgoing = false)
                show(modelIncomingBinding.root)
            }
        }

        /**
         * Model-rendered rows go through the markdown renderer, using rawText unless it is blank.
         * For example, rawText "" and text "hi" renders "hi". LinkMovementMethod makes link spans
         * tappable, and the transparent highlight removes the coloured flash on tap.
         */
        private fun bindText(view: TextView, row: DetailRow.Text, outgoing: Boolean) {
            if (row.isModelRendered) {
                view.text = ModelChatAdapter.nativeMarkdownSpanned(
                    row.rawText.ifBlank { row.text },
                )
                view.movementMethod = LinkMovementMethod.getInstance()
                view.linksClickable = true
                view.highlightColor = Color.TRANSPARENT
                view.setTextColor(
                    if (outgoing) Color.parseColor("#30353D") else Color.parseColor("#303437"),
                )
            } else {
                // The TextView is reused across rows, so the plain branch clears the movement
                // method and link flag that an earlier model-rendered bind may have left on.
                view.text = row.text
                view.movementMethod = null
                view.linksClickable = false
            }
        }
    }

    /**
     * Image rows show a thumbnail and open the full image preview when tapped.
     */
    private class ImageHolder(
        private val incomingBinding: ItemFriendChatIncomingImageBinding,
        private val outgoingBinding: ItemFriendChatOutgoingImageBinding,
        parent: ViewGroup,
    ) : BaseSwapHolder(parent) {
        /**
         * Both branches differ only in layout, avatar source and the outgoing flag passed to the
         * preview screen.
         */
        fun bind(row: DetailRow.Image, selfAvatar: Bitmap?, peerAvatar: Bitmap?) {
            if (row.isMine) {
                outgoingBinding.ivAvatar.setImageBitmap(selfAvatar)
                outgoingBinding.ivPreview.bindImage(row.msgId, row.conversationId, row.payload)
                // The local path is resolved when the user taps, not at bind time, so a file that
                // appeared after binding is still found. If no file exists, the payload's own
                // localPath is kept.
                outgoingBinding.ivPreview.setOnClickListener {
                    val ctx = it.context
                    val payload = row.payload.copy(
                        localPath = resolveMergedForwardImageLocalPath(ctx, row.payload)
                            ?: row.payload.localPath,
                    )
                    ctx.startActivity(
                        ChatImagePreviewActivity.createIntent(ctx, row.msgId, payload)
                            .putExtra("extra_conversation_id", row.conversationId)
                            .putExtra("extra_is_outgoing", true),
                    )
                }
                show(outgoingBinding.root)
            } else {
                incomingBinding.ivAvatar.setImageBitmap(peerAvatar)
                incomingBinding.ivPreview.bindImage(row.msgId, row.conversationId, row.payload)
                incomingBinding.ivPreview.setOnClickListener {
                    val ctx = it.context
                    val payload = row.payload.copy(
                        localPath = resolveMergedForwardImageLocalPath(ctx, row.payload)
                            ?: row.payload.localPath,
                    )
                    ctx.startActivity(
                        ChatImagePreviewActivity.createIntent(ctx, row.msgId, payload)
                            .putExtra("extra_conversation_id", row.conversationId)
                            .putExtra("extra_is_outgoing", false),
                    )
                }
                show(incomingBinding.root)
            }
        }
    }

    /**
     * Video rows show a thumbnail, and a tap on the whole bubble opens the video preview.
     */
    private class VideoHolder(
        private val incomingBinding: ItemFriendChatIncomingVideoBinding,
        private val outgoingBinding: ItemFriendChatOutgoingVideoBinding,
        parent: ViewGroup,
    ) : BaseSwapHolder(parent) {
        /**
         * Unlike images, the message id travels as an intent extra rather than as a createIntent
         * argument, and the local path is again resolved at tap time with localPath as the
         * fallback.
         */
        fun bind(row: DetailRow.Video, selfAvatar: Bitmap?, peerAvatar: Bitmap?) {
            if (row.isMine) {
                outgoingBinding.ivAvatar.setImageBitmap(selfAvatar)
                outgoingBinding.ivPreview.bindVideoThumb(row.msgId, row.conversationId, row.payload)
                outgoingBinding.videoBubble.setOnClickListener {
                    val ctx = it.context
                    ctx.startActivity(
                        ChatVideoPreviewActivity.createIntent(
                            ctx,
                            row.payload.copy(
                                localPath = resolveMergedForwardVideoLocalPath(ctx, row.payload)
                                    ?: row.payload.localPath,
                            ),
                        )
                            .putExtra("extra_msg_id", row.msgId)
                            .putExtra("extra_conversation_id", row.conversationId)
                            .putExtra("extra_is_outgoing", true),
                    )
                }
                show(outgoingBinding.root)
            } else {
                incomingBinding.ivAvatar.setImageBitmap(peerAvatar)
                incomingBinding.ivPreview.bindVideoThumb(row.msgId, row.conversationId, row.payload)
                incomingBinding.videoBubble.setOnClickListener {
                    val ctx = it.context
                    ctx.startActivity(
                        ChatVideoPreviewActivity.createIntent(
                            ctx,
                            row.payload.copy(
                                localPath = resolveMergedForwardVideoLocalPath(ctx, row.payload)
                                    ?: row.payload.localPath,
                            ),
                        )
                            .putExtra("extra_msg_id", row.msgId)
                            .putExtra("extra_conversation_id", row.conversationId)
                            .putExtra("extra_is_outgoing", false),
                    )
                }
                show(incomingBinding.root)
            }
        }
    }

    /**
     * File rows show name, size and a type icon, and open the file preview when the whole row is
     * tapped.
     */
    private class FileHolder(
        private val incomingBinding: ItemFriendChatIncomingFileBinding,
        private val outgoingBinding: ItemFriendChatOutgoingFileBinding,
        parent: ViewGroup,
    ) : BaseSwapHolder(parent) {
        /**
         * The size label uses the payload's preformatted fileSize unless it is blank, in which
         * case fileBytes is formatted. useModelAvatar only affects incoming rows, which then show
         * a fixed drawable instead of peerAvatar.
         */
        fun bind(row: DetailRow.File, selfAvatar: Bitmap?, peerAvatar: Bitmap?) {
            if (row.isMine) {
                outgoingBinding.ivAvatar.setImageBitmap(selfAvatar)
                outgoingBinding.tvFileName.text = row.payload.fileName
                outgoingBinding.tvFileSize.text =
                    row.payload.fileSize.takeIf { it.isNotBlank() }
                        ?: FileIconHelper.formatSize(row.payload.fileBytes)
                FileIconHelper.loadIcon(outgoingBinding.ivFileIcon, row.payload.fileName)
                outgoingBinding.root.setOnClickListener {
                    val ctx = it.context
                    ctx.startActivity(
                        ChatFilePreviewActivity.createIntent(ctx, row.msgId, row.payload)
                            .putExtra("extra_conversation_id", row.conversationId)
                            .putExtra("extra_model_chat_file", row.isModelChatFile),
                    )
                }
                show(outgoingBinding.root)
            } else {
                if (row.useModelAvatar) {
                    incomingBinding.ivAvatar.setImageResource(R.drawable.logo_m_info_welcome)
                } else {
                    incomingBinding.ivAvatar.setImageBitmap(peerAvatar)
                }
                incomingBinding.tvFileName.text = row.payload.fileName
                incomingBinding.tvFileSize.text =
                    row.payload.fileSize.takeIf { it.isNotBlank() }
                        ?: FileIconHelper.formatSize(row.payload.fileBytes)
                FileIconHelper.loadIcon(incomingBinding.ivFileIcon, row.payload.fileName)
                incomingBinding.root.setOnClickListener {
                    val ctx = it.context
                    ctx.startActivity(
                        ChatFilePreviewActivity.createIntent(ctx, row.msgId, row.payload)
                            .putExtra("extra_conversation_id", row.conversationId)
                            .putExtra("extra_model_chat_file", row.isModelChatFile),
                    )
                }
                show(incomingBinding.root)
            }
        }
    }

    /**
     * Location rows show name, address and a map preview, and open the location screen when the
     * bubble is tapped.
     */
    private class LocationHolder(
        private val incomingBinding: ItemFriendChatIncomingLocationBinding,
        private val outgoingBinding: ItemFriendChatOutgoingLocationBinding,
        parent: ViewGroup,
    ) : BaseSwapHolder(parent) {
        /**
         * Both directions bind identical fields; only the layout and avatar source change.
         */
        fun bind(row: DetailRow.Location, selfAvatar: Bitmap?, peerAvatar: Bitmap?) {
            if (row.isMine) {
                outgoingBinding.ivAvatar.setImageBitmap(selfAvatar)
                outgoingBinding.tvTitle.text = row.payload.name
                outgoingBinding.tvSubtitle.text = row.payload.address
                LocationPreviewHelper.loadPreview(outgoingBinding.ivMapPreview, row.payload)
                outgoingBinding.locationBubble.setOnClickListener {
                    val ctx = it.context
                    ctx.startActivity(ChatLocationPreviewActivity.createIntent(ctx, row.payload))
                }
                show(outgoingBinding.root)
            } else {
                incomingBinding.ivAvatar.setImageBitmap(peerAvatar)
                incomingBinding.tvTitle.text = row.payload.name
                incomingBinding.tvSubtitle.text = row.payload.address
                LocationPreviewHelper.loadPreview(incomingBinding.ivMapPreview, row.payload)
                incomingBinding.locationBubble.setOnClickListener {
                    val ctx = it.context
                    ctx.startActivity(ChatLocationPreviewActivity.createIntent(ctx, row.payload))
                }
                show(incomingBinding.root)
            }
        }
    }

    private class VoiceHolder(
        private val incomingBinding: ItemFriendChatIncomingVoiceBinding,
        private val outgoingBinding: ItemFriendChatOutgoingVoiceBinding,
        parent: ViewGroup,
    ) : BaseSwapHolder(parent) {
        /**
         * Voice rows show only avatar and duration; no playback listener is set here.
         */
        fun bind(row: DetailRow.Voice, selfAvatar: Bitmap?, peerAvatar: Bitmap?) {
            // Rounds milliseconds up to whole seconds with a floor of 1. For example, 1500 gives
            // (1500+999)/1000 = 2, 1000 gives 1, and 0 or any negative value gives 1.
            val seconds = ((row.payload.durationMs.coerceAtLeast(0) + 999) / 1000)
                .coerceAtLeast(1)
            val label = "${seconds}″"
            if (row.isMine) {
                outgoingBinding.ivAvatar.setImageBitmap(selfAvatar)
                outgoingBinding.tvDuration.text = label
                show(outgoingBinding.root)
            } else {
                incomingBinding.ivAvatar.setImageBitmap(peerAvatar)
                incomingBinding.tvDuration.text = label
                show(incomingBinding.root)
            }
        }
    }

    private class CallHolder(
        private val incomingBinding: ItemFriendChatIncomingCallBinding,
        private val outgoingBinding: ItemFriendChatOutgoingCallBinding,
        parent: ViewGroup,
    ) : BaseSwapHolder(parent) {
        /**
         * Call rows show the status text and an icon chosen by mediaMode, with a darker tint on
         * incoming rows.
         */
        fun bind(row: DetailRow.Call, selfAvatar: Bitmap?, peerAvatar: Bitmap?) {
            if (row.isMine) {
                outgoingBinding.ivAvatar.setImageBitmap(selfAvatar)
                outgoingBinding.tvCallStatus.text = row.displayText
                // 0xFF4D4D4D is above Int.MAX_VALUE, so Kotlin types it as Long. toInt() keeps the
                // ARGB bit pattern that setColorFilter expects.
                loadCallIcon(outgoingBinding.ivCallIcon, row.mediaMode, 0xFF4D4D4D.toInt())
                show(outgoingBinding.root)
            } else {
                incomingBinding.ivAvatar.setImageBitmap(peerAvatar)
                incomingBinding.tvCallStatus.text = row.displayText
                loadCallIcon(incomingBinding.ivCallIcon, row.mediaMode, 0xFF1F1F1F.toInt())
                show(incomingBinding.root)
            }
        }
    }

    private class MergedForwardHolder(
        private val incomingBinding: ItemFriendChatIncomingMergedForwardBinding,
        private val outgoingBinding: ItemFriendChatOutgoingMergedForwardBinding,
        parent: ViewGroup,
    ) : BaseSwapHolder(parent) {
        /**
         * The tap callback receives the row's payloadText and title. When it is null, tapping the
         * bubble does nothing.
         */
        fun bind(
            row: DetailRow.MergedForward,
            selfAvatar: Bitmap?,
            peerAvatar: Bitmap?,
            onTap: ((String, String) -> Unit)?,
        ) {
            if (row.isMine) {
                outgoingBinding.ivAvatar.setImageBitmap(selfAvatar)
                bindContent(
                    outgoingBinding.tvTitle,
                    outgoingBinding.tvLine1,
                    outgoingBinding.tvLine2,
                    outgoingBinding.tvLine3,
                    row.title,
                    row.previewLines,
                )
                outgoingBinding.mergedForwardBubble.setOnClickListener {
                    onTap?.invoke(row.payloadText, row.title)
                }
                show(outgoingBinding.root)
            } else {
                incomingBinding.ivAvatar.setImageBitmap(peerAvatar)
                bindContent(
                    incomingBinding.tvTitle,
                    incomingBinding.tvLine1,
                    incomingBinding.tvLine2,
                    incomingBinding.tvLine3,
                    row.title,
                    row.previewLines,
                )
                incomingBinding.mergedForwardBubble.setOnClickListener {
                    onTap?.invoke(row.payloadText, row.title)
                }
                show(incomingBinding.root)
            }
        }

        /**
         * Fills up to three preview lines. Missing indices become empty strings and their views
         * are hidden, and entries after the third are ignored. For example, ["a","b"] shows two
         * lines and hides line3.
         */
        private fun bindContent(
            titleView: TextView,
            line1: TextView,
            line2: TextView,
            line3: TextView,
            title: String,
            lines: List<String>,
        ) {
            titleView.text = title
            line1.text = lines.getOrNull(0).orEmpty()
            line2.text = lines.getOrNull(1).orEmpty()
            line3.text = lines.getOrNull(2).orEmpty()
            line1.isVisible = !line1.text.isNullOrEmpty()
            line2.isVisible = !line2.text.isNullOrEmpty()
            line3.isVisible = !line3.text.isNullOrEmpty()
        }
    }

    // Hosts one of several inflated layouts in a FrameLayout and swaps between them on bind.
    private abstract class BaseSwapHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        FrameLayout(parent.context),
    ) {
        /**
         * The cast cannot fail, because the constructor always passes a FrameLayout as itemView.
         */
        private val container = itemView as FrameLayout

        /**
         * A FrameLayout created in code has no layout params, so these make it span the list's
         * width while its height follows the layout currently shown.
         */
        init {
            container.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }

        /**
         * Removes the previous layout, then detaches the new one from any other parent, because
         * addView throws IllegalStateException for a view that already has a parent.
         */
        protected fun show(view: View) {
            container.removeAllViews()
            (view.parent as? ViewGroup)?.removeView(view)
            container.addView(view)
        }
    }

    /**
     * Set by the owner of the adapter and called with (payloadText, title) when a merged-forward
     * bubble is tapped.
     */
    var onMergedForwardTap: ((String, String) -> Unit)? = null

    companion object {
        /**
         * The ImageView is recycled, so it first gets the synchronously decoded bitmap or is
         * cleared to null, which stops the previous row's image from showing. The loader is then
         * given the view.
         */
        private fun ImageView.bindImage(
            msgId: String,
            conversationId: String,
            payload: FriendChatImagePayload,
        ) {
            decodeBitmapFromImagePayload(payload)?.let { setImageBitmap(it) }
                ?: setImageDrawable(null)
            MergedForwardThumbnailLoader.loadImage(this, msgId, conversationId, payload)
        }

        /**
         * Same two-step pattern as bindImage, using only thumbnail sources from the video payload.
         */
        private fun ImageView.bindVideoThumb(
            msgId: String,
            conversationId: String,
            payload: FriendChatVideoPayload,
        ) {
            decodeBitmapFromVideoPayload(payload)?.let { setImageBitmap(it) }
                ?: setImageDrawable(null)
            MergedForwardThumbnailLoader.loadVideo(this, msgId, conversationId, payload)
        }

        /**
         * Tries sources in a fixed order and returns at the first hit: three base64 fields, then
         * three absolute paths, then the relative path. Once a file exists, its decodeFile result
         * is returned even when it is null, so later sources are not tried.
         */
        private fun decodeBitmapFromImagePayload(payload: FriendChatImagePayload): Bitmap? {
            decodeBase64(payload.thumbnailBase64)?.let { return it }
            decodeBase64(payload.thumbBase64)?.let { return it }
            decodeBase64(payload.imageBase64)?.let { return it }
            existingFile(payload.thumbnailLocalPath)?.let {
                return BitmapFactory.decodeFile(it.absolutePath)
            }
            existingFile(payload.localPath)?.let {
                return BitmapFactory.decodeFile(it.absolutePath)
            }
            existingFile(payload.fileLocalPath)?.let {
                return BitmapFactory.decodeFile(it.absolutePath)
            }
            existingRelativeFile(payload.localRelativePath)?.let {
                return BitmapFactory.decodeFile(it.absolutePath)
            }
            return null
        }

        /**
         * Only thumbnail fields are consulted; the video file itself is never decoded here.
         */
        private fun decodeBitmapFromVideoPayload(payload: FriendChatVideoPayload): Bitmap? {
            decodeBase64(payload.thumbnailBase64)?.let { return it }
            decodeBase64(payload.thumbBase64)?.let { return it }
            existingFile(payload.thumbnailLocalPath)?.let {
                return BitmapFactory.decodeFile(it.absolutePath)
            }
            return null
        }

        /**
         * Prefers localPath, then fileLocalPath, then localRelativePath under app storage. Returns
         * null when none of them exists, and the caller then keeps the payload's localPath.
         */
        private fun resolveMergedForwardImageLocalPath(
            context: Context,
            payload: FriendChatImagePayload,
        ): String? {
            return existingFile(payload.localPath)?.absolutePath
                ?: existingFile(payload.fileLocalPath)?.absolutePath
                ?: existingRelativeFile(context, payload.localRelativePath)?.absolutePath
        }

        /**
         * Same lookup order as the image version, applied to the video payload's fields.
         */
        private fun resolveMergedForwardVideoLocalPath(
            context: Context,
            payload: FriendChatVideoPayload,
        ): String? {
            return existingFile(payload.localPath)?.absolutePath
                ?: existingFile(payload.fileLocalPath)?.absolutePath
                ?: existingRelativeFile(context, payload.localRelativePath)?.absolutePath
        }

        /**
         * Blank or null input returns null before any decoding.
         */
        private fun decodeBase64(s: String?): Bitmap? {
            val trimmed = s?.trim().orEmpty()
            if (trimmed.isBlank()) return null
            // Keeps only the text after the first comma, which drops a data-URI prefix such as
            // "data:image/png;base64,<data>"; input without a comma is kept whole. CR and LF are
            // removed because the basic java.util.Base64 decoder rejects line separators.
            val cleaned = trimmed.substringAfter(",", trimmed).replace("\n", "").replace("\r", "")
            // Invalid base64 throws IllegalArgumentException, which runCatching turns into null.
            // Bytes that BitmapFactory cannot decode also yield null.
            return runCatching {
                val bytes = Base64.getDecoder().decode(cleaned)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }.getOrNull()
        }

        /**
         * Trims the path and returns a File only when something exists there. Blank input returns
         * null.
         */
        private fun existingFile(path: String?): File? {
            val value = path?.trim().orEmpty()
            if (value.isBlank()) return null
            return File(value).takeIf { it.exists() }
        }

        /**
         * Uses the application instance as context for callers that have none, such as the
         * bind-time thumbnail decoders.
         */
        private fun existingRelativeFile(path: String?): File? {
            return existingRelativeFile(RenneTroApp.instance, path)
        }

        /**
         * Leading slashes are trimmed because Kotlin's File.resolve returns a rooted argument
         * unchanged, which would skip the app directories. For example, "/media/a.jpg" becomes
         * "media/a.jpg" and is first checked under filesDir.
         */
        private fun existingRelativeFile(
            context: Context,
            path: String?,
        ): File? {
            val value = path?.trim()?.trimStart('/').orEmpty()
            if (value.isBlank()) return null
            // Candidates are checked in order (filesDir, the "files" folder under filesDir's
            // parent, then cacheDir), and the first one that exists wins. The parent may be null,
            // so that candidate can be null.
            return listOf(
                context.filesDir.resolve(value),
                context.filesDir.parentFile?.resolve("files")?.resolve(value),
                context.cacheDir.resolve(value),
            ).firstOrNull { it != null && it.exists() }
        }

        /**
         * Only an exact, case-sensitive "video" selects the video icon; any other mediaMode gets
         * the phone icon.
         */
        private fun loadCallIcon(view: ImageView, mediaMode: String, tintColor: Int) {
            val resId = if (mediaMode == "video") R.raw.shiping else R.raw.dianhua
            runCatching {
                view.context.resources.openRawResource(resId).use { input ->
                    val svg = SVG.getFromInputStream(input)
                    // Renders the SVG into a square bitmap 22dp wide in pixels. For example, 22dp
                    // at density 3.0 gives 66 px, and the document size is set to the same value
                    // so the drawing fills it.
                    val size = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        22f,
                        view.context.resources.displayMetrics,
                    ).toInt()
                    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    svg.documentWidth = size.toFloat()
                    svg.documentHeight = size.toFloat()
                    svg.renderToCanvas(canvas)
                    view.setImageBitmap(bitmap)
                    // SRC_IN replaces every drawn colour with the tint while keeping the icon's
                    // alpha shape. If loading or parsing throws, runCatching absorbs it and the
                    // view keeps whatever image it had before.
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
                }
            }
        }
    }
}
