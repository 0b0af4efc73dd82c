/*
 * Formats a pending draft as its id and receipt joined by a colon.
 */
package com.rennetro.app.ui.info

internal object PreparedDraftLabel : (PendingDraft) -> CharSequence {
    override fun invoke(it: PendingDraft): CharSequence {
        return "${it.id}:${it.receipt}"
    }
}
