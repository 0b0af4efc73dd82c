/*
 * Binds each TrainingAssistantCard to an inflated card view, setting its icon, title, subtitle,
 * gradient background and click listener. The icon is read from a raw SVG resource, recoloured by
 * plain text replacement, and rendered to a Picture with AndroidSVG. Clicks hand the bound card
 * back through the onClick lambda that the activity supplies.
 */
package com.rennetro.app.ui.assistant

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.PictureDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.SVG
import com.rennetro.app.RenneTroApp
import com.rennetro.app.databinding.ItemTrainingAssistantCardBinding

internal class TrainingAssistantAdapter(
    private val items: List<TrainingAssistantCard>,
    private val onClick: (TrainingAssistantCard) -> Unit
) : RecyclerView.Adapter<TrainingAssistantAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemTrainingAssistantCardBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes the fixed item list directly, so positions run from 0 to items.size
        // - 1.
        holder.bind(items[position], onClick)
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(
        private val binding: ItemTrainingAssistantCardBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: TrainingAssistantCard, onClick: (TrainingAssistantCard) -> Unit) {
            binding.ivIcon.bindSvgIcon(item.iconRawRes)
            binding.tvTitle.text = item.title
            binding.tvSubtitle.text = item.subtitle
            // Creates a new drawable on each bind, with a gradient running top-left to
            // bottom-right from the start colour to the end colour. The corners are 14dp, which is
            // 42 px at density 3.
            binding.cardSurface.background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(item.gradientStartColor, item.gradientEndColor)
            ).apply {
                cornerRadius = 14.dp.toFloat()
            }
            // The listener is replaced on every bind, so a recycled view always reports the card
            // it currently shows.
            binding.root.setOnClickListener { onClick(item) }
        }

        private fun ImageView.bindSvgIcon(rawResId: Int) {
            runCatching {
                // Only the exact attribute texts fill="black" and fill-opacity="0.85" are
                // rewritten, so matching icons draw in solid white on the gradient. Any other
                // colour spelling is left unchanged.
                val svgString = context.resources.openRawResource(rawResId)
                    .bufferedReader()
                    .use { it.readText() }
                    .replace("fill=\"black\"", "fill=\"#FFFFFF\"")
                    .replace("fill-opacity=\"0.85\"", "fill-opacity=\"1\"")
                val svg = SVG.getFromString(svgString)
                val drawable = PictureDrawable(svg.renderToPicture())
                // Switches this view to software rendering before the PictureDrawable is set, so
                // the picture is drawn by a software canvas.
                setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageDrawable(drawable)
            }.onFailure {
                // Any failure, such as a missing resource or an SVG parse error, leaves the icon
                // empty instead of breaking the bind. This also clears an old icon from a recycled
                // view.
                setImageDrawable(null)
            }
        }
    }
}

/**
 * Rounds to the nearest pixel with the application density, as the activity's helper does.
 */
private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()
