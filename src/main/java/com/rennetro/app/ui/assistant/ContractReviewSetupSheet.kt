package com.rennetro.app.ui.assistant

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.rennetro.app.R
import com.rennetro.app.databinding.SheetContractReviewSetupBinding

/**
 * Asks how a contract is to be reviewed: from whose side (the stance), any extra instruction, and
 * whether the saved general review rules apply. Start hands the choices and a dismiss action to
 * onSubmit, which closes the sheet once the review is under way.
 */
class ContractReviewSetupSheet(
    private val context: Context,
    private val fileName: String,
    private val onSubmit: (Values, () -> Unit) -> Unit
) {
    /** stance is one of default, party_a, party_b and neutral. */
    data class Values(
        val stance: String,
        val instruction: String,
        val useGeneralGuidance: Boolean
    )

    private val dialog = BottomSheetDialog(context)
    private val binding = SheetContractReviewSetupBinding.inflate(dialog.layoutInflater)
    private var stance = "default"
    private var useGeneralGuidance = true

    fun show() {
        binding.tvContractReviewSheetTitle.setText(R.string.contract_review_sheet_title)
        binding.tvContractReviewSheetSubtitle.text = fileName.ifBlank { context.getString(R.string.contract_review_sheet_no_file) }
        val segments = listOf(
            binding.tvContractReviewSegmentDefault to "default",
            binding.tvContractReviewSegmentPartyA to "party_a",
            binding.tvContractReviewSegmentPartyB to "party_b",
            binding.tvContractReviewSegmentNeutral to "neutral"
        )
        segments.forEach { (view, value) ->
            view.setOnClickListener {
                stance = value
                bindSegments(segments)
            }
        }
        bindSegments(segments)
        binding.rowContractReviewGeneralGuidance.setOnClickListener {
            useGeneralGuidance = !useGeneralGuidance
            bindGuidanceToggle()
        }
        bindGuidanceToggle()
        binding.btnContractReviewCancel.setOnClickListener { dialog.dismiss() }
        binding.btnContractReviewStart.setOnClickListener {
            val values = Values(
                stance = stance,
                instruction = binding.etContractReviewInstruction.text?.toString()?.trim().orEmpty(),
                useGeneralGuidance = useGeneralGuidance
            )
            onSubmit(values) { dialog.dismiss() }
        }
        dialog.setContentView(binding.root)
        dialog.show()
    }

    private fun bindSegments(segments: List<Pair<TextView, String>>) {
        segments.forEach { (view, value) ->
            val selected = value == stance
            view.setBackgroundResource(if (selected) R.drawable.bg_contract_review_segment_selected else 0)
            view.setTextColor(context.getColor(if (selected) R.color.text_primary else R.color.text_secondary))
            view.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    private fun bindGuidanceToggle() {
        SvgIconLoader.load(
            binding.ivContractReviewGeneralGuidance,
            if (useGeneralGuidance) R.raw.task_checkmark_circle_fill else R.raw.task_circle,
            if (useGeneralGuidance) Color.parseColor("#2F6BFF") else Color.parseColor("#C7C7CC"),
            20,
            20
        )
    }
}
