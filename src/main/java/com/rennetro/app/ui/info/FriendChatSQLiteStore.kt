/*
 * Keeps a per-user friend chat history in a local SQLite database: a conversation id per peer, the
 * messages themselves, read watermarks and a cached conversation-list preview. Writers such as
 * saveConversationSeed, saveMessages and the read-state methods fill the tables, then
 * refreshConversationPreview rebuilds one conversation's preview row from messages and read state,
 * and totalUnreadCount only sums those cached rows. Every query filters on owner_user_id, so rows
 * of different owners never mix. Message loaders come in full and hydrated forms; hydrated ones
 * read metadata without the text column, then fetch each text in chunks through loadMessageText.
 */
package com.rennetro.app.ui.info

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so the process-wide instance comes from getInstance; the database
 * file is friend_chat.db at schema version 4, and onCreate and onUpgrade must produce the same
 * four tables.
 */
internal class FriendChatSQLiteStore private constructor(context: Context) :
    SQLiteOpenHelper(context, "friend_chat.db", null, 4) {

    /**
     * Runs only for a fresh install and creates the version 4 schema directly, so none of the
     * steps in onUpgrade run for it; any column or table added later has to go both here and into
     * a new onUpgrade step.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // One row per owner and peer pair, so each peer maps to exactly one conversation id per
        // owner, while nothing stops two peers from pointing at the same conversation id.
        db.execSQL(
            """
            CREATE TABLE conversation_seeds (
                owner_user_id TEXT NOT NULL,
                peer_user_id TEXT NOT NULL,
                conversation_id TEXT NOT NULL,
                PRIMARY KEY(owner_user_id, peer_user_id)
            )
            """.trimIndent()
        )
        // Messages are keyed by owner and msg_id alone, so a msg_id is unique per owner across all
        // conversations; the queries treat server_seq 0 as a message without a server sequence,
        // and the two integer flags hold 0 or 1.
        db.execSQL(
            """
            CREATE TABLE messages (
                owner_user_id TEXT NOT NULL,
                conversation_id TEXT NOT NULL,
                msg_id TEXT NOT NULL,
                sender_id TEXT NOT NULL,
                peer_user_id TEXT,
                text TEXT NOT NULL,
                msg_type TEXT NOT NULL,
                server_seq INTEGER NOT NULL DEFAULT 0,
                server_time_ms INTEGER NOT NULL DEFAULT 0,
                is_outgoing INTEGER NOT NULL DEFAULT 0,
                is_local_draft INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(owner_user_id, msg_id)
            )
            """.trimIndent()
        )
        // Holds two separate read watermarks per conversation, one reported by the server and one
        // advanced on this device; readers combine them with MAX, so neither can lower the
        // effective value on its own.
        db.execSQL(
            """
            CREATE TABLE conversation_read_state (
                owner_user_id TEXT NOT NULL,
                conversation_id TEXT NOT NULL,
                remote_last_read_server_seq INTEGER NOT NULL DEFAULT 0,
                local_last_read_server_seq INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(owner_user_id, conversation_id)
            )
            """.trimIndent()
        )
        // Cached row shown in a conversation list; last_message, last_time_ms and unread_count are
        // only as fresh as the last refreshConversationPreview call for that conversation.
        db.execSQL(
            """
            CREATE TABLE conversation_preview_state (
                owner_user_id TEXT NOT NULL,
                conversation_id TEXT NOT NULL,
                peer_user_id TEXT,
                last_message TEXT NOT NULL DEFAULT '',
                last_message_type TEXT NOT NULL DEFAULT 'text',
                last_time_ms INTEGER NOT NULL DEFAULT 0,
                unread_count INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(owner_user_id, conversation_id)
            )
            """.trimIndent()
        )
    }

    /**
     * Steps are cumulative: a database at version 2 runs the version 3 and version 4 steps, one at
     * version 1 runs all three; each step sits in runCatching, so a failing statement, such as a
     * table that already exists, is dropped and the open goes on.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Adds the draft flag with a default of 0, so rows stored before the column existed read
        // as non-draft messages.
        if (oldVersion < 2) {
            runCatching {
                db.execSQL("ALTER TABLE messages ADD COLUMN is_local_draft INTEGER NOT NULL DEFAULT 0")
            }
        }
        // Same DDL as the read-state table in onCreate; an upgraded database must end up with the
        // same columns and key as a fresh one.
        if (oldVersion < 3) {
            runCatching {
                db.execSQL(
                    """
                    CREATE TABLE conversation_read_state (
                        owner_user_id TEXT NOT NULL,
                        conversation_id TEXT NOT NULL,
                        remote_last_read_server_seq INTEGER NOT NULL DEFAULT 0,
                        local_last_read_server_seq INTEGER NOT NULL DEFAULT 0,
                        PRIMARY KEY(owner_user_id, conversation_id)
                    )
                    """.trimIndent()
                )
            }
        }
        // Same DDL as the preview table in onCreate; existing conversations get no preview rows
        // here, they appear when saveConversationSeed or refreshConversationPreview next runs for
        // them.
        if (oldVersion < 4) {
            runCatching {
                db.execSQL(
                    """
                    CREATE TABLE conversation_preview_state (
                        owner_user_id TEXT NOT NULL,
                        conversation_id TEXT NOT NULL,
                        peer_user_id TEXT,
                        last_message TEXT NOT NULL DEFAULT '',
                        last_message_type TEXT NOT NULL DEFAULT 'text',
                        last_time_ms INTEGER NOT NULL DEFAULT 0,
                        unread_count INTEGER NOT NULL DEFAULT 0,
                        updated_at_ms INTEGER NOT NULL DEFAULT 0,
                        PRIMARY KEY(owner_user_id, conversation_id)
                    )
                    """.trimIndent()
                )
            }
        }
    }

    /**
     * Returns the conversation id stored for this owner and peer, or null when
     * saveConversationSeed has never recorded the pair.
     */
    fun conversationId(ownerUserId: String, peerUserId: String): String? {
        readableDatabase.rawQuery(
            """
            SELECT conversation_id FROM conversation_seeds
            WHERE owner_user_id = ? AND peer_user_id = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(ownerUserId, peerUserId)
        ).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    /**
     * Reverse lookup by conversation id; because the primary key is owner plus peer, several peers
     * can share one conversation id, and LIMIT 1 then returns one of them without a defined order.
     */
    fun peerUserId(ownerUserId: String, conversationId: String): String? {
        readableDatabase.rawQuery(
            """
            SELECT peer_user_id FROM conversation_seeds
            WHERE owner_user_id = ? AND conversation_id = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(ownerUserId, conversationId)
        ).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    /**
     * Records the owner, peer and conversation mapping and makes sure a preview row exists for the
     * conversation, so it can be listed before any message arrives.
     */
    fun saveConversationSeed(ownerUserId: String, peerUserId: String, conversationId: String) {
        // Any blank id skips both writes, so an empty peer never replaces a stored mapping and
        // never creates an empty preview row.
        if (ownerUserId.isBlank() || peerUserId.isBlank() || conversationId.isBlank()) return
        val values = ContentValues().apply {
            put("owner_user_id", ownerUserId)
            put("peer_user_id", peerUserId)
            put("conversation_id", conversationId)
        }
        // REPLACE on the owner and peer key overwrites a previously stored conversation id for the
        // same peer.
        writableDatabase.insertWithOnConflict("conversation_seeds", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        // Inserts an empty preview (blank text, type text, time 0, no unread) for a new
        // conversation; on an existing row only peer_user_id is touched, and COALESCE keeps the
        // old value when the new one is null, so cached text and counts survive.
        writableDatabase.execSQL(
            """
            INSERT INTO conversation_preview_state (
                owner_user_id, conversation_id, peer_user_id, last_message, last_message_type, last_time_ms, unread_count, updated_at_ms
            )
            VALUES (?, ?, ?, '', 'text', 0, 0, 0)
            ON CONFLICT(owner_user_id, conversation_id) DO UPDATE SET
                peer_user_id = COALESCE(excluded.peer_user_id, conversation_preview_state.peer_user_id)
            """.trimIndent(),
            arrayOf(ownerUserId, conversationId, peerUserId)
        )
    }

    /**
     * Highest positive server sequence stored for the conversation, covering both directions; rows
     * with seq 0 are excluded, so a conversation holding only local drafts yields null.
     */
    fun latestServerSeq(ownerUserId: String, conversationId: String): Long? {
        readableDatabase.rawQuery(
            """
            SELECT MAX(server_seq) FROM messages
            WHERE owner_user_id = ? AND conversation_id = ?
              AND server_seq > 0
            """.trimIndent(),
            arrayOf(ownerUserId, conversationId)
        ).use { cursor ->
            if (!cursor.moveToFirst() || cursor.isNull(0)) return null
            // MAX over no rows gives SQL NULL, handled just above; the takeIf keeps the contract
            // that a returned value is always greater than 0.
            return cursor.getLong(0).takeIf { it > 0L }
        }
    }

    /**
     * Same as latestServerSeq but limited to messages with is_outgoing 0, so the user's own sent
     * messages never raise the result.
     */
    fun latestIncomingServerSeq(ownerUserId: String, conversationId: String): Long? {
        readableDatabase.rawQuery(
            """
            SELECT MAX(server_seq) FROM messages
            WHERE owner_user_id = ? AND conversation_id = ?
              AND server_seq > 0 AND is_outgoing = 0
            """.trimIndent(),
            arrayOf(ownerUserId, conversationId)
        ).use { cursor ->
            if (!cursor.moveToFirst() || cursor.isNull(0)) return null
            return cursor.getLong(0).takeIf { it > 0L }
        }
    }

    /**
     * Stores the server's read watermark without ever moving it backwards; blank ids are ignored.
     */
    fun syncRemoteLastReadServerSeq(
        ownerUserId: String,
        conversationId: String,
        remoteLastReadServerSeq: Long
    ) {
        if (ownerUserId.isBlank() || conversationId.isBlank()) return
        // Negative input is clamped to 0, so the stored watermark is never below 0.
        val safeRemote = remoteLastReadServerSeq.coerceAtLeast(0L)
        // A new row starts with a local watermark of 0; on conflict MAX keeps the larger remote
        // value, e.g. stored 15 and synced 12 leaves 15, while synced 20 stores 20. The local
        // watermark is never touched here.
        writableDatabase.execSQL(
            """
            INSERT INTO conversation_read_state (
                owner_user_id,
                conversation_id,
                remote_last_read_server_seq,
                local_last_read_server_seq
            )
            VALUES (?, ?, ?, 0)
            ON CONFLICT(owner_user_id, conversation_id) DO UPDATE SET
                remote_last_read_server_seq = MAX(remote_last_read_server_seq, excluded.remote_last_read_server_seq)
            """.trimIndent(),
            arrayOf(ownerUserId, conversationId, safeRemote)
        )
    }

    /**
     * Effective read position is the largest of the stored remote watermark, the stored local
     * watermark and the caller's fallback clamped at 0; e.g. remote 5, local 8 and fallback 10
     * give 10, while fallback 3 gives 8.
     */
    fun effectiveLastReadServerSeq(
        ownerUserId: String,
        conversationId: String,
        fallbackRemoteLastReadServerSeq: Long = 0L
    ): Long {
        readableDatabase.rawQuery(
            """
            SELECT MAX(remote_last_read_server_seq, local_last_read_server_seq)
            FROM conversation_read_state
            WHERE owner_user_id = ? AND conversation_id = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(ownerUserId, conversationId)
        ).use { cursor ->
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                // No read-state row yet, so the fallback alone decides; a negative fallback such
                // as -4 gives 0.
                return fallbackRemoteLastReadServerSeq.coerceAtLeast(0L)
            }
            // The SQL MAX with two arguments is SQLite's scalar form, comparing the two columns of
            // the single row rather than aggregating.
            return maxOf(cursor.getLong(0), fallbackRemoteLastReadServerSeq.coerceAtLeast(0L))
        }
    }

    /**
     * Advances the local read watermark and reports whether it moved; false means blank ids or a
     * position that is not ahead of the current effective one.
     */
    fun markConversationRead(
        ownerUserId: String,
        conversationId: String,
        readServerSeq: Long
    ): Boolean {
        if (ownerUserId.isBlank() || conversationId.isBlank()) return false
        val safeSeq = readServerSeq.coerceAtLeast(0L)
        // Compared against the combined remote and local value, so reading up to a sequence the
        // server already marked as read changes nothing and returns false.
        val current = effectiveLastReadServerSeq(ownerUserId, conversationId)
        // E.g. effective 12 with readServerSeq 12 or 9 returns false; 15 goes on to the write.
        if (safeSeq <= current) return false
        // The insert path stores 0 for the remote watermark; on conflict MAX keeps the local
        // watermark from ever decreasing. The preview's unread_count is not updated here, only by
        // refreshConversationPreview.
        writableDatabase.execSQL(
            """
            INSERT INTO conversation_read_state (
                owner_user_id,
                conversation_id,
                remote_last_read_server_seq,
                local_last_read_server_seq
            )
            VALUES (?, ?, 0, ?)
            ON CONFLICT(owner_user_id, conversation_id) DO UPDATE SET
                local_last_read_server_seq = MAX(local_last_read_server_seq, excluded.local_last_read_server_seq)
            """.trimIndent(),
            arrayOf(ownerUserId, conversationId, safeSeq)
        )
        return true
    }

    /**
     * Sums the cached unread_count over all of the owner's preview rows; COALESCE turns the
     * empty-set NULL into 0, so an owner with no conversations gets 0.
     */
    fun totalUnreadCount(ownerUserId: String): Int {
        readableDatabase.rawQuery(
            """
            SELECT COALESCE(SUM(unread_count), 0)
            FROM conversation_preview_state
            WHERE owner_user_id = ?
            """.trimIndent(),
            arrayOf(ownerUserId)
        ).use { cursor ->
            if (!cursor.moveToFirst() || cursor.isNull(0)) return 0
            // A negative sum read from the row is reported as 0.
            return cursor.getInt(0).coerceAtLeast(0)
        }
    }

    /**
     * Returns the cached preview row as stored, without recomputing it, or null when the
     * conversation has no preview row.
     */
    fun conversationPreview(
        ownerUserId: String,
        conversationId: String
    ): ConversationPreviewState? {
        readableDatabase.rawQuery(
            """
            SELECT peer_user_id, last_message, last_message_type, last_time_ms, unread_count
            FROM conversation_preview_state
            WHERE owner_user_id = ? AND conversation_id = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(ownerUserId, conversationId)
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            // Values are passed positionally in the column order of the SELECT: peer id (may be
            // null), last message and type (null becomes empty), time, and unread count clamped at
            // 0.
            return ConversationPreviewState(
                cursor.getString(0),
                cursor.getString(1).orEmpty(),
                cursor.getString(2).orEmpty(),
                cursor.getLong(3),
                cursor.getInt(4).coerceAtLeast(0)
            )
        }
    }

    /**
     * Lists conversation ids newest first by cached last_time_ms; ties, such as freshly seeded
     * conversations that all have time 0, fall back to conversation_id in descending order.
     */
    fun recentConversationIds(ownerUserId: String, limit: Int): List<String> {
        if (ownerUserId.isBlank()) return emptyList()
        readableDatabase.rawQuery(
            """
            SELECT conversation_id
            FROM conversation_preview_state
            WHERE owner_user_id = ?
            ORDER BY last_time_ms DESC, conversation_id DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf(ownerUserId, limit.coerceAtLeast(1).toString())
        ).use { cursor ->
            val result = mutableListOf<String>()
            while (cursor.moveToNext()) {
                // Ids are trimmed and empty ones are skipped, so the list can be shorter than
                // limit; limit itself is raised to at least 1 above.
                cursor.getString(0)?.trim().orEmpty().takeIf { it.isNotEmpty() }?.let(result::add)
            }
            return result
        }
    }

    /**
     * Removes only the cached preview row; messages, the conversation seed and read state stay, so
     * a later saveConversationSeed or refreshConversationPreview recreates the row. Returns true
     * only when a row was actually deleted.
     */
    fun deleteConversationPreview(ownerUserId: String, conversationId: String): Boolean {
        if (ownerUserId.isBlank() || conversationId.isBlank()) return false
        val affected = writableDatabase.delete(
            "conversation_preview_state",
            "owner_user_id = ? AND conversation_id = ?",
            arrayOf(ownerUserId, conversationId)
        )
        return affected > 0
    }

    /**
     * Recomputes the cached preview for one conversation from its newest message and the current
     * read state, then upserts it; blank ids do nothing.
     */
    fun refreshConversationPreview(ownerUserId: String, conversationId: String) {
        if (ownerUserId.isBlank() || conversationId.isBlank()) return

        // The newest message is chosen by server time, then server seq, then insertion order. The
        // CASE builds the preview text in SQL so only a bounded string is read: mergedForward rows
        // become the placeholder, revoked rows keep up to 4096 characters, other non-text types
        // become empty, and text rows whose JSON carries the mergedForward kind also become the
        // placeholder.
        val previewMessage = readableDatabase.rawQuery(
            """
            SELECT
                msg_id,
                sender_id,
                peer_user_id,
                CASE
                    WHEN msg_type = 'mergedForward' THEN '[聊天记录]'
                    WHEN msg_type = 'revoked' THEN substr(text, 1, 4096)
                    WHEN msg_type != 'text' THEN ''
                    WHEN instr(text, '"kind":"mergedForward"') > 0 THEN '[聊天记录]'
                    ELSE substr(text, 1, 4096)
                END AS preview_text,
                msg_type,
                server_seq,
                server_time_ms,
                is_outgoing,
                is_local_draft
            FROM messages
            WHERE owner_user_id = ? AND conversation_id = ?
            ORDER BY server_time_ms DESC, server_seq DESC, rowid DESC
            LIMIT 1
            """.trimIndent(),
            arrayOf(ownerUserId, conversationId)
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                // An empty conversation leaves previewMessage null, which later yields an empty
                // preview text, type text and time 0.
                null
            } else {
                FriendChatMessage(
                    msgId = cursor.getString(0),
                    conversationId = conversationId,
                    senderId = cursor.getString(1),
                    peerUserId = cursor.getString(2),
                    text = cursor.getString(3).orEmpty(),
                    msgType = cursor.getString(4).orEmpty(),
                    serverSeq = cursor.getLong(5),
                    serverTimeMs = cursor.getLong(6),
                    isOutgoing = cursor.getInt(7) == 1,
                    isLocalDraft = cursor.getInt(8) == 1
                )
            }
        }

        // Counts incoming messages whose server seq is above the effective read position; e.g.
        // read position 10 with incoming seqs 9, 11 and 12 gives 2. Rows with seq 0 are never
        // counted because the read position is never negative.
        val unreadCount = readableDatabase.rawQuery(
            """
            SELECT COUNT(*)
            FROM messages
            WHERE owner_user_id = ?
              AND conversation_id = ?
              AND is_outgoing = 0
              AND server_seq > ?
            """.trimIndent(),
            arrayOf(
                ownerUserId,
                conversationId,
                effectiveLastReadServerSeq(ownerUserId, conversationId).toString()
            )
        ).use { cursor ->
            if (!cursor.moveToFirst() || cursor.isNull(0)) 0 else cursor.getInt(0).coerceAtLeast(0)
        }

        // Uses the peer from the newest message, or the seed table when that is null; a null
        // result is harmless because the upsert below keeps the stored peer via COALESCE.
        val peerUserId = previewMessage?.peerUserId ?: peerUserId(ownerUserId, conversationId)
        // Maps the SQL preview text to what the list shows; the checks run in order, so a merged
        // forward is caught before the text branch tries to parse it.
        val previewText = when {
            previewMessage == null -> ""
            // Already replaced by the SQL CASE, so it is passed through without further parsing.
            previewMessage.text == "[聊天记录]" -> "[聊天记录]"
            // Covers merged-forward forms that the SQL substring test on the first 4096 characters
            // does not catch.
            FriendChatMergedForwardContent.isMergedForwardMessage(previewMessage.msgType, previewMessage.text) -> {
                "[聊天记录]"
            }
            // Text rows store a payload that FriendChatTextContent.parse turns into the visible
            // body; only the first 4096 characters chosen by the SQL reach the parser.
            previewMessage.msgType == "text" ->
                FriendChatTextContent.parse(previewMessage.msgType, previewMessage.text).bodyText
            else -> previewMessage.text
        }
        // A blank or missing message type is stored as text, matching the column default.
        val previewType = previewMessage?.msgType?.takeIf { it.isNotBlank() } ?: "text"

        // Upsert that overwrites every preview column except peer_user_id, which COALESCE only
        // replaces when the new value is not null; updated_at_ms records when this refresh ran.
        writableDatabase.execSQL(
            """
            INSERT INTO conversation_preview_state (
                owner_user_id, conversation_id, peer_user_id, last_message, last_message_type, last_time_ms, unread_count, updated_at_ms
            )
            VALUES (?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(owner_user_id, conversation_id) DO UPDATE SET
                peer_user_id = COALESCE(excluded.peer_user_id, conversation_preview_state.peer_user_id),
                last_message = excluded.last_message,
                last_message_type = excluded.last_message_type,
                last_time_ms = excluded.last_time_ms,
                unread_count = excluded.unread_count,
                updated_at_ms = excluded.updated_at_ms
            """.trimIndent(),
            arrayOf(
                ownerUserId,
                conversationId,
                peerUserId,
                previewText,
                previewType,
                previewMessage?.serverTimeMs ?: 0L,
                unreadCount,
                System.currentTimeMillis()
            )
        )
    }

    /**
     * Writes a batch of messages into one conversation inside a single transaction; the
     * conversationId argument is stored for every row. The preview row is not recomputed here;
     * refreshConversationPreview does that.
     */
    fun saveMessages(ownerUserId: String, conversationId: String, rows: List<FriendChatMessage>) {
        if (ownerUserId.isBlank() || conversationId.isBlank() || rows.isEmpty()) return
        // Either every row of the batch is stored or, if any call throws, endTransaction rolls
        // them all back because setTransactionSuccessful was never reached.
        writableDatabase.beginTransaction()
        try {
            rows.forEach { row ->
                val normalizedText = if (row.msgType == "voice") {
                    // Must run before the REPLACE below: it reads the currently stored row so a
                    // transcript already saved locally can be kept when the incoming voice payload
                    // carries none.
                    mergeVoiceTranscriptIntoPayload(
                        ownerUserId = ownerUserId,
                        msgId = row.msgId,
                        payloadText = row.text
                    )
                } else {
                    row.text
                }
                // Rows with a non-blank peer also store the peer mapping and ensure a preview row;
                // this runs inside the same transaction on the same database.
                row.peerUserId?.takeIf { it.isNotBlank() }?.let { peerUserId ->
                    saveConversationSeed(ownerUserId, peerUserId, conversationId)
                }
                val values = ContentValues().apply {
                    put("owner_user_id", ownerUserId)
                    put("conversation_id", conversationId)
                    put("msg_id", row.msgId)
                    put("sender_id", row.senderId)
                    put("peer_user_id", row.peerUserId)
                    put("text", normalizedText)
                    put("msg_type", row.msgType)
                    put("server_seq", row.serverSeq)
                    put("server_time_ms", row.serverTimeMs)
                    put("is_outgoing", if (row.isOutgoing) 1 else 0)
                    put("is_local_draft", if (row.isLocalDraft) 1 else 0)
                }
                // REPLACE on the owner and msg_id key overwrites the whole stored row, so a
                // message saved again, e.g. a draft later confirmed by the server, replaces its
                // earlier version including flags and sequence.
                writableDatabase.insertWithOnConflict(
                    "messages",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            // Marks the transaction for commit; endTransaction in the finally block commits only
            // when this line was reached.
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Returns the payload to store for a voice message: the incoming payload unchanged, or rebuilt
     * with the transcript taken from the stored copy of the same message.
     */
    private fun mergeVoiceTranscriptIntoPayload(
        ownerUserId: String,
        msgId: String,
        payloadText: String
    ): String {
        // Payloads that FriendChatMediaModels cannot parse as voice are stored as received.
        val incoming = FriendChatMediaModels.parseVoicePayload(payloadText) ?: return payloadText
        // An incoming transcript that is not blank wins over any stored one.
        if (!incoming.transcript.isNullOrBlank()) return payloadText

        // Reads the stored text by owner and msg_id; a first-time message has no row,
        // loadMessageText returns empty text, and if that does not parse the incoming payload is
        // kept.
        val existing = FriendChatMediaModels.parseVoicePayload(
            loadMessageText(ownerUserId, msgId)
        ) ?: return payloadText
        val transcript = existing.transcript?.trim().orEmpty()
        if (transcript.isEmpty()) return payloadText

        // Rebuilds the payload from every incoming field and only swaps in the trimmed stored
        // transcript, so newer media fields from the incoming copy are preserved.
        return FriendChatMediaModels.buildLocalVoicePayloadJson(
            incoming.localPath,
            incoming.fileName,
            incoming.fileBytes,
            incoming.durationMs,
            incoming.audioBase64,
            incoming.quote,
            incoming.localRelativePath,
            incoming.fileUrl,
            incoming.ossKey,
            incoming.mimeType,
            transcript
        )
    }

    /**
     * Writes upload results into a stored file message's JSON payload and refreshes the preview
     * when the row changed; returns false for blank ids, a missing row, an unparsable payload or a
     * non-file message, and true when nothing needed changing.
     */
    @Throws(JSONException::class)
    fun persistFileUploadResult(
        ownerUserId: String,
        conversationId: String,
        msgId: String,
        docId: String,
        fileUrl: String?,
        ossKey: String?
    ): Boolean {
        if (ownerUserId.isBlank() || conversationId.isBlank() || msgId.isBlank()) return false
        // The row is matched by conversation as well as owner and msg_id, so a message stored
        // under another conversation is not found here.
        val storedRow = readableDatabase.rawQuery(
            """
            SELECT text, msg_type
            FROM messages
            WHERE owner_user_id = ? AND conversation_id = ? AND msg_id = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(ownerUserId, conversationId, msgId)
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                null
            } else {
                cursor.getString(0).orEmpty() to cursor.getString(1).orEmpty()
            }
        } ?: return false

        val (storedText, messageType) = storedRow
        // A text column that is not valid JSON makes the method return false rather than throw.
        val payload = runCatching { JSONObject(storedText) }.getOrNull() ?: return false
        // The kind field is compared after trimming and lower-casing with Locale.ROOT, so values
        // such as " File " count as file.
        val payloadKind = payload.optString("kind").trim().lowercase(Locale.ROOT)
        // Either the column type or the payload kind marking the row as a file is enough to
        // proceed.
        if (messageType != "file" && payloadKind != "file") return false

        val normalizedFileUrl = fileUrl?.trim().orEmpty()
        val normalizedOssKey = ossKey?.trim().orEmpty()
        // Blank url or key arguments count as matching, so only the fields actually supplied are
        // compared; e.g. stored docId d1 and ossKey k1 with arguments d1, blank url and k2 is a
        // change because of the key.
        val unchanged = payload.optString("docId").trim() == docId.trim() &&
            (normalizedFileUrl.isBlank() || payload.optString("fileUrl").trim() == normalizedFileUrl) &&
            (normalizedOssKey.isBlank() || payload.optString("ossKey").trim() == normalizedOssKey)
        // Returning true without writing lets repeated calls with the same result skip the update
        // and the preview refresh.
        if (unchanged) return true

        // Only non-blank values are written, so a stored fileUrl or ossKey is never cleared by a
        // blank argument; JSONObject.put can raise the declared JSONException.
        if (docId.isNotBlank()) payload.put("docId", docId)
        if (normalizedFileUrl.isNotBlank()) payload.put("fileUrl", normalizedFileUrl)
        if (normalizedOssKey.isNotBlank()) payload.put("ossKey", normalizedOssKey)

        val values = ContentValues().apply {
            put("text", payload.toString())
        }
        // Only the text column is rewritten, so type, sequence, time and flags stay as stored.
        val affected = writableDatabase.update(
            "messages",
            values,
            "owner_user_id = ? AND conversation_id = ? AND msg_id = ?",
            arrayOf(ownerUserId, conversationId, msgId)
        )
        // The preview is refreshed only when the update hit a row, since the payload change can
        // alter the preview text.
        if (affected > 0) {
            refreshConversationPreview(ownerUserId, conversationId)
        }
        return affected > 0
    }

    /**
     * Deletes by owner and msg_id only, so the conversation does not need to be known; the preview
     * row is not recomputed here.
     */
    fun deleteMessage(ownerUserId: String, msgId: String) {
        writableDatabase.delete(
            "messages",
            "owner_user_id = ? AND msg_id = ?",
            arrayOf(ownerUserId, msgId)
        )
    }

    /**
     * Loads every message of the conversation with its text in one cursor: rows with a positive
     * server seq come first in seq order, then all others by server time and insertion order, so a
     * local draft with seq 0 follows message seq 5.
     */
    fun loadMessages(ownerUserId: String, conversationId: String): List<FriendChatMessage> {
        readableDatabase.rawQuery(
            """
            SELECT msg_id, sender_id, peer_user_id, text, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft
            FROM messages
            WHERE owner_user_id = ? AND conversation_id = ?
            ORDER BY
                CASE WHEN server_seq > 0 THEN 0 ELSE 1 END ASC,
                server_seq ASC,
                server_time_ms ASC,
                rowid ASC
            """.trimIndent(),
            arrayOf(ownerUserId, conversationId)
        ).use { cursor ->
            return readMessageRows(cursor, conversationId)
        }
    }

    /**
     * Same rows and order as loadMessages, but the list query leaves out the text column and each
     * text is then read separately through loadMessageText.
     */
    fun loadMessagesHydrated(ownerUserId: String, conversationId: String): List<FriendChatMessage> {
        readableDatabase.rawQuery(
            """
            SELECT msg_id, sender_id, peer_user_id, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft
            FROM messages
            WHERE owner_user_id = ? AND conversation_id = ?
            ORDER BY
                CASE WHEN server_seq > 0 THEN 0 ELSE 1 END ASC,
                server_seq ASC,
                server_time_ms ASC,
                rowid ASC
            """.trimIndent(),
            arrayOf(ownerUserId, conversationId)
        ).use { cursor ->
            val rows = mutableListOf<FriendChatMessage>()
            // The text is left empty here and filled in after the loop closes over the whole
            // result.
            while (cursor.moveToNext()) {
                val msgId = cursor.getString(0)
                rows += FriendChatMessage(
                    msgId = msgId,
                    conversationId = conversationId,
                    senderId = cursor.getString(1),
                    peerUserId = cursor.getString(2),
                    text = "",
                    msgType = cursor.getString(3),
                    serverSeq = cursor.getLong(4),
                    serverTimeMs = cursor.getLong(5),
                    isOutgoing = cursor.getInt(6) == 1,
                    isLocalDraft = cursor.getInt(7) == 1
                )
            }
            // Skips the per-row text reads when the conversation has no messages.
            if (rows.isEmpty()) return emptyList()
            // One chunked read per row, in list order; the text is looked up by owner and msg_id
            // only.
            return rows.map { row ->
                row.copy(text = loadMessageText(ownerUserId, row.msgId))
            }
        }
    }

    /**
     * Fetches one message's metadata scoped to the conversation, then its text in chunks; blank
     * ids or a missing row give null.
     */
    fun loadMessageHydratedById(
        ownerUserId: String,
        conversationId: String,
        msgId: String
    ): FriendChatMessage? {
        if (ownerUserId.isBlank() || conversationId.isBlank() || msgId.isBlank()) return null
        val row = readableDatabase.rawQuery(
            """
            SELECT msg_id, sender_id, peer_user_id, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft
            FROM messages
            WHERE owner_user_id = ? AND conversation_id = ? AND msg_id = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(ownerUserId, conversationId, msgId)
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                null
            } else {
                FriendChatMessage(
                    msgId = cursor.getString(0),
                    conversationId = conversationId,
                    senderId = cursor.getString(1),
                    peerUserId = cursor.getString(2),
                    text = "",
                    msgType = cursor.getString(3),
                    serverSeq = cursor.getLong(4),
                    serverTimeMs = cursor.getLong(5),
                    isOutgoing = cursor.getInt(6) == 1,
                    isLocalDraft = cursor.getInt(7) == 1
                )
            }
        } ?: return null
        // The text lookup uses owner and msg_id only, which is enough since msg_id is unique per
        // owner.
        return row.copy(text = loadMessageText(ownerUserId, row.msgId))
    }

    /**
     * Returns every text message exchanged with one peer across all of the owner's conversations,
     * newest first and without a limit; a row matches when the peer is either the recorded
     * peer_user_id or the sender.
     */
    fun loadTextMessagesForPeer(
        ownerUserId: String,
        peerUserId: String
    ): List<FriendChatMessage> {
        if (ownerUserId.isBlank() || peerUserId.isBlank()) return emptyList()
        readableDatabase.rawQuery(
            """
            SELECT msg_id, conversation_id, sender_id, peer_user_id, text, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft
            FROM messages
            WHERE owner_user_id = ?
              AND msg_type = 'text'
              AND (
                peer_user_id = ?
                OR sender_id = ?
              )
            ORDER BY server_time_ms DESC, server_seq DESC, rowid DESC
            """.trimIndent(),
            arrayOf(ownerUserId, peerUserId, peerUserId)
        ).use { cursor ->
            val rows = mutableListOf<FriendChatMessage>()
            while (cursor.moveToNext()) {
                rows += FriendChatMessage(
                    msgId = cursor.getString(0),
                    conversationId = cursor.getString(1),
                    senderId = cursor.getString(2),
                    peerUserId = cursor.getString(3),
                    text = cursor.getString(4).orEmpty(),
                    msgType = cursor.getString(5).orEmpty(),
                    serverSeq = cursor.getLong(6),
                    serverTimeMs = cursor.getLong(7),
                    isOutgoing = cursor.getInt(8) == 1,
                    isLocalDraft = cursor.getInt(9) == 1
                )
            }
            return rows
        }
    }

    /**
     * Searches text messages by keyword, either within a known conversation or across everything
     * exchanged with the peer, returning at most 200 rows newest first with each row's text
     * replaced by its parsed body.
     */
    fun searchTextMessages(
        ownerUserId: String,
        conversationId: String?,
        peerUserId: String,
        keyword: String
    ): List<FriendChatMessage> {
        if (ownerUserId.isBlank() || peerUserId.isBlank()) return emptyList()
        val normalizedKeyword = keyword.trim()
        if (normalizedKeyword.isEmpty()) return emptyList()
        // The SQL LIKE is only a coarse filter on the stored payload; the body check further down
        // decides which rows are returned.
        val wildcardKeyword = "%$normalizedKeyword%"
        val knownConversationId = conversationId?.trim().orEmpty()
        // A non-blank conversation id picks the narrower query and the three-argument list;
        // otherwise the peer is bound twice to match it as peer_user_id or as sender. The argument
        // lists must stay in step with the placeholders of the chosen SQL.
        val queryArgs = if (knownConversationId.isNotEmpty()) {
            arrayOf(ownerUserId, knownConversationId, wildcardKeyword)
        } else {
            arrayOf(ownerUserId, peerUserId, peerUserId, wildcardKeyword)
        }
        val sql = if (knownConversationId.isNotEmpty()) {
            """
            SELECT msg_id, conversation_id, sender_id, peer_user_id, text, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft
            FROM messages
            WHERE owner_user_id = ?
              AND conversation_id = ?
              AND msg_type = 'text'
              AND text LIKE ?
            ORDER BY server_time_ms DESC, server_seq DESC, rowid DESC
            LIMIT 200
            """.trimIndent()
        } else {
            """
            SELECT msg_id, conversation_id, sender_id, peer_user_id, text, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft
            FROM messages
            WHERE owner_user_id = ?
              AND msg_type = 'text'
              AND (
                peer_user_id = ?
                OR sender_id = ?
              )
              AND text LIKE ?
            ORDER BY server_time_ms DESC, server_seq DESC, rowid DESC
            LIMIT 200
            """.trimIndent()
        }
        readableDatabase.rawQuery(sql, queryArgs).use { cursor ->
            val rows = mutableListOf<FriendChatMessage>()
            while (cursor.moveToNext()) {
                val row = FriendChatMessage(
                    msgId = cursor.getString(0),
                    conversationId = cursor.getString(1),
                    senderId = cursor.getString(2),
                    peerUserId = cursor.getString(3),
                    text = cursor.getString(4).orEmpty(),
                    msgType = cursor.getString(5).orEmpty(),
                    serverSeq = cursor.getLong(6),
                    serverTimeMs = cursor.getLong(7),
                    isOutgoing = cursor.getInt(8) == 1,
                    isLocalDraft = cursor.getInt(9) == 1
                )
                // When FriendChatTextContent.parse throws, the raw trimmed payload is searched
                // instead.
                val bodyText = runCatching {
                    FriendChatTextContent.parse(row.msgType, row.text).bodyText.trim()
                }.getOrDefault(row.text.trim())
                // Matching on the parsed body drops rows that only matched inside payload markup;
                // since LIMIT 200 applies before this filter, fewer than 200 rows can come back
                // even when more messages match.
                if (bodyText.contains(normalizedKeyword, ignoreCase = true)) {
                    rows += row.copy(text = bodyText)
                }
            }
            return rows
        }
    }

    /**
     * Takes the newest limit messages by server time, seq and insertion order, then returns them
     * oldest first; e.g. limit 3 over five messages gives the last three in chronological order.
     * This ordering puts time first, unlike loadMessages, which puts seq first.
     */
    fun loadRecentMessages(
        ownerUserId: String,
        conversationId: String,
        limit: Int
    ): List<FriendChatMessage> {
        readableDatabase.rawQuery(
            """
            SELECT msg_id, sender_id, peer_user_id, text, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft
            FROM (
                SELECT msg_id, sender_id, peer_user_id, text, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft, rowid
                FROM messages
                WHERE owner_user_id = ? AND conversation_id = ?
                ORDER BY
                    server_time_ms DESC,
                    server_seq DESC,
                    rowid DESC
                LIMIT ?
            )
            ORDER BY
                server_time_ms ASC,
                server_seq ASC,
                rowid ASC
            """.trimIndent(),
            arrayOf(ownerUserId, conversationId, limit.coerceAtLeast(1).toString())
        ).use { cursor ->
            return readMessageRows(cursor, conversationId)
        }
    }

    /**
     * Same window and order as loadRecentMessages, but only metadata is read; every returned text
     * is empty and is not filled in here.
     */
    fun loadRecentMessageShells(
        ownerUserId: String,
        conversationId: String,
        limit: Int
    ): List<FriendChatMessage> {
        readableDatabase.rawQuery(
            """
            SELECT msg_id, sender_id, peer_user_id, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft
            FROM (
                SELECT msg_id, sender_id, peer_user_id, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft, rowid
                FROM messages
                WHERE owner_user_id = ? AND conversation_id = ?
                ORDER BY
                    server_time_ms DESC,
                    server_seq DESC,
                    rowid DESC
                LIMIT ?
            )
            ORDER BY
                server_time_ms ASC,
                server_seq ASC,
                rowid ASC
            """.trimIndent(),
            arrayOf(ownerUserId, conversationId, limit.coerceAtLeast(1).toString())
        ).use { cursor ->
            val rows = ArrayList<FriendChatMessage>()
            while (cursor.moveToNext()) {
                rows += FriendChatMessage(
                    msgId = cursor.getString(0),
                    conversationId = conversationId,
                    senderId = cursor.getString(1),
                    peerUserId = cursor.getString(2),
                    text = "",
                    msgType = cursor.getString(3),
                    serverSeq = cursor.getLong(4),
                    serverTimeMs = cursor.getLong(5),
                    isOutgoing = cursor.getInt(6) == 1,
                    isLocalDraft = cursor.getInt(7) == 1
                )
            }
            return rows
        }
    }

    /**
     * Same window and order as loadRecentMessageShells, then each row's text is read through
     * loadMessageText; the log lines record the requested limit and the number of rows found.
     */
    fun loadRecentMessagesHydrated(
        ownerUserId: String,
        conversationId: String,
        limit: Int
    ): List<FriendChatMessage> {
        Log.e(
            "FriendChatData",
            "loadRecentMessagesHydrated start conversationId=$conversationId limit=${limit.coerceAtLeast(1)}"
        )
        readableDatabase.rawQuery(
            """
            SELECT msg_id, sender_id, peer_user_id, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft
            FROM (
                SELECT msg_id, sender_id, peer_user_id, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft, rowid
                FROM messages
                WHERE owner_user_id = ? AND conversation_id = ?
                ORDER BY
                    server_time_ms DESC,
                    server_seq DESC,
                    rowid DESC
                LIMIT ?
            )
            ORDER BY
                server_time_ms ASC,
                server_seq ASC,
                rowid ASC
            """.trimIndent(),
            arrayOf(ownerUserId, conversationId, limit.coerceAtLeast(1).toString())
        ).use { cursor ->
            val rows = mutableListOf<FriendChatMessage>()
            while (cursor.moveToNext()) {
                rows += FriendChatMessage(
                    msgId = cursor.getString(0),
                    conversationId = conversationId,
                    senderId = cursor.getString(1),
                    peerUserId = cursor.getString(2),
                    text = "",
                    msgType = cursor.getString(3),
                    serverSeq = cursor.getLong(4),
                    serverTimeMs = cursor.getLong(5),
                    isOutgoing = cursor.getInt(6) == 1,
                    isLocalDraft = cursor.getInt(7) == 1
                )
            }
            Log.e(
                "FriendChatData",
                "loadRecentMessagesHydrated stubs conversationId=$conversationId count=${rows.size}"
            )
            // No rows means no per-message text reads are made.
            if (rows.isEmpty()) return emptyList()
            return rows.map { row -> row.copy(text = loadMessageText(ownerUserId, row.msgId)) }
        }
    }

    /**
     * Pages backwards from an anchor message and returns up to limit rows in the same order
     * loadMessages uses; limit is raised to at least 1.
     */
    fun loadMessagesBefore(
        ownerUserId: String,
        conversationId: String,
        before: FriendChatMessage,
        limit: Int
    ): List<FriendChatMessage> {
        val safeLimit = limit.coerceAtLeast(1).toString()
        // A sequenced anchor returns only sequenced rows ordered before it by seq, then time, then
        // msg_id; e.g. anchor seq 40 and limit 2 gives seqs 38 and 39 when both exist.
        return if (before.serverSeq > 0L) {
            readableDatabase.rawQuery(
                """
                SELECT msg_id, sender_id, peer_user_id, text, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft
                FROM (
                    SELECT msg_id, sender_id, peer_user_id, text, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft, rowid
                    FROM messages
                    WHERE owner_user_id = ? AND conversation_id = ? AND server_seq > 0
                      AND (
                        server_seq < ?
                        OR (server_seq = ? AND server_time_ms < ?)
                        OR (server_seq = ? AND server_time_ms = ? AND msg_id < ?)
                      )
                    ORDER BY server_seq DESC, server_time_ms DESC, rowid DESC
                    LIMIT ?
                )
                ORDER BY server_seq ASC, server_time_ms ASC, rowid ASC
                """.trimIndent(),
                arrayOf(
                    ownerUserId,
                    conversationId,
                    before.serverSeq.toString(),
                    before.serverSeq.toString(),
                    before.serverTimeMs.toString(),
                    before.serverSeq.toString(),
                    before.serverTimeMs.toString(),
                    before.msgId,
                    safeLimit
                )
            )
        } else {
            // An unsequenced anchor returns every sequenced row plus the unsequenced rows older
            // than it by time, then msg_id. The inner DESC on the bucket takes the nearest
            // unsequenced rows first: anchor time 100, drafts at 50 and 90 plus seqs 3 and 4,
            // limit 3 picks 90, 50 and seq 4, re-sorted to seq 4, 50, 90.
            readableDatabase.rawQuery(
                """
                SELECT msg_id, sender_id, peer_user_id, text, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft
                FROM (
                    SELECT msg_id, sender_id, peer_user_id, text, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft, rowid
                    FROM messages
                    WHERE owner_user_id = ? AND conversation_id = ?
                      AND (
                        server_seq > 0
                        OR (server_seq = 0 AND (
                            server_time_ms < ?
                            OR (server_time_ms = ? AND msg_id < ?)
                        ))
                      )
                    ORDER BY
                        CASE WHEN server_seq > 0 THEN 0 ELSE 1 END DESC,
                        server_seq DESC,
                        server_time_ms DESC,
                        rowid DESC
                    LIMIT ?
                )
                ORDER BY
                    CASE WHEN server_seq > 0 THEN 0 ELSE 1 END ASC,
                    server_seq ASC,
                    server_time_ms ASC,
                    rowid ASC
                """.trimIndent(),
                arrayOf(
                    ownerUserId,
                    conversationId,
                    before.serverTimeMs.toString(),
                    before.serverTimeMs.toString(),
                    before.msgId,
                    safeLimit
                )
            )
        }.use { cursor ->
            return readMessageRows(cursor, conversationId)
        }
    }

    /**
     * Same two anchor branches and ordering as loadMessagesBefore, but the page query omits the
     * text column and each text is then read through loadMessageText.
     */
    fun loadMessagesBeforeHydrated(
        ownerUserId: String,
        conversationId: String,
        before: FriendChatMessage,
        limit: Int
    ): List<FriendChatMessage> {
        val safeLimit = limit.coerceAtLeast(1).toString()
        (if (before.serverSeq > 0L) {
            readableDatabase.rawQuery(
                """
                SELECT msg_id, sender_id, peer_user_id, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft
                FROM (
                    SELECT msg_id, sender_id, peer_user_id, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft, rowid
                    FROM messages
                    WHERE owner_user_id = ? AND conversation_id = ? AND server_seq > 0
                      AND (
                        server_seq < ?
                        OR (server_seq = ? AND server_time_ms < ?)
                        OR (server_seq = ? AND server_time_ms = ? AND msg_id < ?)
                      )
                    ORDER BY server_seq DESC, server_time_ms DESC, rowid DESC
                    LIMIT ?
                )
                ORDER BY server_seq ASC, server_time_ms ASC, rowid ASC
                """.trimIndent(),
                arrayOf(
                    ownerUserId,
                    conversationId,
                    before.serverSeq.toString(),
                    before.serverSeq.toString(),
                    before.serverTimeMs.toString(),
                    before.serverSeq.toString(),
                    before.serverTimeMs.toString(),
                    before.msgId,
                    safeLimit
                )
            )
        } else {
            readableDatabase.rawQuery(
                """
                SELECT msg_id, sender_id, peer_user_id, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft
                FROM (
                    SELECT msg_id, sender_id, peer_user_id, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft, rowid
                    FROM messages
                    WHERE owner_user_id = ? AND conversation_id = ?
                      AND (
                        server_seq > 0
                        OR (server_seq = 0 AND (
                            server_time_ms < ?
                            OR (server_time_ms = ? AND msg_id < ?)
                        ))
                      )
                    ORDER BY
                        CASE WHEN server_seq > 0 THEN 0 ELSE 1 END DESC,
                        server_seq DESC,
                        server_time_ms DESC,
                        rowid DESC
                    LIMIT ?
                )
                ORDER BY
                    CASE WHEN server_seq > 0 THEN 0 ELSE 1 END ASC,
                    server_seq ASC,
                    server_time_ms ASC,
                    rowid ASC
                """.trimIndent(),
                arrayOf(
                    ownerUserId,
                    conversationId,
                    before.serverTimeMs.toString(),
                    before.serverTimeMs.toString(),
                    before.msgId,
                    safeLimit
                )
            )
        }).use { cursor ->
            val rows = mutableListOf<FriendChatMessage>()
            while (cursor.moveToNext()) {
                rows += FriendChatMessage(
                    msgId = cursor.getString(0),
                    conversationId = conversationId,
                    senderId = cursor.getString(1),
                    peerUserId = cursor.getString(2),
                    text = "",
                    msgType = cursor.getString(3),
                    serverSeq = cursor.getLong(4),
                    serverTimeMs = cursor.getLong(5),
                    isOutgoing = cursor.getInt(6) == 1,
                    isLocalDraft = cursor.getInt(7) == 1
                )
            }
            if (rows.isEmpty()) return emptyList()
            return rows.map { row -> row.copy(text = loadMessageText(ownerUserId, row.msgId)) }
        }
    }

    /**
     * Pages forward from an anchor message with metadata first and chunked text afterwards; the
     * two branches never mix sequenced and unsequenced rows.
     */
    fun loadMessagesAfterHydrated(
        ownerUserId: String,
        conversationId: String,
        after: FriendChatMessage,
        limit: Int
    ): List<FriendChatMessage> {
        val safeLimit = limit.coerceAtLeast(1).toString()
        (if (after.serverSeq > 0L) {
            // For a positive anchor seq, a row must have a larger seq or tie on seq and then on
            // time or msg_id, so rows with seq 0 never qualify; e.g. anchor seq 40 and limit 2
            // gives seqs 41 and 42.
            readableDatabase.rawQuery(
                """
                SELECT msg_id, sender_id, peer_user_id, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft
                FROM (
                    SELECT msg_id, sender_id, peer_user_id, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft, rowid
                    FROM messages
                    WHERE owner_user_id = ? AND conversation_id = ? AND (
                        server_seq > ?
                        OR (server_seq = ? AND server_time_ms > ?)
                        OR (server_seq = ? AND server_time_ms = ? AND msg_id > ?)
                    )
                    ORDER BY
                        CASE WHEN server_seq > 0 THEN 0 ELSE 1 END ASC,
                        server_seq ASC,
                        server_time_ms ASC,
                        rowid ASC
                    LIMIT ?
                )
                ORDER BY
                    CASE WHEN server_seq > 0 THEN 0 ELSE 1 END ASC,
                    server_seq ASC,
                    server_time_ms ASC,
                    rowid ASC
                """.trimIndent(),
                arrayOf(
                    ownerUserId,
                    conversationId,
                    after.serverSeq.toString(),
                    after.serverSeq.toString(),
                    after.serverTimeMs.toString(),
                    after.serverSeq.toString(),
                    after.serverTimeMs.toString(),
                    after.msgId,
                    safeLimit
                )
            )
        } else {
            // An unsequenced anchor returns only rows whose seq is exactly 0 and that come after
            // it by time, then msg_id, taking the nearest first up to limit.
            readableDatabase.rawQuery(
                """
                SELECT msg_id, sender_id, peer_user_id, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft
                FROM (
                    SELECT msg_id, sender_id, peer_user_id, msg_type, server_seq, server_time_ms, is_outgoing, is_local_draft, rowid
                    FROM messages
                    WHERE owner_user_id = ? AND conversation_id = ?
                      AND server_seq = 0
                      AND (
                        server_time_ms > ?
                        OR (server_time_ms = ? AND msg_id > ?)
                      )
                    ORDER BY server_time_ms ASC, rowid ASC
                    LIMIT ?
                )
                ORDER BY server_time_ms ASC, rowid ASC
                """.trimIndent(),
                arrayOf(
                    ownerUserId,
                    conversationId,
                    after.serverTimeMs.toString(),
                    after.serverTimeMs.toString(),
                    after.msgId,
                    safeLimit
                )
            )
        }).use { cursor ->
            val rows = mutableListOf<FriendChatMessage>()
            while (cursor.moveToNext()) {
                rows += FriendChatMessage(
                    msgId = cursor.getString(0),
                    conversationId = conversationId,
                    senderId = cursor.getString(1),
                    peerUserId = cursor.getString(2),
                    text = "",
                    msgType = cursor.getString(3),
                    serverSeq = cursor.getLong(4),
                    serverTimeMs = cursor.getLong(5),
                    isOutgoing = cursor.getInt(6) == 1,
                    isLocalDraft = cursor.getInt(7) == 1
                )
            }
            if (rows.isEmpty()) return emptyList()
            return rows.map { row -> row.copy(text = loadMessageText(ownerUserId, row.msgId)) }
        }
    }

    /**
     * Converts a cursor whose columns are msg_id, sender, peer, text, type, seq, time, outgoing,
     * draft in that order; it consumes the cursor from its current position, leaves closing to the
     * caller's use block, and sets every row's conversation id to the argument.
     */
    private fun readMessageRows(cursor: Cursor, conversationId: String): List<FriendChatMessage> {
        val rows = mutableListOf<FriendChatMessage>()
        while (cursor.moveToNext()) {
            rows += FriendChatMessage(
                msgId = cursor.getString(0),
                conversationId = conversationId,
                senderId = cursor.getString(1),
                peerUserId = cursor.getString(2),
                text = cursor.getString(3).orEmpty(),
                msgType = cursor.getString(4),
                serverSeq = cursor.getLong(5),
                serverTimeMs = cursor.getLong(6),
                isOutgoing = cursor.getInt(7) == 1,
                isLocalDraft = cursor.getInt(8) == 1
            )
        }
        return rows
    }

    // Reads the text column in fixed-size substr chunks so that very long payloads are loaded piecewise.
    private fun loadMessageText(ownerUserId: String, msgId: String): String {
        Log.e("FriendChatData", "loadMessageText start msgId=$msgId")
        // SQLite length counts characters for TEXT values, the same unit substr uses below, so the
        // loop covers the whole value; a missing row or NULL text gives an empty string.
        val totalLength = readableDatabase.rawQuery(
            """
            SELECT length(text)
            FROM messages
            WHERE owner_user_id = ? AND msg_id = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(ownerUserId, msgId)
        ).use { cursor ->
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                null
            } else {
                cursor.getInt(0).coerceAtLeast(0)
            }
        } ?: return ""
        Log.e(
            "FriendChatData",
            "loadMessageText length msgId=$msgId totalLength=$totalLength"
        )
        // An empty stored text needs no chunk queries.
        if (totalLength == 0) return ""

        // Sized to the character count so the builder does not grow while appending.
        val combined = StringBuilder(totalLength)
        // substr positions start at 1, not 0.
        var offset = 1
        // Each pass reads the next chunk; e.g. 70000 characters with chunks of 32768 reads at
        // offsets 1, 32769 and 65537, three queries, the last returning 4464 characters.
        while (offset <= totalLength) {
            val chunk = readableDatabase.rawQuery(
                """
                SELECT substr(text, ?, ?)
                FROM messages
                WHERE owner_user_id = ? AND msg_id = ?
                LIMIT 1
                """.trimIndent(),
                arrayOf(
                    offset.toString(),
                    MESSAGE_TEXT_CHUNK_LENGTH.toString(),
                    ownerUserId,
                    msgId
                )
            ).use { cursor ->
                if (!cursor.moveToFirst()) {
                    null
                } else {
                    cursor.getString(0).orEmpty()
                }
            }
            // If the row disappears between queries, the characters read so far are returned
            // instead of an error.
            if (chunk == null) return combined.toString()
            combined.append(chunk)
            offset += MESSAGE_TEXT_CHUNK_LENGTH
        }
        Log.e(
            "FriendChatData",
            "loadMessageText done msgId=$msgId loadedLength=${combined.length}"
        )
        return combined.toString()
    }

    /**
     * Holds the chunk size used by loadMessageText and the lazily created shared instance.
     */
    companion object {
        /**
         * Number of characters each substr query in loadMessageText returns at most.
         */
        private const val MESSAGE_TEXT_CHUNK_LENGTH = 32 * 1024

        /**
         * Volatile so a thread that sees a non-null instance outside the lock also sees a fully
         * constructed object.
         */
        @Volatile
        private var instance: FriendChatSQLiteStore? = null

        /**
         * Double-checked locking: the fast path skips the lock once created, the second check
         * inside synchronized stops two racing threads from both constructing, and the application
         * context is kept rather than the caller's context.
         */
        fun getInstance(context: Context): FriendChatSQLiteStore =
            instance ?: synchronized(this) {
                instance ?: FriendChatSQLiteStore(context.applicationContext).also {
                    instance = it
                }
            }
    }
}
