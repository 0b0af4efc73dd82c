/*
 * Bottom sheet callback that, on each state change, shows the collapse icon only when
 * reviewSheetFullscreen is set and the sheet is expanded, otherwise the expand icon, then
 * refreshes the activity's toggle button.
 */
package com.rennetro.app.ui.assistant

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.rennetro.app.R

internal class ReviewSheetCallback(
    private val iconFullscreen: AppCompatImageView?,
    private val activity: ContractReviewActivity
) : BottomSheetBehavior.BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: View, newState: Int) {
        val expanded = newState == BottomSheetBehavior.STATE_EXPANDED
        // A null icon view is skipped, but the toggle update still runs.
        iconFullscreen?.setImageResource(
            if (activity.reviewSheetFullscreen && expanded) {
                R.drawable.ic_contract_review_collapse
            } else {
                R.drawable.ic_contract_review_expand
            }
        )
        activity.updateReviewToggleButton()
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
}
