/*
 * Lists the three send states a draft's receipt field can take.
 */
package com.rennetro.app.ui.info

internal enum class PendingDraftReceipt {
    SENDING,
    SENT,
    FAILED
}
