/*
 * Routes a push tap to the right screen and closes itself without showing any UI. createIntent
 * flattens the push extras into fixed intent keys and merges alias keys. onCreate reads them back
 * and tests the cases in order: an incoming call with a session id, an IM message with a sender, a
 * chat reminder with a friend id, then a friend request or the default placeholder screen. Friend
 * names and avatars are looked up in the in-memory contact cache first and in SQLite second.
 */
package com.rennetro.app.ui.push

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.ui.contacts.ContactsMemoryCache
import com.rennetro.app.ui.contacts.ContactsSQLiteStore
import com.rennetro.app.ui.contacts.NewFriendRequestsActivity
import com.rennetro.app.ui.info.FriendChatActivity
import com.rennetro.app.ui.info.IncomingCallActivity
import com.rennetro.app.ui.login.LoginSuccessPlaceholderActivity

class AliyunPushRouterActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "AliyunPush"
        private const val EXTRA_TYPE = "type"
        private const val EXTRA_ROUTE_TARGET = "routeTarget"
        private const val EXTRA_SENDER_ID = "senderId"
        private const val EXTRA_SENDER_NAME = "senderName"
        private const val EXTRA_MSG_ID = "msgId"
        private const val EXTRA_CONVERSATION_ID = "conversationId"
        private const val EXTRA_PEER_USER_ID = "peerUserId"
        private const val EXTRA_MESSAGE_ID = "messageId"
        private const val EXTRA_CALL_SESSION_ID = "callSessionId"
        private const val EXTRA_CALL_TYPE = "callType"
        private const val EXTRA_CALLER_ID = "callerId"

        fun createIntent(
            context: Context,
            title: String?,
            summary: String?,
            extMap: Map<String, String>,
        ): Intent {
            return Intent(context, AliyunPushRouterActivity::class.java).apply {
                // senderId falls back to peerUserId, and msgId falls back to messageId, so either
                // key name works. For example, {peerUserId:"u2"} yields senderId "u2".
                val senderId = extMap["senderId"].orEmpty().ifBlank {
                    extMap["peerUserId"].orEmpty()
                }
                val msgId = extMap["msgId"].orEmpty().ifBlank {
                    extMap["messageId"].orEmpty()
                }
                putExtra("pushTitle", title.orEmpty())
                putExtra("pushSummary", summary.orEmpty())
                putExtra(EXTRA_TYPE, extMap["type"].orEmpty())
                putExtra(EXTRA_ROUTE_TARGET, extMap["routeTarget"].orEmpty())
                putExtra(EXTRA_CONVERSATION_ID, extMap["conversationId"].orEmpty())
                putExtra(EXTRA_SENDER_ID, senderId)
                putExtra(EXTRA_SENDER_NAME, extMap["senderName"].orEmpty())
                putExtra(EXTRA_MSG_ID, msgId)
                putExtra(EXTRA_PEER_USER_ID, extMap["peerUserId"].orEmpty())
                putExtra(EXTRA_CALL_SESSION_ID, extMap["callSessionId"].orEmpty())
                putExtra(EXTRA_CALL_TYPE, extMap["callType"].orEmpty())
                putExtra(EXTRA_CALLER_ID, extMap["callerId"].orEmpty())
                // The push receiver, whose context is not an activity, calls this, so NEW_TASK is
                // required. CLEAR_TOP clears any activities above an existing router instance.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val type = intent.getStringExtra(EXTRA_TYPE).orEmpty()
        val routeTarget = intent.getStringExtra(EXTRA_ROUTE_TARGET).orEmpty()
        val conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID).orEmpty()
        val senderId = intent.getStringExtra(EXTRA_SENDER_ID).orEmpty()
        val peerUserId = intent.getStringExtra(EXTRA_PEER_USER_ID).orEmpty()
        // A blank sender name becomes the generic "新消息" label, which also serves as
        // resolveFriendTitle's fallback.
        val senderName = intent.getStringExtra(EXTRA_SENDER_NAME).orEmpty().ifBlank { "新消息" }
        val msgId = intent.getStringExtra(EXTRA_MSG_ID).orEmpty()
        Log.i(
            TAG,
            "[Open] routeType=$type routeTarget=$routeTarget conversationId=$conversationId senderId=$senderId msgId=$msgId",
        )

        val callSessionId = intent.getStringExtra(EXTRA_CALL_SESSION_ID).orEmpty()
        val callType = intent.getStringExtra(EXTRA_CALL_TYPE).orEmpty()
        val callerId = intent.getStringExtra(EXTRA_CALLER_ID).orEmpty()
        // Reminders prefer peerUserId, the reverse of senderId's fallback in createIntent. With
        // senderId "u1" and peerUserId "u2", an IM message opens u1 but a reminder opens u2.
        val targetFriendId = peerUserId.ifBlank { senderId }

        // The branch order matters. An incoming_call payload without a session id falls through to
        // the later checks and, unless routeTarget is chat_reminder with a friend id, ends on the
        // placeholder screen.
        val targetIntent = if (type == "incoming_call" && callSessionId.isNotBlank()) {
            IncomingCallActivity.createIntent(
                context = this,
                callSessionId = callSessionId,
                callType = callType,
                callerId = callerId,
                conversationId = conversationId,
            )
        } else if (type == "im_message" && senderId.isNotBlank()) {
            // IM messages use the pushed sender name directly; only reminders resolve the name
            // from contacts.
            FriendChatActivity.createIntent(
                context = this,
                friendId = senderId,
                friendName = senderName,
                friendAvatarUrl = resolveFriendAvatarUrl(senderId),
                initialConversationId = conversationId.ifBlank { null },
            )
        } else if ((type == "chat_message_reminder" || routeTarget == "chat_reminder") && targetFriendId.isNotBlank()) {
            // Reminders also pass msgId as the initial message id. Blank ids are passed as null,
            // as in the IM branch.
            FriendChatActivity.createIntent(
                context = this,
                friendId = targetFriendId,
                friendName = resolveFriendTitle(targetFriendId, senderName),
                friendAvatarUrl = resolveFriendAvatarUrl(targetFriendId),
                initialConversationId = conversationId.ifBlank { null },
                initialMessageId = msgId.ifBlank { null },
            )
        } else {
            val fallbackIntent = if (type == "friend_request") {
                NewFriendRequestsActivity.createIntent(this)
            } else {
                Intent(this, LoginSuccessPlaceholderActivity::class.java)
            }
            // Only the fallback screens get NEW_TASK and CLEAR_TOP added here. The chat and call
            // intents keep whatever flags their own createIntent sets.
            fallbackIntent.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }

        startActivity(targetIntent)
        // Finishing right after the start keeps the router itself out of the back stack.
        finish()
    }

    /**
     * Resolves a display name. A blank friend id or a signed-out user gives the fallback, and a
     * non-blank cached name wins. Otherwise the name comes from the first SQLite contact with that
     * id. If every source is blank the fallback is used, or "会话" when the fallback is blank too.
     */
    private fun resolveFriendTitle(
        friendId: String,
        fallback: String,
    ): String {
        if (friendId.isBlank()) {
            return fallback.ifBlank { "会话" }
        }
        val currentUserId = AuthSessionStore.currentUserId(this).trim()
        if (currentUserId.isBlank()) {
            return fallback.ifBlank { "会话" }
        }
        val cachedName = ContactsMemoryCache.contact(currentUserId, friendId)?.name?.trim().orEmpty()
        if (cachedName.isNotEmpty()) {
            return cachedName
        }
        return ContactsSQLiteStore.getInstance(this)
            .loadContacts(currentUserId)
            .firstOrNull { it.id == friendId }
            ?.name
            ?.trim()
            .orEmpty()
            .ifBlank { fallback.ifBlank { "会话" } }
    }

    /**
     * Uses the same lookup order as resolveFriendTitle but returns an empty string when nothing is
     * found. The SQLite value is returned without trimming.
     */
    private fun resolveFriendAvatarUrl(friendId: String): String {
        if (friendId.isBlank()) {
            return ""
        }
        val currentUserId = AuthSessionStore.currentUserId(this).trim()
        if (currentUserId.isBlank()) {
            return ""
        }
        val cachedAvatar = ContactsMemoryCache.contact(currentUserId, friendId)?.avatarUrl?.trim().orEmpty()
        if (cachedAvatar.isNotEmpty()) {
            return cachedAvatar
        }
        return ContactsSQLiteStore.getInstance(this).avatarUrl(currentUserId, friendId).orEmpty()
    }
}
