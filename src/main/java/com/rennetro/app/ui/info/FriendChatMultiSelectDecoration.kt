/*
 * Paints a selected or unselected indicator over each RecyclerView row, asking a caller-supplied
 * lambda for that row's state on every draw pass; rows with no adapter position, a null state or
 * isVisible false get nothing.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.rennetro.app.R

internal class FriendChatMultiSelectDecoration(
    context: Context,
    private val stateProvider: (position: Int) -> ItemState?
) : RecyclerView.ItemDecoration() {
    data class ItemState(
        val isVisible: Boolean,
        val isSelected: Boolean
    )

    private val selectedDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_chat_media_picker_selected)
    private val unselectedDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_chat_media_picker_unselected)
    private val indicatorSize = getDp(22)
    private val indicatorLeft = getDp(12)

    /**
     * Runs after the children are drawn, so the indicator sits on top of row content.
     */
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            val itemState = stateProvider(position) ?: continue
            if (!itemState.isVisible) continue
            val drawable = if (itemState.isSelected) selectedDrawable else unselectedDrawable
            // Centers the indicator vertically: top 100, height 60 and size 22 give 119, while the
            // left edge stays fixed at indicatorLeft.
            val top = child.top + (child.height - indicatorSize) / 2
            // Bounds are reset for each row because both drawables are shared across all rows.
            drawable?.setBounds(indicatorLeft, top, indicatorLeft + indicatorSize, top + indicatorSize)
            drawable?.draw(c)
        }
    }
}
