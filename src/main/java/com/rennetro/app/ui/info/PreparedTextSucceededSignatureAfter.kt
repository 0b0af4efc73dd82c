package com.rennetro.app.ui.info

internal object PreparedTextSucceededSignatureAfter : (PendingDraft) -> CharSequence {
    override fun invoke(it: PendingDraft): CharSequence {
        // This has the same id:receipt form as the signature taken before, so both yield identical signatures.
        return "${it.id}:${it.receipt}"
    }
}
