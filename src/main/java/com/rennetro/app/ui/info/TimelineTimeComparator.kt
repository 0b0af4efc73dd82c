/*
 * Orders timeline display items by timeMs, earliest first; equal times compare as 0.
 */
package com.rennetro.app.ui.info

import kotlin.comparisons.compareValues

internal class TimelineTimeComparator : Comparator<TimelineDisplayItem> {
    override fun compare(o1: TimelineDisplayItem, o2: TimelineDisplayItem): Int {
        return compareValues(o1.timeMs, o2.timeMs)
    }
}
