/*
 * Does the worker half of renderLocalMessagesOnly. Off the UI thread it reads the latest page from
 * the local store and widens it around a pending focus message. It drops drafts the loaded
 * messages already persist, builds the rows and prewarms the adapter's layout caches. Back on the
 * UI thread it discards the result if the activity closed, the conversation changed or a newer
 * request was made. Otherwise it merges with the history on screen, stores messages, drafts,
 * history flag and snapshot, applies the rows and marks the conversation read.
 */
package com.rennetro.app.ui.info

import android.util.Log

/**
 * scrollToken is the activity's interaction token at request time, and forceScrollToLatest skips
 * the near-bottom check.
 */
internal class FriendChatRenderLocalReloadTask(
    private val normalizedConversationId: String,
    private val requestToken: Int,
    private val activity: FriendChatActivity,
    private val draftSnapshot: List<PendingDraft>,
    private val scrollToLatest: Boolean,
    private val scrollToken: Long,
    private val forceScrollToLatest: Boolean
) : () -> Unit {
    override fun invoke() {
        Log.e(
            "FriendChatData",
            "friend-chat-preload started conversationId=$normalizedConversationId requestToken=$requestToken"
        )
        try {
            // The limit of 20 is the same as the activity's page size.
            val loadedMessages = activity.repository.loadRecentMessagesCached(
                context = activity,
                userId = activity.currentUserId,
                conversationId = normalizedConversationId,
                limit = 20
            )
            val focusMessageId = activity.pendingFocusMessageId?.trim().orEmpty()
            val focusPreload = if (focusMessageId.isNotEmpty()) {
                activity.preloadMessagesAroundFocus(
                    conversationId = normalizedConversationId,
                    recentMessages = loadedMessages,
                    focusMessageId = focusMessageId
                )
            } else {
                FocusPreloadResult(
                    messages = loadedMessages,
                    hasMoreHistory = loadedMessages.size >= 20
                )
            }
            // This first filter runs against the drafts captured at request time, so the rows can
            // be built on the worker.
            val pendingDrafts = draftSnapshot.filterNot { draft ->
                focusPreload.messages.any { message -> activity.matchesPersistedMessage(message, draft) }
            }
            val immediateRows = activity.buildTimelineRows(focusPreload.messages, pendingDrafts)
            Log.e(
                "FriendChatData",
                "renderLocalMessagesOnly loaded conversationId=$normalizedConversationId " +
                    "messages=${focusPreload.messages.size} drafts=${pendingDrafts.size} rows=${immediateRows.size}"
            )
            // The layout caches are prewarmed here, so applying the rows on the UI thread does
            // less work.
            activity.adapter.prewarmLayoutCaches(immediateRows)
            activity.runOnUiThread {
                if (activity.isDestroyed || activity.isFinishing ||
                    activity.activeConversationId?.trim().orEmpty() != normalizedConversationId
                ) {
                    return@runOnUiThread
                }
                // An older request finishing after a newer one is dropped, so only the newest load
                // reaches the screen.
                if (requestToken != activity.messageLoadRequestToken) {
                    return@runOnUiThread
                }
                // The merge uses currentMessages as they are now, which keeps older pages loaded
                // while this request ran.
                val immediateMergedMessages = activity.materializeVoiceTranscripts(
                    activity.mergeRecentMessagesWithLoadedHistory(focusPreload.messages, activity.currentMessages)
                )
                // The drafts are filtered again against the current list, because drafts may have
                // been added or removed while loading.
                val currentPendingDrafts = activity.pendingDrafts.filterNot { draft ->
                    immediateMergedMessages.any { message -> activity.matchesPersistedMessage(message, draft) }
                }
                val immediatelyResolvedPendingDrafts = currentPendingDrafts
                // The worker's rows are reused only when the draft set is unchanged and the merge
                // returned the loaded list itself. Otherwise the rows are rebuilt, for example
                // when older history was put in front.
                val alignedRows = if (activity.pendingDraftSignature(immediatelyResolvedPendingDrafts) !=
                    activity.pendingDraftSignature(pendingDrafts)
                ) {
                    activity.buildTimelineRows(immediateMergedMessages, immediatelyResolvedPendingDrafts)
                } else if (immediateMergedMessages !== focusPreload.messages) {
                    activity.buildTimelineRows(immediateMergedMessages, immediatelyResolvedPendingDrafts)
                } else {
                    immediateRows
                }
                Log.e(
                    "FriendChatData",
                    "renderLocalMessagesOnly apply conversationId=$normalizedConversationId " +
                        "merged=${immediateMergedMessages.size} drafts=${immediatelyResolvedPendingDrafts.size} rows=${alignedRows.size} " +
                        "adapterBefore=${activity.adapter.itemCount}"
                )
                val immediateTimelineSignature = activity.timelineSignature(
                    resolvedMessages = immediateMergedMessages,
                    resolvedPendingDrafts = immediatelyResolvedPendingDrafts
                )
                // State is stored before the rows are applied, so the submit callbacks and
                // markConversationReadIfNeeded see the new messages.
                activity.currentMessages = immediateMergedMessages
                activity.hasMoreHistory = focusPreload.hasMoreHistory
                activity.pendingDrafts = immediatelyResolvedPendingDrafts
                activity.resolveCompletedRevocations(immediateMergedMessages)
                activity.lastRenderedTimelineSignature = immediateTimelineSignature
                FriendChatTimelineSnapshotCache.put(
                    ownerUserId = activity.currentUserId,
                    conversationId = normalizedConversationId,
                    snapshot = FriendChatTimelineSnapshot(
                        messages = immediateMergedMessages,
                        rows = alignedRows,
                        hasMoreHistory = activity.hasMoreHistory
                    )
                )
                // The scroll needs three things: a requested scroll, no drag since the request,
                // and either a forced scroll or a list still near the bottom.
                val shouldScrollAfterImmediateRender = scrollToLatest &&
                    scrollToken == activity.timelineInteractionToken &&
                    (forceScrollToLatest || activity.shouldAutoScrollToLatest())

                // An empty adapter means the first fill, where a pending focus message is also
                // honoured.
                if (activity.adapter.itemCount == 0) {
                    activity.applyInitialItems(alignedRows, shouldScrollAfterImmediateRender)
                } else {
                    activity.applyUpdatedItems(alignedRows, shouldScrollAfterImmediateRender)
                }
                activity.markConversationReadIfNeeded(normalizedConversationId)
            }
        } catch (error: Throwable) {
            Log.e(
                "FriendChatData",
                "friend-chat-preload failed conversationId=$normalizedConversationId requestToken=$requestToken",
                error
            )
        }
    }
}
