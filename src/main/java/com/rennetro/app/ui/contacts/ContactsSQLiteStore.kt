/*
 * Persists each owner's contacts and incoming friend requests in a local SQLite database, one
 * table each, with rows keyed by owner id plus friend id or request id. One process-wide instance
 * is obtained through getInstance. Full-list saves replace all of an owner's rows inside a
 * transaction, while upserts and deletes touch a single row. Reads map cursor rows back to
 * repository items, turning SQL nulls into empty strings and stored 0/1 integers into booleans.
 * Blank owner or row ids make a method return early, with an empty list, null or no write.
 */
package com.rennetro.app.ui.contacts

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class ContactsSQLiteStore private constructor(
    context: Context,
) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    /**
     * Runs only when no database file exists, and builds the version 3 schema directly. It must
     * therefore include every column that onUpgrade adds. sortKey is not read back; it only drives
     * ordering.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $CONTACTS_TABLE (
                ownerUserId TEXT NOT NULL,
                friendId TEXT NOT NULL,
                name TEXT,
                phone TEXT,
                email TEXT,
                company TEXT,
                address TEXT,
                avatarUrl TEXT,
                updatedAt TEXT,
                remark TEXT,
                isMuted INTEGER NOT NULL DEFAULT 0,
                isPinned INTEGER NOT NULL DEFAULT 0,
                sortKey TEXT,
                PRIMARY KEY(ownerUserId, friendId)
            )
            """.trimIndent(),
        )
        // The composite key lets the same request id be cached separately under different owners.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $REQUESTS_TABLE (
                ownerUserId TEXT NOT NULL,
                requestId TEXT NOT NULL,
                requesterId TEXT,
                requesterName TEXT,
                requesterPhone TEXT,
                requesterEmail TEXT,
                requesterAvatarUrl TEXT,
                status TEXT,
                PRIMARY KEY(ownerUserId, requestId)
            )
            """.trimIndent(),
        )
    }

    /**
     * Each block runs when oldVersion predates it, in order. Upgrading from 1 runs both ALTERs,
     * and upgrading from 2 runs only the isPinned one. NOT NULL columns need their DEFAULT 0 so
     * existing rows can take the new column.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL(
                """
                ALTER TABLE $CONTACTS_TABLE
                ADD COLUMN isMuted INTEGER NOT NULL DEFAULT 0
                """.trimIndent(),
            )
        }
        if (oldVersion < 3) {
            db.execSQL(
                """
                ALTER TABLE $CONTACTS_TABLE
                ADD COLUMN isPinned INTEGER NOT NULL DEFAULT 0
                """.trimIndent(),
            )
        }
    }

    fun loadContacts(ownerUserId: String): List<ContactsRepository.ContactItem> {
        if (ownerUserId.isBlank()) return emptyList()
        val results = mutableListOf<ContactsRepository.ContactItem>()
        // Sorts case-insensitively by sortKey, which holds the name, with friendId breaking ties
        // so equal names keep a stable order.
        readableDatabase.query(
            CONTACTS_TABLE,
            arrayOf("friendId", "name", "phone", "email", "company", "address", "avatarUrl", "updatedAt", "remark", "isMuted", "isPinned"),
            "ownerUserId = ?",
            arrayOf(ownerUserId),
            null,
            null,
            "sortKey COLLATE NOCASE ASC, friendId ASC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Cursor indexes follow the projection array above, so both must change together.
                // Only a stored 1 reads as true; any other value reads as false.
                results += ContactsRepository.ContactItem(
                    id = cursor.getString(0).orEmpty(),
                    name = cursor.getString(1).orEmpty(),
                    phone = cursor.getString(2).orEmpty(),
                    email = cursor.getString(3).orEmpty(),
                    company = cursor.getString(4).orEmpty(),
                    address = cursor.getString(5).orEmpty(),
                    avatarUrl = cursor.getString(6).orEmpty(),
                    updatedAt = cursor.getString(7).orEmpty(),
                    remark = cursor.getString(8).orEmpty(),
                    isMuted = cursor.getInt(9) == 1,
                    isPinned = cursor.getInt(10) == 1,
                )
            }
        }
        return results
    }

    /**
     * Returns null when no row exists, when the column is SQL null, or when the value is blank
     * after trimming, so callers get either a non-empty URL or null.
     */
    fun avatarUrl(ownerUserId: String, friendId: String): String? {
        if (ownerUserId.isBlank() || friendId.isBlank()) return null
        return readableDatabase.query(
            CONTACTS_TABLE,
            arrayOf("avatarUrl"),
            "ownerUserId = ? AND friendId = ?",
            arrayOf(ownerUserId, friendId),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            // Whitespace is trimmed first, so "  " becomes null and " x " becomes "x".
            cursor.getString(0)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        }
    }

    /**
     * Returns null rather than false when the contact row is missing, so an unknown contact can be
     * told apart from an unmuted one.
     */
    fun muted(ownerUserId: String, friendId: String): Boolean? {
        if (ownerUserId.isBlank() || friendId.isBlank()) return null
        return readableDatabase.query(
            CONTACTS_TABLE,
            arrayOf("isMuted"),
            "ownerUserId = ? AND friendId = ?",
            arrayOf(ownerUserId, friendId),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            cursor.getInt(0) == 1
        }
    }

    /**
     * Replaces the owner's whole list: a delete, then one insert per item. If anything throws
     * before setTransactionSuccessful, endTransaction rolls the work back and the previous rows
     * remain. An empty list clears the owner's contacts.
     */
    fun saveContacts(ownerUserId: String, items: List<ContactsRepository.ContactItem>) {
        if (ownerUserId.isBlank()) return
        writableDatabase.beginTransaction()
        try {
            // Only this owner's rows are removed; other owners' cached contacts stay.
            writableDatabase.delete(CONTACTS_TABLE, "ownerUserId = ?", arrayOf(ownerUserId))
            items.forEach { item ->
                val values = ContentValues().apply {
                    put("ownerUserId", ownerUserId)
                    put("friendId", item.id)
                    put("name", item.name)
                    put("phone", item.phone)
                    put("email", item.email)
                    put("company", item.company)
                    put("address", item.address)
                    put("avatarUrl", item.avatarUrl)
                    put("updatedAt", item.updatedAt)
                    put("remark", item.remark)
                    put("isMuted", if (item.isMuted) 1 else 0)
                    put("isPinned", if (item.isPinned) 1 else 0)
                    // The display name doubles as the sort key read by loadContacts' ORDER BY.
                    put("sortKey", item.name)
                }
                // CONFLICT_REPLACE makes duplicate ids in items keep the later entry instead of
                // aborting the transaction, e.g. two items with id x named A then B leave one row
                // named B.
                writableDatabase.insertWithOnConflict(CONTACTS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Uses the same column mapping as saveContacts without a transaction. The whole row for this
     * owner and friend is overwritten, including isMuted and isPinned taken from the item.
     */
    fun upsertContact(ownerUserId: String, item: ContactsRepository.ContactItem) {
        if (ownerUserId.isBlank() || item.id.isBlank()) return
        val values = ContentValues().apply {
            put("ownerUserId", ownerUserId)
            put("friendId", item.id)
            put("name", item.name)
            put("phone", item.phone)
            put("email", item.email)
            put("company", item.company)
            put("address", item.address)
            put("avatarUrl", item.avatarUrl)
            put("updatedAt", item.updatedAt)
            put("remark", item.remark)
            put("isMuted", if (item.isMuted) 1 else 0)
            put("isPinned", if (item.isPinned) 1 else 0)
            put("sortKey", item.name)
        }
        writableDatabase.insertWithOnConflict(CONTACTS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Deleting a pair that has no row changes nothing.
     */
    fun deleteContact(ownerUserId: String, friendId: String) {
        if (ownerUserId.isBlank() || friendId.isBlank()) return
        writableDatabase.delete(
            CONTACTS_TABLE,
            "ownerUserId = ? AND friendId = ?",
            arrayOf(ownerUserId, friendId),
        )
    }

    /**
     * Sorts case-insensitively by requester name, then by request id. SQL nulls become empty
     * strings, as in loadContacts.
     */
    fun loadIncomingRequests(ownerUserId: String): List<ContactsRepository.FriendRequestItem> {
        if (ownerUserId.isBlank()) return emptyList()
        val results = mutableListOf<ContactsRepository.FriendRequestItem>()
        readableDatabase.query(
            REQUESTS_TABLE,
            arrayOf("requestId", "requesterId", "requesterName", "requesterPhone", "requesterEmail", "requesterAvatarUrl", "status"),
            "ownerUserId = ?",
            arrayOf(ownerUserId),
            null,
            null,
            "requesterName COLLATE NOCASE ASC, requestId ASC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                results += ContactsRepository.FriendRequestItem(
                    id = cursor.getString(0).orEmpty(),
                    requesterId = cursor.getString(1).orEmpty(),
                    requesterName = cursor.getString(2).orEmpty(),
                    requesterPhone = cursor.getString(3).orEmpty(),
                    requesterEmail = cursor.getString(4).orEmpty(),
                    requesterAvatarUrl = cursor.getString(5).orEmpty(),
                    status = cursor.getString(6).orEmpty(),
                )
            }
        }
        return results
    }

    /**
     * Follows the same delete-then-insert transaction as saveContacts, so the stored requests
     * exactly mirror items. Duplicate request ids keep the last entry.
     */
    fun saveIncomingRequests(ownerUserId: String, items: List<ContactsRepository.FriendRequestItem>) {
        if (ownerUserId.isBlank()) return
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete(REQUESTS_TABLE, "ownerUserId = ?", arrayOf(ownerUserId))
            items.forEach { item ->
                val values = ContentValues().apply {
                    put("ownerUserId", ownerUserId)
                    put("requestId", item.id)
                    put("requesterId", item.requesterId)
                    put("requesterName", item.requesterName)
                    put("requesterPhone", item.requesterPhone)
                    put("requesterEmail", item.requesterEmail)
                    put("requesterAvatarUrl", item.requesterAvatarUrl)
                    put("status", item.status)
                }
                writableDatabase.insertWithOnConflict(REQUESTS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    fun deleteIncomingRequest(ownerUserId: String, requestId: String) {
        if (ownerUserId.isBlank() || requestId.isBlank()) return
        writableDatabase.delete(
            REQUESTS_TABLE,
            "ownerUserId = ? AND requestId = ?",
            arrayOf(ownerUserId, requestId),
        )
    }

    companion object {
        private const val DB_NAME = "rennetro_contacts_cache.db"
        /**
         * Raising this version needs a matching step in onUpgrade and the same column in onCreate.
         */
        private const val DB_VERSION = 3
        private const val CONTACTS_TABLE = "contacts_cache"
        private const val REQUESTS_TABLE = "incoming_request_cache"

        /**
         * Volatile makes an instance published by one thread visible to others before they enter
         * the synchronized block.
         */
        @Volatile
        private var instance: ContactsSQLiteStore? = null

        /**
         * Uses double-checked locking: the second null check inside synchronized stops two racing
         * first calls from each building a helper.
         */
        fun getInstance(context: Context): ContactsSQLiteStore {
            return instance ?: synchronized(this) {
                // Holds the application context, so the long-lived singleton does not keep the
                // caller's context.
                instance ?: ContactsSQLiteStore(context.applicationContext).also { instance = it }
            }
        }
    }
}
