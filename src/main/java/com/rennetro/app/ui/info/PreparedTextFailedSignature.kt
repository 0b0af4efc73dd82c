/*
 * Builds a draft key from id and receipt only, leaving out the creation time.
 */
package com.rennetro.app.ui.info

internal object PreparedTextFailedSignature : (PendingDraft) -> CharSequence {
    override fun invoke(it: PendingDraft): CharSequence {
        return "${it.id}:${it.receipt}"
    }
}
