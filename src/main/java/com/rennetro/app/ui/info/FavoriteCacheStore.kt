/*
 * Keeps a local SQLite cache of favourite items, split by source, with one row per (id,
 * cache_source). Every write of a whole item goes through upsertInternal, which replaces any
 * existing row with the same key. replace() swaps all rows of one source inside a single
 * transaction. fetchItems builds a parameterised WHERE from a category filter and keyword, orders
 * the rows newest first and maps them back to items. Rows whose stored kind or source no longer
 * match an enum constant are skipped when read.
 */
package com.rennetro.app.ui.info

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.Locale

/**
 * The constructor is private, so instances come from getInstance. Passing applicationContext keeps
 * the shared helper from holding the caller's context.
 */
class FavoriteCacheStore private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME = "favorite_cache.sqlite"
        private const val DB_VERSION = 2
        private const val TABLE_NAME = "favorite_items_cache"
        /**
         * This cap applies only to items that are not merged-forward. A longer payload is stored
         * as NULL instead.
         */
        private const val MAX_PAYLOAD_JSON_CHARS = 120_000

        /**
         * Double-checked locking: the volatile read avoids taking the lock once an instance
         * exists. The second check inside synchronized stops two threads from each creating one.
         */
        @Volatile
        private var instance: FavoriteCacheStore? = null

        fun getInstance(context: Context): FavoriteCacheStore {
            return instance ?: synchronized(this) {
                instance ?: FavoriteCacheStore(context).also { instance = it }
            }
        }
    }

    /**
     * The composite key lets the same id exist once per source. The sort_timestamp index serves
     * the ORDER BY, and the kind index serves the category filters.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_NAME (
                id TEXT NOT NULL,
                kind TEXT NOT NULL,
                sender_name TEXT NOT NULL,
                time_text TEXT NOT NULL,
                tag_text TEXT,
                title TEXT NOT NULL,
                subtitle TEXT,
                body_text TEXT,
                cache_source TEXT NOT NULL,
                sort_timestamp INTEGER NOT NULL,
                remote_url TEXT,
                payload_json TEXT,
                doc_id TEXT,
                file_extension TEXT,
                is_merged_forward INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY (id, cache_source)
            )
            """.trimIndent()
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_favorite_items_sort " +
                "ON $TABLE_NAME(sort_timestamp DESC)"
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_favorite_items_kind " +
                "ON $TABLE_NAME(kind)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Upgrades a version-1 table to match onCreate. Existing rows get NULL for doc_id and
        // file_extension, and 0 for is_merged_forward. Any new column must be added both here and
        // in onCreate.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN doc_id TEXT")
            db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN file_extension TEXT")
            db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN is_merged_forward INTEGER NOT NULL DEFAULT 0")
        }
    }

    fun fetchItems(
        filter: FavoriteRepository.FilterCategory?,
        keyword: String
    ): List<FavoriteRepository.Item> {
        val args = mutableListOf<String>()
        // The keyword is trimmed and lowercased so it can be compared against the LOWER() of each
        // searched column.
        val normalizedKeyword = keyword.trim().lowercase(Locale.getDefault())
        // buildWhereClause appends to args in the same order as its placeholders, which is what
        // binds them correctly.
        val where = buildWhereClause(filter, normalizedKeyword, args)
        val sql = buildString {
            append("SELECT id, kind, sender_name, time_text, tag_text, title, subtitle, body_text, ")
            append("cache_source, sort_timestamp, remote_url, payload_json, ")
            append("doc_id, file_extension, is_merged_forward ")
            append("FROM $TABLE_NAME")
            if (where.isNotBlank()) {
                append(" WHERE ")
                append(where)
            }
            // Among rows with equal timestamps, the higher rowid comes first.
            append(" ORDER BY sort_timestamp DESC, rowid DESC")
        }

        val results = mutableListOf<FavoriteRepository.Item>()
        // The cursor indices below follow the SELECT column order. Changing the column list means
        // renumbering these reads.
        readableDatabase.rawQuery(sql, args.toTypedArray()).use { cursor ->
            while (cursor.moveToNext()) {
                // A row with an unknown kind or source is skipped instead of failing the whole
                // read.
                val kind = parseKind(cursor.getString(1)) ?: continue
                val source = parseSource(cursor.getString(8)) ?: continue
                results += FavoriteRepository.Item(
                    id = cursor.getString(0),
                    kind = kind,
                    senderName = cursor.getString(2),
                    timeText = cursor.getString(3),
                    tagText = cursor.getString(4),
                    title = cursor.getString(5),
                    subtitle = cursor.getString(6),
                    bodyText = cursor.getString(7),
                    source = source,
                    sortTimestamp = cursor.getLong(9),
                    remoteUrl = cursor.getString(10),
                    payloadJson = cursor.getString(11),
                    docId = cursor.getString(12),
                    fileExtension = cursor.getString(13),
                    isMergedForward = cursor.getInt(14) == 1
                )
            }
        }
        return results
    }

    /**
     * If any insert throws, the transaction is never marked successful, so endTransaction rolls
     * back the delete too. The source then keeps its previous rows.
     */
    fun replace(items: List<FavoriteRepository.Item>, source: FavoriteRepository.Source) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete(TABLE_NAME, "cache_source = ?", arrayOf(source.name))
            // upsertInternal gets writableDatabase again, which is the same database, so these
            // inserts run inside this transaction.
            items.forEach { item ->
                upsertInternal(item, source)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * A single-row write outside any transaction. It overwrites an existing row with the same id
     * and source.
     */
    fun upsert(item: FavoriteRepository.Item, source: FavoriteRepository.Source) {
        upsertInternal(item, source)
    }

    fun updateTagText(
        itemId: String,
        source: FavoriteRepository.Source,
        tagText: String?
    ) {
        val values = ContentValues().apply {
            // A null or blank tag is written as NULL, which the TAG filter and the keyword search
            // treat as having no tag. If no row matches, nothing changes.
            putNullOrString("tag_text", tagText?.takeIf { it.isNotBlank() })
        }
        writableDatabase.update(
            TABLE_NAME,
            values,
            "id = ? AND cache_source = ?",
            arrayOf(itemId, source.name)
        )
    }

    fun delete(itemId: String, source: FavoriteRepository.Source) {
        writableDatabase.delete(
            TABLE_NAME,
            "id = ? AND cache_source = ?",
            arrayOf(itemId, source.name)
        )
    }

    /**
     * COUNT(*) always yields one row. The 0 fallback only covers a cursor with no rows.
     */
    fun countItems(source: FavoriteRepository.Source): Int {
        val sql = "SELECT COUNT(*) FROM $TABLE_NAME WHERE cache_source = ?"
        readableDatabase.rawQuery(sql, arrayOf(source.name)).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    /**
     * True if at least one merged-forward row of this source has a NULL or whitespace-only
     * payload. LIMIT 1 stops at the first match.
     */
    fun hasIncompleteMergedForwardItems(source: FavoriteRepository.Source): Boolean {
        val sql = """
            SELECT 1
            FROM $TABLE_NAME
            WHERE cache_source = ?
              AND is_merged_forward = 1
              AND (payload_json IS NULL OR TRIM(payload_json) = '')
            LIMIT 1
        """.trimIndent()
        readableDatabase.rawQuery(sql, arrayOf(source.name)).use { cursor ->
            return cursor.moveToFirst()
        }
    }

    private fun upsertInternal(item: FavoriteRepository.Item, source: FavoriteRepository.Source) {
        // Merged-forward payloads are kept at any length. For other items, a 150,000-character
        // payload exceeds 120,000 and is stored as NULL.
        val payloadJson = if (item.isMergedForward) {
            item.payloadJson
        } else {
            item.payloadJson?.takeIf { it.length <= MAX_PAYLOAD_JSON_CHARS }
        }
        val values = ContentValues().apply {
            put("id", item.id)
            put("kind", item.kind.name)
            put("sender_name", item.senderName)
            put("time_text", item.timeText)
            putNullOrString("tag_text", item.tagText)
            put("title", item.title)
            putNullOrString("subtitle", item.subtitle)
            putNullOrString("body_text", item.bodyText)
            put("cache_source", source.name)
            put("sort_timestamp", item.sortTimestamp)
            putNullOrString("remote_url", item.remoteUrl)
            putNullOrString("payload_json", payloadJson)
            putNullOrString("doc_id", item.docId)
            putNullOrString("file_extension", item.fileExtension)
            put("is_merged_forward", if (item.isMergedForward) 1 else 0)
        }
        // With REPLACE, an existing row with the same (id, cache_source) is deleted and the new
        // values written in full. Columns changed earlier, such as tag_text from updateTagText,
        // take the item's values.
        writableDatabase.insertWithOnConflict(
            TABLE_NAME,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Returns an empty string when there is no filter and the keyword is blank. fetchItems then
     * omits WHERE.
     */
    private fun buildWhereClause(
        filter: FavoriteRepository.FilterCategory?,
        keyword: String,
        args: MutableList<String>
    ): String {
        val parts = mutableListOf<String>()
        when (filter) {
            FavoriteRepository.FilterCategory.TEXT -> {
                parts += "kind = ?"
                args += "TEXT"
            }

            FavoriteRepository.FilterCategory.AUDIO -> {
                parts += "kind = ?"
                args += "AUDIO"
            }

            FavoriteRepository.FilterCategory.IMAGE -> {
                parts += "kind = ?"
                args += "IMAGE"
            }

            FavoriteRepository.FilterCategory.VIDEO -> {
                parts += "kind = ?"
                args += "VIDEO"
            }

            FavoriteRepository.FilterCategory.FILE -> {
                parts += "kind = ?"
                args += "FILE"
            }

            FavoriteRepository.FilterCategory.LOCATION -> {
                parts += "kind = ?"
                args += "LOCATION"
            }

            // This filter ignores kind, so merged-forward items of any kind match.
            FavoriteRepository.FilterCategory.MERGED_FORWARD -> {
                parts += "is_merged_forward = 1"
            }

            FavoriteRepository.FilterCategory.TAG -> {
                // Matches rows whose tag is not NULL and not empty after TRIM.
                parts += "tag_text IS NOT NULL AND TRIM(tag_text) <> ''"
            }

            FavoriteRepository.FilterCategory.OTHER -> {
                // OTHER-kind rows flagged as merged-forward are left out here and appear under
                // MERGED_FORWARD instead.
                parts += "kind = ? AND is_merged_forward = 0"
                args += "OTHER"
            }

            null -> Unit
        }

        // The six placeholders all take the same pattern. For example, the keyword "hi" adds
        // "%hi%" six times.
        if (keyword.isNotBlank()) {
            parts += "(" +
                "LOWER(sender_name) LIKE ? OR " +
                "LOWER(time_text) LIKE ? OR " +
                "LOWER(COALESCE(tag_text, '')) LIKE ? OR " +
                "LOWER(title) LIKE ? OR " +
                "LOWER(COALESCE(subtitle, '')) LIKE ? OR " +
                "LOWER(COALESCE(body_text, '')) LIKE ?" +
                ")"
            val pattern = "%$keyword%"
            repeat(6) { args += pattern }
        }

        // With filter TEXT and keyword "hi", this gives "kind = ? AND (LOWER(sender_name) LIKE ?
        // OR ...)" with args TEXT followed by "%hi%" six times.
        return parts.joinToString(" AND ")
    }

    private fun parseKind(raw: String?): FavoriteRepository.Kind? {
        // orEmpty turns a NULL column into "". Since valueOf throws for that or any unknown name,
        // both become null here.
        return runCatching { FavoriteRepository.Kind.valueOf(raw.orEmpty()) }.getOrNull()
    }

    private fun parseSource(raw: String?): FavoriteRepository.Source? {
        return runCatching { FavoriteRepository.Source.valueOf(raw.orEmpty()) }.getOrNull()
    }

    /**
     * Writes an explicit NULL when the value is missing. In updateTagText this is what clears a
     * removed tag.
     */
    private fun ContentValues.putNullOrString(key: String, value: String?) {
        if (value == null) {
            putNull(key)
        } else {
            put(key, value)
        }
    }
}
