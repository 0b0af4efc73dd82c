/*
 * Builds a draft key from id, receipt and createdAtMs joined by colons, for example "7:r1:1000".
 */
package com.rennetro.app.ui.info

internal object PendingDraftSignature : (PendingDraft) -> CharSequence {
    override fun invoke(draft: PendingDraft): CharSequence {
        return "${draft.id}:${draft.receipt}:${draft.createdAtMs}"
    }
}
