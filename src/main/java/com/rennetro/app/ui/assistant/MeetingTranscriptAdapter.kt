/*
 * Renders a list of transcript segments as speaker-labelled bubbles, and lets at most one row at a
 * time switch to an inline text editor. The adapter keeps the segment list, the index of the row
 * being edited and that row's draft text. Each bind passes that state into the holder. The holder
 * reports speaker taps, bubble long-presses and saves through the constructor callbacks, while
 * cancel goes back through exitEditMode. Keystrokes in the editor flow back into editingDraft. As
 * a result, rebinds from submitList or from notify calls restore what was typed instead of the
 * segment's stored text.
 */
package com.rennetro.app.ui.assistant

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.PictureDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import com.rennetro.app.databinding.ItemMeetingTranscriptSegmentBinding

class MeetingTranscriptAdapter(
    private val onEditSpeaker: (position: Int) -> Unit,
    private val onBubbleLongPress: (position: Int, anchor: View) -> Unit,
    private val onFinishEdit: (position: Int, newText: String) -> Unit
) : RecyclerView.Adapter<MeetingTranscriptAdapter.ViewHolder>() {

    /**
     * The adapter's own copy of the data: submitList replaces its contents, and positions given to
     * callbacks index into it.
     */
    private val items = mutableListOf<MeetingDetailRepository.TranscriptSegmentItem>()
    /**
     * Index of the single row shown in edit mode, or NO_POSITION when no row is being edited.
     */
    private var editingPosition: Int = RecyclerView.NO_POSITION
    // The editor's text, kept across rebinds so a list update doesn't discard an edit in progress.
    private var editingDraft: String? = null

    fun submitList(data: List<MeetingDetailRepository.TranscriptSegmentItem>) {
        items.clear()
        items.addAll(data)
        // An edit index beyond the new list end is dropped. An index still in range stays, even if
        // a different segment now sits there.
        if (editingPosition >= items.size) {
            editingPosition = RecyclerView.NO_POSITION
        }
        // Rebinds every row, including the edited one, which restores editingDraft if it has been
        // set.
        notifyDataSetChanged()
    }

    fun enterEditMode(position: Int) {
        // Out-of-range requests, including any position on an empty list, are ignored and leave
        // the current edit untouched.
        if (position !in items.indices) return
        val old = editingPosition
        editingPosition = position
        // Clearing the draft makes the newly edited row start from the segment's stored text.
        editingDraft = null
        // The previously edited row must be rebound too, or it would keep showing its editor.
        if (old != RecyclerView.NO_POSITION) notifyItemChanged(old)
        notifyItemChanged(position)
    }

    fun exitEditMode() {
        val old = editingPosition
        editingPosition = RecyclerView.NO_POSITION
        // Only the row that was in edit mode rebinds; editingDraft is left as it is, and the next
        // enterEditMode clears it.
        if (old != RecyclerView.NO_POSITION) notifyItemChanged(old)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemMeetingTranscriptSegmentBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(
            item = items[position],
            position = position,
            isEditing = position == editingPosition,
            draft = editingDraft,
            onDraftChanged = { editingDraft = it },
            onEditSpeaker = onEditSpeaker,
            onBubbleLongPress = onBubbleLongPress,
            onCancelEdit = { exitEditMode() },
            onSaveEdit = { text -> onFinishEdit(position, text) }
        )
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(
        private val binding: ItemMeetingTranscriptSegmentBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * The text watcher from init calls through this field, so bind can detach it while it sets
         * text programmatically and attach the current adapter's writer afterwards.
         */
        private var onDraftChanged: ((String) -> Unit)? = null

        init {
            binding.editTranscript.doAfterTextChanged { onDraftChanged?.invoke(it?.toString().orEmpty()) }
        }

        fun bind(
            item: MeetingDetailRepository.TranscriptSegmentItem,
            position: Int,
            isEditing: Boolean,
            draft: String?,
            onDraftChanged: (String) -> Unit,
            onEditSpeaker: (position: Int) -> Unit,
            onBubbleLongPress: (position: Int, anchor: View) -> Unit,
            onCancelEdit: () -> Unit,
            onSaveEdit: (newText: String) -> Unit
        ) {
            // A null, empty or whitespace-only name falls back to the fixed placeholder label, and
            // the avatar shows that label's last character.
            val speaker = item.speakerName?.trim().orEmpty().ifBlank { "未知" }
            binding.tvSpeaker.text = speaker
            binding.tvAvatar.text = speaker.takeLast(1).uppercase()
            binding.tvContent.text = item.text.orEmpty()
            // startMs is treated as milliseconds, with null as 0. For example, 125000 becomes 125
            // seconds, which displays as "02:05".
            binding.tvTime.text = formatTime((item.startMs ?: 0) / 1000)
            binding.avatarView.backgroundTintList = ColorStateList.valueOf(resolveSpeakerColor(item.speakerKey))

            loadSvg(binding.ivSpeakerEdit, R.raw.meeting_transcript_pencil, Color.parseColor("#7A7F89"), 12, 12)
            loadSvg(binding.ivClock, R.raw.meeting_transcript_clock, Color.parseColor("#8E8E93"), 10, 10)

            binding.speakerRow.setOnClickListener { onEditSpeaker(position) }
            binding.bubbleView.setOnLongClickListener {
                // While editing, the long-press is not consumed, so the bubble's menu cannot open
                // over the editor.
                if (!isEditing) {
                    onBubbleLongPress(position, binding.bubbleView)
                    true
                } else {
                    false
                }
            }

            binding.bubbleView.isVisible = !isEditing
            binding.editContainer.isVisible = isEditing
            // The watcher is detached before setText so that filling the field does not count as a
            // user edit. It is re-attached only for the editing row.
            this.onDraftChanged = null
            if (isEditing) {
                binding.editTranscript.setText(draft ?: item.text.orEmpty())
                // Moves the cursor to the end of the text.
                binding.editTranscript.setSelection(binding.editTranscript.text?.length ?: 0)
                this.onDraftChanged = onDraftChanged
                binding.editTranscript.requestFocus()
                // The keyboard request is posted so it runs after this bind and the focus request
                // have completed.
                binding.editTranscript.post {
                    val imm = binding.root.context.getSystemService(InputMethodManager::class.java)
                    imm?.showSoftInput(binding.editTranscript, InputMethodManager.SHOW_IMPLICIT)
                }
            } else {
                binding.editTranscript.clearFocus()
            }

            binding.btnEditCancel.setOnClickListener {
                hideKeyboard()
                onCancelEdit()
            }
            binding.btnEditSave.setOnClickListener {
                val text = binding.editTranscript.text?.toString()?.trim().orEmpty()
                // Text that is blank after trimming is not saved, and the editor stays open.
                if (text.isBlank()) return@setOnClickListener
                hideKeyboard()
                onSaveEdit(text)
            }
        }

        private fun formatTime(totalSeconds: Int): String {
            // Minutes are not wrapped into hours, so 3725 seconds shows as "62:05".
            val mm = totalSeconds / 60
            val ss = totalSeconds % 60
            return String.format("%02d:%02d", mm, ss)
        }

        private fun resolveSpeakerColor(speakerKey: String?): Int {
            val palette = intArrayOf(
                Color.parseColor("#FF3B30"),
                Color.parseColor("#FF9500"),
                Color.parseColor("#F5C211"),
                Color.parseColor("#FFD60A"),
                Color.parseColor("#87CC1A"),
                Color.parseColor("#34C759"),
                Color.parseColor("#33C68C"),
                Color.parseColor("#30B0C7"),
                Color.parseColor("#32C5FF"),
                Color.parseColor("#38A3E3"),
                Color.parseColor("#0A84FF"),
                Color.parseColor("#5E5CE6"),
                Color.parseColor("#8C5CFF"),
                Color.parseColor("#AF52DE"),
                Color.parseColor("#D93DB8"),
                Color.parseColor("#FF2D55"),
                Color.parseColor("#F2435C")
            )
            // The colour is chosen from the first character's code modulo the 17 entries. For
            // example, "A" (65) gives 65 % 17 = 14. A null or empty key uses index 0.
            val idx = (speakerKey?.firstOrNull()?.code ?: 0) % palette.size
            return palette[idx]
        }

        // Recolours black fills and strokes to the tint colour, then renders at the given dp size.
        private fun loadSvg(view: AppCompatImageView, rawRes: Int, tintColor: Int, widthDp: Int, heightDp: Int) {
            runCatching {
                // Masking with 0xFFFFFF drops the alpha byte so the tint formats as six hex
                // digits, and the 0.85 fill opacity is raised to full.
                val svgText = view.resources.openRawResource(rawRes).bufferedReader().use { it.readText() }
                    .replace("fill=\"black\"", "fill=\"#${String.format("%06X", 0xFFFFFF and tintColor)}\"")
                    .replace("stroke=\"black\"", "stroke=\"#${String.format("%06X", 0xFFFFFF and tintColor)}\"")
                    .replace("fill-opacity=\"0.85\"", "fill-opacity=\"1\"")
                val svg = SVG.getFromString(svgText)
                val density = view.resources.displayMetrics.density
                // dp sizes are converted to pixels and kept at a minimum of 1. For example, 12 dp
                // at density 2.75 gives 33 px.
                val widthPx = (widthDp * density).toInt().coerceAtLeast(1)
                val heightPx = (heightDp * density).toInt().coerceAtLeast(1)
                svg.documentWidth = widthPx.toFloat()
                svg.documentHeight = heightPx.toFloat()
                // A software layer is set so that the recorded Picture is drawn on a software
                // canvas.
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                view.setImageDrawable(PictureDrawable(svg.renderToPicture(widthPx, heightPx)))
            }.onFailure {
                // If reading, parsing or rendering fails, the icon is left empty and bind
                // continues.
                view.setImageDrawable(null)
            }
        }

        private fun hideKeyboard() {
            val imm = binding.root.context.getSystemService(InputMethodManager::class.java)
            // The editor's window token is used, so this only hides the keyboard while the row is
            // attached to a window.
            imm?.hideSoftInputFromWindow(binding.editTranscript.windowToken, 0)
            binding.editTranscript.clearFocus()
        }
    }
}
