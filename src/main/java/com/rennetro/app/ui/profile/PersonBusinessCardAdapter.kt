/*
 * Adapter for the business card rows. Each holder gets its click listener and chevron icon once,
 * when it is created. Each bind sets the title and renders that row's SVG icon again into a fresh
 * bitmap. The items list is read on every call, so the adapter always shows its current contents.
 */
package com.rennetro.app.ui.profile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.SVG
import com.rennetro.app.R
import com.rennetro.app.databinding.ItemPersonBusinessCardBinding

/**
 * The rows of the business card. The activity refills items and calls notifyDataSetChanged; a tap
 * reports the row's position.
 */
internal class PersonBusinessCardAdapter(
    private val items: List<CardItem>,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<PersonBusinessCardAdapter.CardViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val binding = ItemPersonBusinessCardBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val holder = CardViewHolder(binding)
        binding.root.setOnClickListener {
            // Reading the position when the tap happens keeps it correct after the list changes; a
            // tap during removal gives NO_POSITION and is ignored.
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onClick(position)
        }
        // The chevron is the same on every row, so it is rendered once per holder, not on each
        // bind.
        bindSvgIcon(binding.ivChevron, R.raw.profile_card_chevron_right, 16)
        return holder
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val item = items[position]
        holder.binding.tvTitle.text = item.title
        bindSvgIcon(holder.binding.ivIcon, item.iconResId, 22)
    }

    class CardViewHolder(val binding: ItemPersonBusinessCardBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Parses the SVG on every call and renders it at the size getDp returns for iconSizeDp. Any
     * failure clears the image, so a recycled row doesn't keep its old icon.
     */
    private fun bindSvgIcon(imageView: ImageView, rawResId: Int, iconSizeDp: Int) {
        runCatching {
            val svg = imageView.resources.openRawResource(rawResId).use { SVG.getFromInputStream(it) }
            val sizePx = iconSizeDp.getDp(imageView.context)
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            // Setting the document size to the bitmap's size scales the drawing to fill it.
            svg.documentWidth = sizePx.toFloat()
            svg.documentHeight = sizePx.toFloat()
            svg.renderToCanvas(Canvas(bitmap))
            imageView.setImageBitmap(bitmap)
        }.onFailure {
            imageView.setImageDrawable(null)
        }
    }
}
