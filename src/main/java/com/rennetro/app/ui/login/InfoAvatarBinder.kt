/*
 * Lets InfoConversationAdapter call the activity's bindInfoAvatar through a plain function type,
 * passing each avatar view and row unchanged.
 */
package com.rennetro.app.ui.login

import android.widget.ImageView
import com.rennetro.app.info.InfoListRowModel

internal class InfoAvatarBinder(
    private val activity: LoginSuccessPlaceholderActivity,
) : (ImageView, InfoListRowModel) -> Unit {
    override fun invoke(avatar: ImageView, row: InfoListRowModel) {
        activity.bindInfoAvatar(avatar, row)
    }
}
