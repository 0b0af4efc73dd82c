/*
 * Shows uploaded trainer files as rounded cards, each with an extension-based icon, a title, a
 * subtitle, a colored status dot, and tinted download and delete buttons. Lists are submitted
 * through ListAdapter, and DiffCallback decides which rows need rebinding. The two constructor
 * callbacks are passed into every bind, so a click reports the record that row currently shows.
 */
package com.rennetro.app.ui.assistant

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.SVG
import com.rennetro.app.RenneTroApp
import com.rennetro.app.R
import com.rennetro.app.databinding.ItemTrainerUploadedFileBinding
import com.rennetro.app.ui.info.FileIconHelper

class TrainerUploadFileAdapter(
    private val onDownload: (TrainerFileRecord) -> Unit,
    private val onDelete: (TrainerFileRecord) -> Unit
) : ListAdapter<TrainerFileRecord, TrainerUploadFileAdapter.ViewHolder>(DiffCallback) {

    /**
     * Rows with the same id count as one item that moved or changed; areContentsTheSame then
     * compares whole records with ==, so any changed field rebinds the row.
     */
    private object DiffCallback : DiffUtil.ItemCallback<TrainerFileRecord>() {
        override fun areItemsTheSame(oldItem: TrainerFileRecord, newItem: TrainerFileRecord): Boolean =
            oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: TrainerFileRecord, newItem: TrainerFileRecord): Boolean =
            oldItem == newItem
    }

    class ViewHolder(private val binding: ItemTrainerUploadedFileBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(
            item: TrainerFileRecord,
            onDownload: (TrainerFileRecord) -> Unit,
            onDelete: (TrainerFileRecord) -> Unit
        ) {
            // The background, the icon and both button images are rebuilt on every bind, so a
            // recycled holder never keeps the previous row's look; each bind therefore parses and
            // renders two SVGs.
            binding.cardSurface.background = GradientDrawable().apply {
                cornerRadius = 14.dp.toFloat()
                setColor(binding.root.context.getColor(R.color.bg_white))
            }

            FileIconHelper.loadIconForExtension(binding.ivFileIcon, item.ext)
            binding.tvTitle.text = item.fileName
            binding.tvSubtitle.text = item.subtitle

            // setColor takes a resolved ARGB int, so statusColor must already be a color value and
            // not a resource id.
            binding.statusDot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(item.statusColor)
            }

            loadSvg(binding.btnDownload, R.raw.training_arrow_down_circle, Color.parseColor("#2978F0"))
            loadSvg(binding.btnDelete, R.raw.training_trash, Color.parseColor("#FF3B30"))

            // Listeners are reassigned on every bind so a recycled view captures the current item
            // rather than the one it showed before.
            binding.btnDownload.setOnClickListener { onDownload(item) }
            binding.btnDelete.setOnClickListener { onDelete(item) }
        }

        // Recolors the black fills and strokes of a raw SVG with the tint and renders it as a 22dp bitmap.
        private fun loadSvg(view: AppCompatImageButton, rawRes: Int, tintColor: Int) {
            // For example, tint 0xFF2978F0 gives the hex string ff2978f0, and takeLast(6) drops
            // the alpha to leave 2978F0. Only attributes written exactly as fill="black" or
            // stroke="black" are recolored.
            runCatching {
                val svgText = view.context.resources
                    .openRawResource(rawRes)
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
                    .replace("fill=\"black\"", "fill=\"#${Integer.toHexString(tintColor).takeLast(6).uppercase()}\"")
                    .replace("stroke=\"black\"", "stroke=\"#${Integer.toHexString(tintColor).takeLast(6).uppercase()}\"")
                    .replace("fill-opacity=\"0.85\"", "fill-opacity=\"1\"")
                val svg = SVG.getFromString(svgText)
                // The size is truncated, not rounded as .dp rounds it: 22 × 2.625 = 57.75 becomes
                // 57 px. Setting the document size scales the SVG to fill the bitmap.
                val sizePx = (22 * view.context.resources.displayMetrics.density).toInt()
                svg.documentWidth = sizePx.toFloat()
                svg.documentHeight = sizePx.toFloat()
                val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)
                svg.renderToCanvas(canvas)
                view.setImageBitmap(bmp)
                view.scaleType = ImageView.ScaleType.FIT_CENTER
            }.onFailure {
                // Any failure while reading, parsing or rendering leaves the button with no image
                // instead of failing the bind.
                view.setImageDrawable(null)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            ItemTrainerUploadedFileBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position), onDownload, onDelete)
    }
}

// Converts dp to rounded pixels using the application's display density.
private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()
