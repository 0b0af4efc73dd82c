/*
 * Shows trainer-mode text history entries in a RecyclerView list, each row with a title, a
 * formatted creation time and SVG icons for the file, download and delete. ListAdapter diffs
 * submitted lists with DiffCallback, onCreateViewHolder inflates a row binding, and
 * onBindViewHolder hands the item and the two callbacks given to the adapter to ViewHolder.bind.
 * bind rebuilds the card background, texts, icons and listeners on every bind, rendering each SVG
 * to a bitmap at the device density.
 */
package com.rennetro.app.ui.assistant

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.SVG
import com.rennetro.app.RenneTroApp
import com.rennetro.app.R
import com.rennetro.app.databinding.ItemTrainerTextHistoryBinding
import java.util.Locale
import kotlin.ranges.coerceAtLeast

/**
 * 训练者模式文本历史列表。
 */
class TrainerTextHistoryAdapter(
    private val onDownload: (TrainerTextUploadRepository.TextHistoryItem) -> Unit,
    private val onDelete: (TrainerTextUploadRepository.TextHistoryItem) -> Unit
) : ListAdapter<TrainerTextUploadRepository.TextHistoryItem, TrainerTextHistoryAdapter.ViewHolder>(
    DiffCallback
) {

    private object DiffCallback : DiffUtil.ItemCallback<TrainerTextUploadRepository.TextHistoryItem>() {
        /**
         * Identity is the id alone, so an item whose other fields change is updated in place
         * rather than removed and reinserted.
         */
        override fun areItemsTheSame(
            oldItem: TrainerTextUploadRepository.TextHistoryItem,
            newItem: TrainerTextUploadRepository.TextHistoryItem
        ): Boolean = oldItem.id == newItem.id

        /**
         * Uses the item's equals; when it reports a difference the row is rebound.
         */
        override fun areContentsTheSame(
            oldItem: TrainerTextUploadRepository.TextHistoryItem,
            newItem: TrainerTextUploadRepository.TextHistoryItem
        ): Boolean = oldItem == newItem
    }

    class ViewHolder(
        private val binding: ItemTrainerTextHistoryBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(
            item: TrainerTextUploadRepository.TextHistoryItem,
            onDownload: (TrainerTextUploadRepository.TextHistoryItem) -> Unit,
            onDelete: (TrainerTextUploadRepository.TextHistoryItem) -> Unit
        ) {
            // A fresh drawable is made on each bind; 14.dp at density 2.0 gives (28 + 0.5).toInt()
            // = 28 px radius.
            binding.cardSurface.background = GradientDrawable().apply {
                cornerRadius = 14.dp.toFloat()
                setColor(binding.root.context.getColor(R.color.bg_white))
            }

            binding.tvTitle.text = item.title
            binding.tvSubtitle.text = displayTime(item.createdAt)

            // 文本条目前缀使用蓝色文件 SVG 图标。
            loadSvg(binding.ivTextIcon, R.raw.contract_review_drawer_file, 0xFF2978F0.toInt(), 34, 34)
            loadSvg(binding.btnDownload, R.raw.training_arrow_down_circle, 0xFF2978F0.toInt(), 22, 22)
            loadSvg(binding.btnDelete, R.raw.training_trash, 0xFFFF3B30.toInt(), 22, 22)

            // Listeners are replaced on every bind, so a recycled holder reports the item it now
            // shows, not one it showed earlier.
            binding.btnDownload.setOnClickListener { onDownload(item) }
            binding.btnDelete.setOnClickListener { onDelete(item) }
        }

        private fun displayTime(value: String?): String = TrainerTextTimeFormatter.display(value)

        private fun loadSvg(
            view: ImageView,
            rawRes: Int,
            tintColor: Int,
            widthDp: Int,
            heightDp: Int
        ) {
            runCatching {
                // The tint's hex string keeps only its last six digits, dropping alpha: 0xFF2978F0
                // becomes "ff2978f0", then "2978F0". Black and #48454E fills and black strokes
                // take that colour, and 0.85 fill opacity becomes fully opaque.
                val svgText = view.context.resources.openRawResource(rawRes)
                    .bufferedReader()
                    .use { it.readText() }
                    .replace("fill=\"black\"", "fill=\"#${Integer.toHexString(tintColor).takeLast(6).uppercase(Locale.ROOT)}\"")
                    .replace("fill=\"#48454E\"", "fill=\"#${Integer.toHexString(tintColor).takeLast(6).uppercase(Locale.ROOT)}\"")
                    .replace("stroke=\"black\"", "stroke=\"#${Integer.toHexString(tintColor).takeLast(6).uppercase(Locale.ROOT)}\"")
                    .replace("fill-opacity=\"0.85\"", "fill-opacity=\"1\"")

                val svg = SVG.getFromString(svgText)

                // Render size in pixels
                val density = view.context.resources.displayMetrics.density
                // 34 dp at density 2.75 gives 93.5, truncated to 93 px; the floor of 1 keeps
                // Bitmap.createBitmap from getting a zero size, which it rejects.
                val wPx = (widthDp * density).toInt().coerceAtLeast(1)
                val hPx = (heightDp * density).toInt().coerceAtLeast(1)

                // The SVG's document size is set to the bitmap's pixel size before rendering.
                svg.documentWidth = wPx.toFloat()
                svg.documentHeight = hPx.toFloat()

                val bitmap = Bitmap.createBitmap(wPx, hPx, Bitmap.Config.ARGB_8888)
                svg.renderToCanvas(Canvas(bitmap))
                view.setImageBitmap(bitmap)
                view.scaleType = ImageView.ScaleType.FIT_CENTER
            }.onFailure {
                // Clear the image if the SVG couldn't be loaded
                view.setImageDrawable(null)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row view itself.
        val binding = ItemTrainerTextHistoryBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The same two callbacks go to every row; which item they act on comes from bind.
        holder.bind(getItem(position), onDownload, onDelete)
    }
}

/** Converts dp to px. */
private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()
