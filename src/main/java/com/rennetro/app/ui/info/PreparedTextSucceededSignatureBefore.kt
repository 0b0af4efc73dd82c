/*
 * Builds the same id:receipt key; draft 7 with receipt r1 gives "7:r1".
 */
package com.rennetro.app.ui.info

internal object PreparedTextSucceededSignatureBefore : (PendingDraft) -> CharSequence {
    override fun invoke(it: PendingDraft): CharSequence {
        return "${it.id}:${it.receipt}"
    }
}
