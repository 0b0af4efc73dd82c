/*
 * Shows the test chat as message bubbles. submitList swaps in the given list and rebinds every
 * row. Each bind picks the alignment, bubble drawable and text color by role. Non-empty assistant
 * text is rendered as Markdown with clickable links, and empty content shows an italic thinking
 * text. A line about referenced knowledge appears when sourcesCount is positive.
 */
package com.rennetro.app.ui.assistant

import android.graphics.Color
import android.graphics.Typeface
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.R
import com.rennetro.app.databinding.ItemTrainerKnowledgeTestMessageBinding
import com.rennetro.app.ui.info.ModelChatAdapter
import android.view.View

internal class TrainerKnowledgeTestAdapter(
    private val onLongPress: (View, TrainerTestChatMessage) -> Unit
) : RecyclerView.Adapter<TrainerKnowledgeTestAdapter.ViewHolder>() {
    private var items: List<TrainerTestChatMessage> = emptyList()

    /**
     * Keeps the list reference as given and refreshes all rows without diffing; the activity
     * passes a fresh copy each time.
     */
    fun submitList(list: List<TrainerTestChatMessage>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemTrainerKnowledgeTestMessageBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], onLongPress)
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(
        private val binding: ItemTrainerKnowledgeTestMessageBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: TrainerTestChatMessage, onLongPress: (View, TrainerTestChatMessage) -> Unit) {
            val isUser = item.role == "user"
            if (isUser) {
                binding.container.gravity = android.view.Gravity.END
                binding.bubble.background = binding.root.context.getDrawable(R.drawable.bg_trainer_test_bubble_user)
                binding.tvMessage.setTextColor(Color.WHITE)
            } else {
                binding.container.gravity = android.view.Gravity.START
                binding.bubble.background = binding.root.context.getDrawable(R.drawable.bg_trainer_test_bubble_assistant)
                binding.tvMessage.setTextColor(binding.root.context.getColor(R.color.text_primary))
            }
            // User messages stay plain text even if they contain Markdown. The link movement
            // method is set only for rendered assistant replies and cleared otherwise, because
            // holders are reused across roles.
            if (!isUser && item.content.isNotEmpty()) {
                binding.tvMessage.text = ModelChatAdapter.nativeMarkdownSpanned(item.content)
                binding.tvMessage.movementMethod = LinkMovementMethod.getInstance()
                binding.tvMessage.setLinksClickable(true)
                binding.tvMessage.setHighlightColor(Color.TRANSPARENT)
                binding.tvMessage.setTypeface(null, Typeface.NORMAL)
            } else {
                binding.tvMessage.text = if (item.content.isEmpty()) "思考中..." else item.content
                binding.tvMessage.movementMethod = null
                binding.tvMessage.setLinksClickable(false)
                binding.tvMessage.setHighlightColor(Color.TRANSPARENT)
                // Empty content is the streaming placeholder and is shown in italics; the typeface
                // is set in both branches so a reused holder does not keep the italics.
                binding.tvMessage.setTypeface(null, if (item.content.isEmpty()) Typeface.ITALIC else Typeface.NORMAL)
            }
            // A null or zero count hides the line and clears its text.
            if (!isUser && (item.sourcesCount ?: 0) > 0) {
                binding.tvSources.visibility = View.VISIBLE
                binding.tvSources.text = "引用了 ${item.sourcesCount} 条知识"
            } else {
                binding.tvSources.visibility = View.GONE
                binding.tvSources.text = null
            }
            // The bubble, not the whole row, is passed as the menu anchor, and returning true
            // consumes the long press.
            binding.root.setOnLongClickListener {
                onLongPress(binding.bubble, item)
                true
            }
        }
    }
}
