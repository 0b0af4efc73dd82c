/*
 * Defines the three row kinds a contact list renders: pending-request entry, section header and
 * contact card.
 */
package com.rennetro.app.ui.contacts

sealed interface ContactListRow {
    data class NewFriend(val pendingCount: Int) : ContactListRow
    data class SectionHeader(val title: String) : ContactListRow
    data class ContactCard(val contact: ContactsRepository.ContactItem) : ContactListRow
}
