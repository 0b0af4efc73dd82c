/*
 * Keeps each owner's contacts and incoming friend requests in process memory, in concurrent maps
 * keyed by owner user id. Writes with a blank owner id are ignored. Reads return null when nothing
 * has been cached, so callers can tell a cache miss apart from a cached empty list.
 */
package com.rennetro.app.ui.contacts

import java.util.concurrent.ConcurrentHashMap

internal object ContactsMemoryCache {
    private val contactsCache = ConcurrentHashMap<String, List<ContactsRepository.ContactItem>>()
    private val requestsCache = ConcurrentHashMap<String, List<ContactsRepository.FriendRequestItem>>()

    fun getContacts(ownerUserId: String): List<ContactsRepository.ContactItem>? = contactsCache[ownerUserId]

    fun putContacts(ownerUserId: String, items: List<ContactsRepository.ContactItem>) {
        if (ownerUserId.isBlank()) return
        contactsCache[ownerUserId] = items
    }

    fun upsertContact(ownerUserId: String, item: ContactsRepository.ContactItem) {
        if (ownerUserId.isBlank() || item.id.isBlank()) return
        val current = contactsCache[ownerUserId].orEmpty()
        // Builds a new list instead of editing the stored one, so a list already returned by
        // getContacts is not changed by this upsert.
        val next = current.toMutableList()
        var replaced = false
        // Every entry with a matching id is replaced; if none matches, the item is appended. For
        // example, ids [a, b] plus b gives [a, b'], and plus c gives [a, b, c].
        next.forEachIndexed { index, existing ->
            if (existing.id == item.id) {
                next[index] = item
                replaced = true
            }
        }
        if (!replaced) {
            next.add(item)
        }
        contactsCache[ownerUserId] = next
    }

    fun contact(ownerUserId: String, friendId: String): ContactsRepository.ContactItem? {
        if (ownerUserId.isBlank() || friendId.isBlank()) return null
        return contactsCache[ownerUserId]?.firstOrNull { it.id == friendId }
    }

    fun getIncomingRequests(ownerUserId: String): List<ContactsRepository.FriendRequestItem>? = requestsCache[ownerUserId]

    fun putIncomingRequests(ownerUserId: String, items: List<ContactsRepository.FriendRequestItem>) {
        if (ownerUserId.isBlank()) return
        requestsCache[ownerUserId] = items
    }

    /**
     * Removing the entry makes getIncomingRequests return null again, not an empty list.
     */
    fun clearIncomingRequests(ownerUserId: String) {
        if (ownerUserId.isBlank()) return
        requestsCache.remove(ownerUserId)
    }
}
