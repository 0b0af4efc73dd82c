/*
 * Defines the actions a chat message menu can offer. Each action carries its label, an icon
 * drawable, and ARGB colors for the icon tint and the title.
 */
package com.rennetro.app.ui.info

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import com.rennetro.app.R

enum class FriendChatMenuAction(
    val title: String,
    @DrawableRes val iconRes: Int,
    @ColorInt val iconTint: Int,
    @ColorInt val titleColor: Int,
) {
    EDIT_TEXT("编辑", R.drawable.ic_preview_edit, Color.WHITE, Color.WHITE),
    /**
     * EDIT_IMAGE has the same label and icon as EDIT_TEXT, so the two can be told apart only by
     * the enum constant, not by title.
     */
    EDIT_IMAGE("编辑", R.drawable.ic_preview_edit, Color.WHITE, Color.WHITE),
    COPY("复制", R.drawable.ic_chat_menu_copy, Color.WHITE, Color.WHITE),
    /**
     * REVOKE and DELETE get colored tint and title values parsed from hex strings when the enum
     * initializes. Every other entry is white.
     */
    REVOKE("撤回", R.drawable.ic_editor_undo, Color.parseColor("#FFCA47"), Color.parseColor("#FFCA47")),
    FORWARD("转发", R.drawable.ic_preview_forward, Color.WHITE, Color.WHITE),
    FAVORITE("收藏", R.drawable.ic_preview_favorite, Color.WHITE, Color.WHITE),
    QUOTE("引用", R.drawable.ic_chat_menu_quote, Color.WHITE, Color.WHITE),
    VOICE_TO_TEXT("转文字", R.drawable.ic_chat_menu_voice_to_text, Color.WHITE, Color.WHITE),
    DELETE("删除", R.drawable.ic_chat_menu_delete, Color.parseColor("#FF595E"), Color.parseColor("#FF595E")),
    MULTI_SELECT("多选", R.drawable.ic_chat_menu_multi_select, Color.WHITE, Color.WHITE),
    REMIND("提醒", R.drawable.ic_chat_menu_remind, Color.WHITE, Color.WHITE),
}
