package app.abtest

import priority.KeyPriorityTable

/** Orders condition keys by [KeyPriorityTable], the highest priority first. */
class KeyOrderComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        (KeyPriorityTable.priorities[b] ?: 0).compareTo(KeyPriorityTable.priorities[a] ?: 0)
}
