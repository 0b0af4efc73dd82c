/*
 * Shows favourite items as clickable cards in a RecyclerView. submitList replaces the adapter's
 * own copy of the items and redraws every row. Each view holder colours the sender, time and
 * optional tag pills, then picks one of three layouts by the item's kind: a text bubble, a file
 * row with an extension icon, or a media row. A media row's icon is either a tinted drawable or an
 * SVG that is recoloured and rendered at 18dp. Tapping a card passes its item to the callback
 * given to the adapter.
 */
package com.rennetro.app.ui.info

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.PictureDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import com.rennetro.app.databinding.ItemFavoriteCardBinding

internal class FavoriteListAdapter(
    private val onItemClick: (FavoriteRepository.Item) -> Unit
) : RecyclerView.Adapter<FavoriteListAdapter.FavoriteViewHolder>() {
    /**
     * The adapter's own copy of the items, which onBindViewHolder indexes by position. It changes
     * only through submitList.
     */
    private val items = mutableListOf<FavoriteRepository.Item>()

    /**
     * Replaces the whole list and reports a full data change, so an empty list clears the view.
     * The items are copied, so later edits to the caller's list don't show until it is submitted
     * again.
     */
    fun submitList(newItems: List<FavoriteRepository.Item>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteViewHolder {
        val binding = ItemFavoriteCardBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Every holder gets the same callback and attaches it to its card root in bind.
        return FavoriteViewHolder(binding, onItemClick)
    }

    override fun onBindViewHolder(holder: FavoriteViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    class FavoriteViewHolder(
        private val binding: ItemFavoriteCardBinding,
        private val onItemClick: (FavoriteRepository.Item) -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Fixed background and text colour pairs for the sender, time and tag pills, parsed once
         * for each holder.
         */
        private val senderPillColor = Color.parseColor("#EBF0FF")
        private val senderTextColor = Color.parseColor("#385CB8")
        private val timePillColor = Color.parseColor("#EFF1F5")
        private val timeTextColor = Color.parseColor("#747885")
        private val tagPillColor = Color.parseColor("#F4EFE2")
        private val tagTextColor = Color.parseColor("#8A7334")

        /**
         * Holders are recycled, so every branch below resets the bubble background and the
         * visibility of the text, media and file groups. Without this, views from the previous
         * item would stay visible.
         */
        fun bind(item: FavoriteRepository.Item): Unit? {
            binding.root.setOnClickListener { onItemClick(item) }
            // A blank sender name falls back to a fixed label.
            binding.tvSender.text = item.senderName.ifBlank { "\u804a\u5929\u6d88\u606f" }
            binding.tvTime.text = item.timeText
            bindPill(binding.tvSender, senderPillColor, senderTextColor)
            bindPill(binding.tvTime, timePillColor, timeTextColor)
            // A null or blank tag hides the tag pill. Any other tag gets a leading '#', so "work"
            // is shown as "#work".
            if (item.tagText.isNullOrBlank()) {
                binding.tvTag.visibility = View.GONE
            } else {
                binding.tvTag.visibility = View.VISIBLE
                binding.tvTag.text = "#${item.tagText}"
                bindPill(binding.tvTag, tagPillColor, tagTextColor)
            }

            return when (item.kind) {
                FavoriteRepository.Kind.TEXT -> bindText(item)
                FavoriteRepository.Kind.FILE -> bindFile(item)
                FavoriteRepository.Kind.AUDIO -> bindMedia(item, iconRes = R.drawable.ic_chat_waveform)
                FavoriteRepository.Kind.IMAGE -> bindMedia(
                    item,
                    rawSvgRes = R.raw.favorite_photo,
                    tintColor = Color.parseColor("#4A84F5")
                )
                FavoriteRepository.Kind.VIDEO -> bindMedia(
                    item,
                    rawSvgRes = R.raw.favorite_video_fill,
                    tintColor = Color.parseColor("#F26B5E")
                )
                FavoriteRepository.Kind.LOCATION -> bindMedia(
                    item,
                    iconRes = R.drawable.ic_location_pin_badge,
                    tintColor = Color.parseColor("#17A673")
                )
                // A merged forward gets the SVG with its own tint, and any other item gets the
                // drawable with the grey tint. Only one of the two resources is non-null in each
                // case.
                FavoriteRepository.Kind.OTHER -> bindMedia(
                    item,
                    iconRes = if (item.isMergedForward) null else R.drawable.ic_training_upload_text,
                    rawSvgRes = if (item.isMergedForward) R.raw.favorite_chat_record_fill else null,
                    tintColor = if (item.isMergedForward) Color.parseColor("#C7761A") else Color.parseColor("#5A5E6B")
                )
            }
        }

        private fun bindText(item: FavoriteRepository.Item) {
            binding.bubbleContainer.setBackgroundResource(R.drawable.bg_favorite_bubble)
            binding.tvTextBody.visibility = View.VISIBLE
            binding.groupMedia.visibility = View.GONE
            binding.groupFile.visibility = View.GONE
            // Shows the body unless it is null or blank, and the title in that case.
            binding.tvTextBody.text = item.bodyText?.takeIf { it.isNotBlank() } ?: item.title
        }

        private fun bindFile(item: FavoriteRepository.Item) {
            binding.bubbleContainer.setBackgroundResource(R.drawable.bg_favorite_file_bubble)
            binding.tvTextBody.visibility = View.GONE
            binding.groupMedia.visibility = View.GONE
            binding.groupFile.visibility = View.VISIBLE
            binding.tvFileTitle.text = item.title
            binding.tvFileSubtitle.text = item.subtitle.orEmpty()
            // A null subtitle sets empty text, and a null or blank subtitle hides the view.
            binding.tvFileSubtitle.visibility = if (item.subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
            // A missing extension is passed on as an empty string.
            FileIconHelper.loadIconForExtension(binding.ivFileIcon, item.fileExtension.orEmpty())
        }

        private fun bindMedia(
            item: FavoriteRepository.Item,
            iconRes: Int? = null,
            rawSvgRes: Int? = null,
            tintColor: Int = Color.parseColor("#5A5E6B")
        ): Unit? {
            binding.bubbleContainer.setBackgroundResource(R.drawable.bg_favorite_bubble)
            binding.tvTextBody.visibility = View.GONE
            binding.groupMedia.visibility = View.VISIBLE
            binding.groupFile.visibility = View.GONE
            // Only audio titles go through sanitizeAudioTitle.
            binding.tvMediaTitle.text = if (item.kind == FavoriteRepository.Kind.AUDIO) {
                sanitizeAudioTitle(item.title)
            } else {
                item.title
            }
            binding.tvMediaSubtitle.text = item.subtitle.orEmpty()
            binding.tvMediaSubtitle.visibility = if (item.subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
            binding.tvMediaBody.text = item.bodyText.orEmpty()
            // The body line is always hidden for audio, and for other kinds it is hidden when
            // blank.
            binding.tvMediaBody.visibility = if (item.bodyText.isNullOrBlank() || item.kind == FavoriteRepository.Kind.AUDIO) View.GONE else View.VISIBLE
            // rawSvgRes wins when both resources are given. With neither, the icon is cleared so a
            // recycled image doesn't remain.
            return if (rawSvgRes != null) {
                loadSvgIcon(binding.ivMediaIcon, rawSvgRes, tintColor, widthDp = 18, heightDp = 18)
            } else if (iconRes != null) {
                binding.ivMediaIcon.setImageResource(iconRes)
                // mutate gives this drawable its own state, so the tint doesn't reach other views
                // that use the same resource.
                binding.ivMediaIcon.drawable?.mutate()?.let {
                    val wrapped = DrawableCompat.wrap(it)
                    DrawableCompat.setTint(wrapped, tintColor)
                    binding.ivMediaIcon.setImageDrawable(wrapped)
                }
            } else {
                binding.ivMediaIcon.setImageDrawable(null)
            }
        }

        private fun loadSvgIcon(
            imageView: ImageView,
            rawRes: Int,
            tintColor: Int,
            widthDp: Int,
            heightDp: Int
        ) {
            // Any failure while reading, parsing or rendering the SVG clears the icon and doesn't
            // throw.
            runCatching {
                val svgSource = imageView.resources.openRawResource(rawRes)
                    .bufferedReader()
                    .use { it.readText() }
                // Recolour the black fills and strokes of the raw SVG with the tint colour
                val hexColor = String.format("%06X", 0xFFFFFF and tintColor)
                // The mask drops the alpha byte, so the colour has six hex digits: tint 0xFF4A84F5
                // gives "4A84F5". Only attributes written exactly as these strings are replaced,
                // and the given fill-opacity value is raised to 1.
                val svg = svgSource
                    .replace("fill=\"black\"", "fill=\"#$hexColor\"")
                    .replace("stroke=\"black\"", "stroke=\"#$hexColor\"")
                    .replace("fill-opacity=\"0.85\"", "fill-opacity=\"1\"")
                val parsedSvg = SVG.getFromString(svg)
                val density = imageView.resources.displayMetrics.density
                // Converts dp to pixels and keeps at least 1px, so 18dp at density 2.75 gives
                // 49px.
                val widthPx = (widthDp * density).toInt().coerceAtLeast(1)
                val heightPx = (heightDp * density).toInt().coerceAtLeast(1)
                parsedSvg.documentWidth = widthPx.toFloat()
                parsedSvg.documentHeight = heightPx.toFloat()
                // The Picture is drawn on a software layer, because hardware-accelerated canvases
                // on older Android versions can't draw a Picture.
                imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                imageView.setImageDrawable(PictureDrawable(parsedSvg.renderToPicture(widthPx, heightPx)))
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            }.onFailure {
                imageView.setImageDrawable(null)
            }
        }

        private fun bindPill(view: TextView, bgColor: Int, textColor: Int) {
            view.setTextColor(textColor)
            val drawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // The 11dp corner radius is converted to pixels for this screen.
                cornerRadius = 11f * view.resources.displayMetrics.density
                setColor(bgColor)
            }
            view.background = drawable
        }

        /**
         * Trims the title and strips the first of a few fixed symbol prefixes that matches. An
         * empty title gets a fixed label. If stripping leaves nothing, the trimmed original is
         * returned unchanged.
         */
        private fun sanitizeAudioTitle(raw: String): String {
            val normalized = raw.trim()
            if (normalized.isEmpty()) return "\u8bed\u97f3\u6d88\u606f"
            val prefixes = listOf("\u25b6\ufe0f", "\u23f8", "\u25b6\ufe0e", "\u25b8", "\u25ba")
            val stripped = prefixes.firstOrNull { normalized.startsWith(it) }
                ?.let { normalized.removePrefix(it).trim() }
                ?: normalized
            return stripped.ifEmpty { normalized }
        }
    }
}
