/*
 * Adapts the activity's bindContactAvatar to the function type ContactsTabAdapter takes, passing
 * each avatar view and contact straight through.
 */
package com.rennetro.app.ui.login

import android.widget.ImageView
import com.rennetro.app.ui.contacts.ContactsRepository

internal class ContactAvatarBinder(
    private val activity: LoginSuccessPlaceholderActivity,
) : (ImageView, ContactsRepository.ContactItem) -> Unit {
    override fun invoke(avatar: ImageView, contact: ContactsRepository.ContactItem) {
        activity.bindContactAvatar(avatar, contact)
    }
}
