/*
 * Timeline counterpart of the message tie-breaker: uses the given comparator first and falls back
 * to item id when it returns 0.
 */
package com.rennetro.app.ui.info

import kotlin.comparisons.compareValues

internal class TimelineThenByComparator(
    private val primary: Comparator<TimelineDisplayItem>,
) : Comparator<TimelineDisplayItem> {
    override fun compare(o1: TimelineDisplayItem, o2: TimelineDisplayItem): Int {
        val primaryCompare = primary.compare(o1, o2)
        if (primaryCompare != 0) return primaryCompare
        return compareValues(o1.id, o2.id)
    }
}
