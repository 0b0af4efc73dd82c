/*
 * Orders items by ascending createdAt; every element must be a ModelChatMessage, or the cast
 * throws.
 */
package com.rennetro.app.ui.info

import kotlin.comparisons.compareValues

private class ForwardMessageCreatedAtComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int =
        compareValues((o1 as ModelChatMessage).createdAt, (o2 as ModelChatMessage).createdAt)
}
