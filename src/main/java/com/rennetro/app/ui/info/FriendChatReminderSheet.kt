/*
 * Shows a bottom sheet where the user picks a date on a calendar and an hour and minute in a
 * 24-hour time dialog, then hands the chosen epoch milliseconds to onConfirm. The allowed window
 * runs from now plus 5 minutes, rounded up to a whole minute, to now plus 7 days, and the initial
 * time is clamped into it. One shared selectedCalendar holds the pick: the date listener replaces
 * its day, the time dialog replaces its hour and minute, and both rewrite the time label. Confirm
 * checks the window again against the current clock and either shows a toast or dismisses and
 * calls onConfirm. When shown, the sheet is sized to 80% of the screen height and expanded.
 */
package com.rennetro.app.ui.info

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.CalendarView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object FriendChatReminderSheet {
    /**
     * Lower bound of the window, 300,000 ms, applied when the sheet opens and checked again on
     * confirm.
     */
    private const val MIN_DELAY_MS = 5 * 60 * 1000L
    /**
     * Upper bound of the window, 604,800,000 ms from the current time.
     */
    private const val MAX_DELAY_MS = 7L * 24 * 60 * 60 * 1000

    /**
     * onConfirm runs only from the confirm button, after validation, and always receives a time
     * with seconds and milliseconds set to zero.
     */
    fun show(
        activity: Activity,
        initialTimeMs: Long,
        onConfirm: (Long) -> Unit
    ) {
        val dialog = BottomSheetDialog(activity)
        val context = dialog.context
        val density = context.resources.displayMetrics.density
        val now = System.currentTimeMillis()
        // Adding 59,999 before the integer division rounds up to the next minute boundary. For
        // example, now at 10:00:20 gives 10:05:20, which becomes 10:06:00. A value already on a
        // minute boundary is left unchanged.
        val minTimeMs = (now + MIN_DELAY_MS + 59_999L) / 60_000L * 60_000L
        // Unlike the minimum, this bound is not rounded, so it can carry seconds and milliseconds.
        val maxTimeMs = now + MAX_DELAY_MS
        val calendar = Calendar.getInstance().apply {
            // An initial time outside the window is moved to the nearest edge. For example, a past
            // time becomes now plus 5 minutes, rounded up to the whole minute.
            timeInMillis = initialTimeMs.coerceIn(minTimeMs, maxTimeMs)
        }

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24, density), dp(20, density), dp(24, density), dp(24, density))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                // GradientDrawable reads radii as x,y pairs for top-left, top-right, bottom-right
                // and bottom-left, so only the top two corners are rounded.
                cornerRadii = floatArrayOf(
                    dp(22, density).toFloat(), dp(22, density).toFloat(),
                    dp(22, density).toFloat(), dp(22, density).toFloat(),
                    0f, 0f,
                    0f, 0f
                )
            }
        }

        val titleView = TextView(context).apply {
            text = "设置提醒时间"
            setTextColor(Color.parseColor("#111111"))
            textSize = 17f
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
        }
        container.addView(titleView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        // The scroll view lets the calendar and time row scroll when they are taller than the
        // space left in the fixed-height sheet.
        val scrollView = ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        val innerContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(8, density), 0, dp(8, density))
        }
        scrollView.addView(innerContainer, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ))
        container.addView(scrollView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(6, density) })

        // Both bounds are fixed when the sheet opens, so they do not move while it stays open.
        // Confirm compares against a fresh clock reading for that reason.
        val minCalendar = Calendar.getInstance().apply { timeInMillis = minTimeMs }
        val maxCalendar = Calendar.getInstance().apply { timeInMillis = maxTimeMs }
        // This calendar is the only mutable state shared by the date listener, the time dialog and
        // the confirm button.
        val selectedCalendar = Calendar.getInstance().apply {
            timeInMillis = calendar.timeInMillis
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // HH gives a 24-hour hour, so 2:05 pm shows as 14:05.
        val timeFormat = SimpleDateFormat("HH:mm", Locale.CHINA)

        val datePickerContainer = createSectionContainer(context, density)
        val calendarView = CalendarView(context).apply {
            minDate = minTimeMs
            maxDate = maxTimeMs
            date = selectedCalendar.timeInMillis
            setBackgroundColor(Color.WHITE)
        }
        datePickerContainer.addView(calendarView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        innerContainer.addView(datePickerContainer, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        innerContainer.addView(View(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#E8EAED"))
            }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(1, density)
        ).apply {
            topMargin = dp(14, density)
            bottomMargin = dp(14, density)
        })

        val timePickerContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        val timeLabel = TextView(context).apply {
            text = timeFormat.format(selectedCalendar.time)
            gravity = Gravity.CENTER
            textSize = 16f
            setTextColor(Color.parseColor("#111111"))
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(12, density), dp(8, density), dp(12, density), dp(8, density))
            background = GradientDrawable().apply {
                cornerRadius = dp(10, density).toFloat()
                setColor(Color.WHITE)
                setStroke(dp(1, density), Color.parseColor("#E5E7EB"))
            }
            isClickable = true
            isFocusable = true
        }
        timePickerContainer.addView(timeLabel, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        innerContainer.addView(timePickerContainer, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = 0
        })

        // Only the day changes here, and the hour and minute already chosen are kept. For example,
        // if the minimum is today 10:06 and the chosen time is 09:00, picking today lands before
        // the minimum. The selection then jumps to 10:06, and the calendar is moved to match.
        calendarView.setOnDateChangeListener { _, year, month, dayOfMonth ->
            selectedCalendar.set(Calendar.YEAR, year)
            selectedCalendar.set(Calendar.MONTH, month)
            selectedCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            if (selectedCalendar.before(minCalendar)) {
                selectedCalendar.timeInMillis = minCalendar.timeInMillis
                calendarView.date = selectedCalendar.timeInMillis
            } else if (selectedCalendar.after(maxCalendar)) {
                selectedCalendar.timeInMillis = maxCalendar.timeInMillis
                calendarView.date = selectedCalendar.timeInMillis
            }
            timeLabel.text = timeFormat.format(selectedCalendar.time)
        }
        // This callback writes the hour and minute without clamping. A pick outside the window
        // stays in the label until confirm rejects it.
        timeLabel.setOnClickListener {
            val timePickerDialog = TimePickerDialog(
                context,
                { _, hourOfDay, minute ->
                    selectedCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                    selectedCalendar.set(Calendar.MINUTE, minute)
                    timeLabel.text = timeFormat.format(selectedCalendar.time)
                },
                selectedCalendar.get(Calendar.HOUR_OF_DAY),
                selectedCalendar.get(Calendar.MINUTE),
                true
            )
            timePickerDialog.show()
        }

        val buttonsContainer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        container.addView(buttonsContainer, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(10, density) })

        val cancelButton = createButton(context, density, "取消", "#F0F0F0", "#111111")
        val confirmButton = createButton(context, density, "确认", "#1677FF", "#FFFFFF")
        // Equal weights with zero width split the row evenly, and the two 8 dp margins leave a 16
        // dp gap between the buttons.
        buttonsContainer.addView(cancelButton, LinearLayout.LayoutParams(
            0,
            dp(50, density),
            1f
        ).apply { marginEnd = dp(8, density) })
        buttonsContainer.addView(confirmButton, LinearLayout.LayoutParams(
            0,
            dp(50, density),
            1f
        ).apply { marginStart = dp(8, density) })

        cancelButton.setOnClickListener { dialog.dismiss() }
        // Seconds are cleared again because clamping to the maximum can copy its seconds into the
        // selection.
        confirmButton.setOnClickListener {
            val finalTime = Calendar.getInstance().apply {
                timeInMillis = selectedCalendar.timeInMillis
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            when {
                // For example, opening at 10:00:20 gives 10:06 as the earliest time. If confirm is
                // tapped at 10:01:30, 10:06 is before 10:06:30, so the toast is shown.
                finalTime < System.currentTimeMillis() + MIN_DELAY_MS ->
                    Toast.makeText(context, "提醒时间需要在当前时间5分钟之后", Toast.LENGTH_SHORT).show()
                finalTime > System.currentTimeMillis() + MAX_DELAY_MS ->
                    Toast.makeText(context, "提醒时间不能超过7天", Toast.LENGTH_SHORT).show()
                else -> {
                    // The sheet is dismissed before the callback runs, and it stays open whenever
                    // a toast is shown.
                    dialog.dismiss()
                    onConfirm(finalTime)
                }
            }
        }

        dialog.setContentView(container)
        // The sizing runs only once the dialog is showing, when Material's design_bottom_sheet
        // frame can be found; if the lookup returns null, the sheet keeps its default size.
        dialog.setOnShowListener {
            // The frame is made transparent so the container's rounded top corners show through.
            dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.let { bottomSheet ->
                bottomSheet.setBackgroundColor(Color.TRANSPARENT)
                // 计算80%屏幕高度
                val screenHeight = activity.resources.displayMetrics.heightPixels
                // For example, a 2400 px screen gives a 1920 px sheet. Truncation toward zero
                // drops any fraction.
                val eightyPercentHeight = (screenHeight * 0.8f).toInt()
                // 设置底部sheet的高度为80%屏幕高度
                val layoutParams = bottomSheet.layoutParams
                layoutParams.height = eightyPercentHeight
                bottomSheet.layoutParams = layoutParams
                BottomSheetBehavior.from(bottomSheet).apply {
                    // Skipping the collapsed state, together with a peek height equal to the full
                    // height, keeps the sheet from resting at a shorter height.
                    skipCollapsed = true
                    state = BottomSheetBehavior.STATE_EXPANDED
                    peekHeight = eightyPercentHeight
                    isDraggable = true
                }
            }
        }
        dialog.show()
    }

    /**
     * Builds the shared card style used for a section: 12 dp padding on every side and a light
     * gray background with 16 dp corners.
     */
    private fun createSectionContainer(context: Context, density: Float): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12, density), dp(12, density), dp(12, density), dp(12, density))
            background = GradientDrawable().apply {
                cornerRadius = dp(16, density).toFloat()
                setColor(Color.parseColor("#F6F7F9"))
            }
        }
    }

    /**
     * Returns a TextView styled as a button. Both colors are hex strings passed to
     * Color.parseColor, which throws IllegalArgumentException on a malformed value.
     */
    private fun createButton(
        context: Context,
        density: Float,
        text: String,
        backgroundColor: String,
        textColor: String
    ): TextView {
        return TextView(context).apply {
            this.text = text
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor(textColor))
            textSize = 17f
            setTypeface(typeface, Typeface.BOLD)
            background = GradientDrawable().apply {
                cornerRadius = dp(14, density).toFloat()
                setColor(Color.parseColor(backgroundColor))
            }
            minHeight = dp(50, density)
            elevation = 0f
            includeFontPadding = false
            isClickable = true
            isFocusable = true
        }
    }

    /**
     * Converts dp to whole pixels by truncating. For example, 22 dp at density 2.75 is 60.5, which
     * becomes 60 px.
     */
    private fun dp(value: Int, density: Float): Int = (value * density).toInt()
}
