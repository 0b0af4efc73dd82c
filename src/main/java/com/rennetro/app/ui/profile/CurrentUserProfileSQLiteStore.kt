/*
 * Keeps a local SQLite cache of current-user profiles, one row per id, read back as
 * CurrentUserProfile objects. Callers get the single shared helper from getInstance, which holds
 * the application context. fetch turns null columns into empty strings. upsert replaces any row
 * with the same id, and both methods ignore blank ids.
 */
package com.rennetro.app.ui.profile

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class CurrentUserProfileSQLiteStore private constructor(
    context: Context
) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_NAME (
                id TEXT PRIMARY KEY,
                name TEXT,
                username TEXT,
                avatarUrl TEXT,
                email TEXT,
                phone TEXT,
                company TEXT,
                title TEXT,
                address TEXT,
                updatedAt INTEGER
            )
            """.trimIndent()
        )
    }

    /**
     * Fresh installs get all columns from onCreate at version 2, so this only runs for databases
     * created at version 1.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 2 added the company, title and address columns.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN company TEXT")
            db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN title TEXT")
            db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN address TEXT")
        }
    }

    fun fetch(userId: String): CurrentProfileRepository.CurrentUserProfile? {
        // A blank id returns null without opening the database, the same result as an id with no
        // row.
        if (userId.isBlank()) return null
        readableDatabase.query(
            TABLE_NAME,
            arrayOf("id", "name", "username", "avatarUrl", "email", "phone", "company", "title", "address", "updatedAt"),
            "id = ?",
            arrayOf(userId),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            // Cursor indexes 0 to 9 follow the order of the projection array above, so a column
            // added there must be inserted at the same position here.
            return CurrentProfileRepository.CurrentUserProfile(
                id = cursor.getString(0).orEmpty(),
                name = cursor.getString(1).orEmpty(),
                username = cursor.getString(2).orEmpty(),
                avatarUrl = cursor.getString(3).orEmpty(),
                email = cursor.getString(4).orEmpty(),
                phone = cursor.getString(5).orEmpty(),
                company = cursor.getString(6).orEmpty(),
                title = cursor.getString(7).orEmpty(),
                address = cursor.getString(8).orEmpty(),
                updatedAt = cursor.getLong(9)
            )
        }
    }

    fun upsert(profile: CurrentProfileRepository.CurrentUserProfile) {
        if (profile.id.isBlank()) return
        val values = ContentValues().apply {
            put("id", profile.id)
            put("name", profile.name)
            put("username", profile.username)
            put("avatarUrl", profile.avatarUrl)
            put("email", profile.email)
            put("phone", profile.phone)
            put("company", profile.company)
            put("title", profile.title)
            put("address", profile.address)
            put("updatedAt", profile.updatedAt)
        }
        // With CONFLICT_REPLACE, an existing row with this id is replaced as a whole, so every
        // column takes the new profile's value.
        writableDatabase.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    companion object {
        private const val DB_NAME = "rennetro_profile_cache.db"
        private const val DB_VERSION = 2
        private const val TABLE_NAME = "current_user_profile_cache"

        @Volatile
        private var instance: CurrentUserProfileSQLiteStore? = null

        fun getInstance(context: Context): CurrentUserProfileSQLiteStore {
            // Fast path without locking; @Volatile makes an instance set by another thread visible
            // here.
            instance?.let { return it }
            synchronized(this) {
                // Checked again under the lock so two threads racing past the first check cannot
                // each build a helper.
                instance?.let { return it }
                // The application context is kept so the singleton holds no Activity.
                return CurrentUserProfileSQLiteStore(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
