/*
 * Function object passing the chosen setup values, the review item and the sheet's dismiss
 * callback to the activity's startReviewWithOptions.
 */
package com.rennetro.app.ui.assistant

internal class ReviewOptionsSubmitHandler(
    private val activity: ContractReviewActivity,
    private val item: ContractReviewActivity.DrawerReviewItem
) : (ContractReviewSetupSheet.Values, () -> Unit) -> Unit {
    override fun invoke(values: ContractReviewSetupSheet.Values, dismiss: () -> Unit) {
        activity.startReviewWithOptions(item, values, dismiss)
    }
}
