/*
 * Binds the recharge packages into cards whose colors are chosen from the package amount, and
 * reports taps through the onClick callback. The list is given once at construction, and each bind
 * sets every colored and text property, so recycled holders show only their current item.
 */
package com.rennetro.app.ui.profile

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.databinding.ItemBillingPackageBinding

internal class BillingPackageAdapter(
    private val items: List<RechargePackage>,
    private val onClick: (RechargePackage) -> Unit
) : RecyclerView.Adapter<BillingPackageAdapter.PackageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageViewHolder {
        val binding = ItemBillingPackageBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return PackageViewHolder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: PackageViewHolder, position: Int) {
        holder.bind(items[position], onClick)
    }

    class PackageViewHolder(private val binding: ItemBillingPackageBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: RechargePackage, onClick: (RechargePackage) -> Unit) {
            // The theme depends on the amount alone. 200, 500 and 2000 get their own palettes;
            // every other amount, 9800 included, gets the last one. Changing a package amount
            // therefore changes its colors.
            val theme = when (item.amount) {
                200 -> PackageTheme(
                    cardBackgroundColor = Color.parseColor("#EEF4FF"),
                    borderColor = Color.parseColor("#405994FF"),
                    rateBackgroundColor = Color.parseColor("#5994FF"),
                    rateTextColor = Color.WHITE,
                    creditsTextColor = Color.parseColor("#386BEA"),
                    badgeBackgroundColor = Color.parseColor("#386BEA"),
                )

                500 -> PackageTheme(
                    cardBackgroundColor = Color.parseColor("#F1F8E8"),
                    borderColor = Color.parseColor("#4061A529"),
                    rateBackgroundColor = Color.parseColor("#8CC740"),
                    rateTextColor = Color.WHITE,
                    creditsTextColor = Color.parseColor("#61A529"),
                    badgeBackgroundColor = Color.parseColor("#61A529"),
                )

                2000 -> PackageTheme(
                    cardBackgroundColor = Color.parseColor("#FFF4EA"),
                    borderColor = Color.parseColor("#40EB731F"),
                    rateBackgroundColor = Color.parseColor("#FF9E40"),
                    rateTextColor = Color.WHITE,
                    creditsTextColor = Color.parseColor("#EB731F"),
                    badgeBackgroundColor = Color.parseColor("#EB731F"),
                )

                else -> PackageTheme(
                    cardBackgroundColor = Color.parseColor("#F5EEFF"),
                    borderColor = Color.parseColor("#408547EB"),
                    rateBackgroundColor = Color.parseColor("#AE6BFF"),
                    rateTextColor = Color.WHITE,
                    creditsTextColor = Color.parseColor("#8547EB"),
                    badgeBackgroundColor = Color.parseColor("#8547EB"),
                )
            }

            binding.tvTitle.text = item.name
            binding.tvDesc.text = item.description
            binding.tvAmount.text = item.amount.toString()
            // Rate, credits, description and badge visibility all come from RechargePackage
            // properties; the badge shows only when isHot is true.
            binding.tvRate.text = "1 CNY = ${item.exchangeRate} Credits"
            binding.tvCredits.text = "${item.baseCredits} Credits"
            binding.tvHot.isVisible = item.isHot
            binding.card.strokeWidth = 1.dp
            // A null border color becomes 0, which is a fully transparent stroke.
            binding.card.setStrokeColor(theme.borderColor ?: 0)
            binding.card.setCardBackgroundColor(theme.cardBackgroundColor)
            // New rounded drawables are built on every bind, so one card's colors never leak into
            // another through a shared drawable.
            binding.tvRate.background = GradientDrawable().apply {
                cornerRadius = 6.dp.toFloat()
                setColor(theme.rateBackgroundColor)
            }
            binding.tvRate.setTextColor(theme.rateTextColor)
            binding.tvCredits.setTextColor(theme.creditsTextColor)
            binding.tvHot.background = GradientDrawable().apply {
                cornerRadius = 8.dp.toFloat()
                setColor(theme.badgeBackgroundColor)
            }
            // Alpha is reset on every bind because recycled holders may carry values set for
            // another item.
            binding.tvTitle.alpha = 1f
            binding.tvDesc.alpha = 1f

            // The whole card is the click target, and the bound item is passed back to the caller.
            binding.root.setOnClickListener { onClick(item) }
        }
    }
}
