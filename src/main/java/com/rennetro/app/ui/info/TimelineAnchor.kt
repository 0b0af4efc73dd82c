/*
 * Pairs a timeline item's stable id with its integer top position.
 */
package com.rennetro.app.ui.info

internal data class TimelineAnchor(
    val stableId: String,
    val top: Int,
)
