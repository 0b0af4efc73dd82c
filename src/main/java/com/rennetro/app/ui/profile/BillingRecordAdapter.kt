/*
 * Shows billing transactions as rows. Each submitList replaces the whole list and redraws every
 * row with notifyDataSetChanged; there is no item-level diffing.
 */
package com.rennetro.app.ui.profile

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.databinding.ItemBillingRecordBinding
import com.rennetro.app.model.FriendAPIService

internal class BillingRecordAdapter : RecyclerView.Adapter<BillingRecordAdapter.RecordViewHolder>() {

    private val items = mutableListOf<FriendAPIService.BillingTransactionItem>()

    fun submitList(data: List<FriendAPIService.BillingTransactionItem>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordViewHolder {
        val binding = ItemBillingRecordBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return RecordViewHolder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecordViewHolder, position: Int) {
        // Every row except the last shows a divider; with three items, positions 0 and 1 do.
        holder.bind(items[position], position != items.lastIndex)
    }

    class RecordViewHolder(private val binding: ItemBillingRecordBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: FriendAPIService.BillingTransactionItem, showDivider: Boolean) {
            // Status matching ignores case. paid/success and processing/pending map to fixed
            // labels, and only paid/success get the accent color. Any other status is shown raw,
            // or as a fallback label when blank.
            val statusText = when (item.status.lowercase()) {
                "paid", "success" -> "已到账"
                "processing", "pending" -> "处理中"
                else -> item.status.ifBlank { "待确认" }
            }
            val successLike = item.status.lowercase() == "success" || item.status.lowercase() == "paid"
            binding.tvMethod.text = item.method.ifBlank { "待接入" }
            binding.tvCreatedAt.text = formatBillingCreatedAt(item.createdAt)
            binding.tvAmount.text = "¥${item.amount}"
            binding.tvCreditsStatus.text = "${item.credits} Credits · $statusText"
            binding.tvCreditsStatus.setTextColor(
                Color.parseColor(if (successLike) "#00DEB8" else "#A3AAB8")
            )
            binding.viewDivider.isVisible = showDivider
        }
    }
}
