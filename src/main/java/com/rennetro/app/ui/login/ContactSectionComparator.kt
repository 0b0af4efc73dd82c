package com.rennetro.app.ui.login

// Orders section letters alphabetically, with the "#" section always last.
internal object ContactSectionComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // Two "#" values fall through to compareTo and compare equal.
        return when {
            a == "#" && b != "#" -> 1
            a != "#" && b == "#" -> -1
            else -> a.compareTo(b)
        }
    }
}
