package com.rennetro.app.ui.info

import kotlin.comparisons.compareValues

/** 通过比较两条摘要的 updatedAt 字段来按降序排列。 */
class ResolvedSessionPreviewByUpdatedAtDesc<T> : Comparator<T> {
    /** 每次排序都会基于最新 updatedAt 值重新比较。 */
    override fun compare(a: T?, b: T?): Int =
        compareValues((b as ModelChatSessionPreview).updatedAt, (a as ModelChatSessionPreview).updatedAt)

}
