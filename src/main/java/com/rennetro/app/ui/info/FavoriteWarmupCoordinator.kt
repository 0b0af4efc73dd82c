/*
 * Syncs the remote file list and favorites into FavoriteRepository's cache on a background thread,
 * skipping the sync when cached data is fresh. The freshness check runs on the caller's thread,
 * and a shared lock plus the isSyncing flag stop a second caller from starting a parallel sync.
 * The finish time is stored in shared preferences only if at least one of the two fetches
 * succeeded.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.content.SharedPreferences
import kotlin.concurrent.thread

object FavoriteWarmupCoordinator {
    private const val PREFS_NAME = "favorite_warmup"
    private const val LAST_SYNC_KEY = "FavoriteWarmupCoordinator.all.lastSync"
    /**
     * Three minutes, or 180,000 ms: a call 120,000 ms after the last sync is skipped, while a call
     * at 200,000 ms syncs. An empty cache or incomplete merged forward data always counts as
     * stale.
     */
    private const val MIN_REFRESH_INTERVAL_MS = 3 * 60 * 1000L

    private val lock = Any()
    private var isSyncing = false

    fun prefetchIfNeeded(
        context: Context,
        force: Boolean = false,
        completion: ((Boolean) -> Unit)? = null
    ) {
        val appContext = context.applicationContext
        val repository = FavoriteRepository(appContext)
        val prefs = prefs(appContext)
        val hasCachedData = repository.hasAnyCachedItems()
        val hasIncompleteForwardCache = repository.hasIncompleteMergedForwardCache()
        val now = System.currentTimeMillis()
        val lastSync = prefs.getLong(LAST_SYNC_KEY, 0L)
        val isRecent = hasCachedData && !hasIncompleteForwardCache && now - lastSync < MIN_REFRESH_INTERVAL_MS

        val shouldSync = synchronized(lock) {
            // A forced call ignores freshness but still yields to a sync that is already running.
            if ((!force && isRecent) || isSyncing) {
                false
            } else {
                isSyncing = true
                true
            }
        }

        if (!shouldSync) {
            // A skipped call reports false synchronously on the caller's thread; otherwise
            // completion runs later on the worker thread.
            completion?.invoke(false)
            return
        }

        thread(name = "favorite-warmup") {
            var syncSucceeded = false
            try {
                val fileResult = repository.fetchRemoteFileItems()
                val filesLoaded = fileResult.isSuccess
                if (filesLoaded) {
                    repository.replaceRemoteFileCache(fileResult.getOrThrow())
                    syncSucceeded = true
                }

                val favoriteResult = repository.fetchRemoteFavoriteItems()
                if (favoriteResult.isSuccess) {
                    repository.replaceRemoteFavoriteCache(favoriteResult.getOrThrow())
                    syncSucceeded = true
                }

                if (syncSucceeded) {
                    prefs.edit().putLong(LAST_SYNC_KEY, System.currentTimeMillis()).apply()
                }
            } finally {
                // Cleared in finally, so a fetch that throws can't block later syncs.
                synchronized(lock) {
                    isSyncing = false
                }
                completion?.invoke(syncSucceeded)
            }
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
