/*
 * Lists submitted trainer URLs as cards, each with a link icon, a title, and a subtitle made of
 * the host plus a status label colored by status. A row whose id equals openedItemId is opened:
 * its card slides left and a delete button appears. Tapping a closed row calls onOpen, while
 * tapping an opened row does nothing. The caller chooses the opened row by setting openedItemId,
 * and onBindViewHolder compares each item's id against it at bind time.
 */
package com.rennetro.app.ui.assistant

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.SVG
import com.rennetro.app.RenneTroApp
import com.rennetro.app.R
import com.rennetro.app.databinding.ItemTrainerUrlHistoryBinding
import java.net.URL
import java.util.Locale

class TrainerUrlHistoryAdapter(
    private val onOpen: (TrainerUrlUploadRepository.UrlHistoryItem) -> Unit,
    private val onDelete: (TrainerUrlUploadRepository.UrlHistoryItem) -> Unit
) : ListAdapter<TrainerUrlUploadRepository.UrlHistoryItem, TrainerUrlHistoryAdapter.ViewHolder>(DiffCallback) {

    /**
     * Changing the id rebinds every row, because both the newly opened row and the previously
     * opened row must redraw. Assigning the same value is ignored, and null closes all rows.
     */
    var openedItemId: String? = null
        set(value) {
            if (field == value) return
            field = value
            notifyDataSetChanged()
        }

    /**
     * Identity is the id and content equality is == on the whole item, so a status change rebinds
     * the row and refreshes its subtitle text and color.
     */
    private object DiffCallback : DiffUtil.ItemCallback<TrainerUrlUploadRepository.UrlHistoryItem>() {
        override fun areItemsTheSame(
            oldItem: TrainerUrlUploadRepository.UrlHistoryItem,
            newItem: TrainerUrlUploadRepository.UrlHistoryItem
        ): Boolean = oldItem.id == newItem.id

        override fun areContentsTheSame(
            oldItem: TrainerUrlUploadRepository.UrlHistoryItem,
            newItem: TrainerUrlUploadRepository.UrlHistoryItem
        ): Boolean = oldItem == newItem
    }

    class ViewHolder(private val binding: ItemTrainerUrlHistoryBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(
            item: TrainerUrlUploadRepository.UrlHistoryItem,
            isOpened: Boolean,
            onOpen: (TrainerUrlUploadRepository.UrlHistoryItem) -> Unit,
            onDelete: (TrainerUrlUploadRepository.UrlHistoryItem) -> Unit
        ) {
            binding.cardSurface.background = GradientDrawable().apply {
                cornerRadius = 14.dp.toFloat()
                setColor(binding.root.context.getColor(R.color.bg_white))
            }

            loadSvg(binding.ivLinkIcon, R.raw.training_link, Color.parseColor("#EB731F"), 22, 22)
            binding.tvTitle.text = item.displayTitle
            binding.tvSubtitle.text = buildSubtitle(item)
            binding.tvSubtitle.setTextColor(resolveStatusColor(item.status))
            // Shifting the card by 84dp uncovers the delete button. A closed row resets
            // translationX to 0, so a recycled view never stays shifted.
            binding.btnDelete.visibility = if (isOpened) View.VISIBLE else View.GONE
            binding.cardSurface.translationX = if (isOpened) -84.dp.toFloat() else 0f

            // isOpened is captured when the row is bound. It stays current because every change to
            // openedItemId rebinds all rows.
            binding.root.setOnClickListener {
                if (!isOpened) {
                    onOpen(item)
                }
            }
            binding.btnDelete.setOnClickListener {
                onDelete(item)
            }
        }

        private fun buildSubtitle(item: TrainerUrlUploadRepository.UrlHistoryItem): String {
            // URL() throws on a malformed string, so getOrDefault falls back to the raw url. A URL
            // that parses but has an empty host also falls back, through the isBlank check.
            val host = runCatching { URL(item.url).host }.getOrDefault(item.url).orEmpty()
            val base = if (host.isBlank()) item.url else host
            return "$base  ·  ${statusText(item.status)}"
        }

        private fun statusText(status: String): String {
            // Matching ignores case via Locale.ROOT, so "SUCCESS" gets the completed label. Any
            // other non-blank status is shown verbatim, and a blank status gets the unknown-status
            // label.
            return when (status.lowercase(Locale.ROOT)) {
                "processing" -> "解析中..."
                "success" -> "已完成"
                "failed" -> "失败"
                else -> if (status.isBlank()) "未知状态" else status
            }
        }

        private fun resolveStatusColor(status: String): Int {
            // Uses the same three keys as statusText so the label and its color agree. Every other
            // status, blank included, uses the secondary text color resource.
            return when (status.lowercase(Locale.ROOT)) {
                "processing" -> Color.parseColor("#FF9500")
                "success" -> Color.parseColor("#34C759")
                "failed" -> Color.parseColor("#FF3B30")
                else -> binding.root.context.getColor(R.color.text_secondary)
            }
        }

        // Recolors the black fills and strokes of a raw SVG with the tint and renders it at the given dp size.
        private fun loadSvg(view: ImageView, rawRes: Int, tintColor: Int, widthDp: Int, heightDp: Int) {
            runCatching {
                val svgText = view.context.resources
                    .openRawResource(rawRes)
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
                    .replace("fill=\"black\"", "fill=\"#${Integer.toHexString(tintColor).takeLast(6).uppercase()}\"")
                    .replace("stroke=\"black\"", "stroke=\"#${Integer.toHexString(tintColor).takeLast(6).uppercase()}\"")
                    .replace("fill-opacity=\"0.85\"", "fill-opacity=\"1\"")

                val svg = SVG.getFromString(svgText)
                val density = view.context.resources.displayMetrics.density
                // coerceAtLeast(1) keeps a zero or tiny dp value from producing a 0 px size, which
                // Bitmap.createBitmap rejects. For example, 22dp at density 2.75 gives 60.5, which
                // is truncated to 60.
                val widthPx = (widthDp * density).toInt().coerceAtLeast(1)
                val heightPx = (heightDp * density).toInt().coerceAtLeast(1)
                svg.documentWidth = widthPx.toFloat()
                svg.documentHeight = heightPx.toFloat()
                val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                svg.renderToCanvas(canvas)
                view.setImageBitmap(bitmap)
                view.scaleType = ImageView.ScaleType.FIT_CENTER
            }.onFailure {
                // On failure the icon is cleared, so it cannot keep showing a bitmap from a
                // previously bound row.
                view.setImageDrawable(null)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            ItemTrainerUrlHistoryBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position), getItem(position).id == openedItemId, onOpen, onDelete)
    }
}

// Converts dp to rounded pixels using the application's display density.
private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()
