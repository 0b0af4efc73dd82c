/*
 * Orders Triple items by their Int second element, largest value first.
 */
package com.rennetro.app.ui.info

class BeautifyModelLinksComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Triple<String, Int, String>).second, (a as Triple<String, Int, String>).second)
}
