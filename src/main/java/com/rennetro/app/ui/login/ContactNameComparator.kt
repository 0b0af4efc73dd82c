/*
 * Orders contacts by name with case folded, so "bob" sorts after "Alice"; names equal after
 * lowercasing compare as equal.
 */
package com.rennetro.app.ui.login

import com.rennetro.app.ui.contacts.ContactsRepository
import java.util.Comparator

private fun ContactsRepository.ContactItem.sortKey(): String = name.lowercase()

internal object ContactNameComparator : Comparator<ContactsRepository.ContactItem> {
    override fun compare(a: ContactsRepository.ContactItem, b: ContactsRepository.ContactItem): Int {
        return compareValues(a.sortKey(), b.sortKey())
    }
}
