package com.rennetro.app.ui.info

internal object PreparedTextSucceededSignatureB : (PendingDraft) -> CharSequence {
    override fun invoke(it: PendingDraft): CharSequence {
        // This has the same id:receipt form as variant A, so both yield identical signatures.
        return "${it.id}:${it.receipt}"
    }
}
