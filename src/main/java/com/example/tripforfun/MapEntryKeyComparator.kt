/*
 * Orders map entries by their String keys in natural order, ignoring the entries' values.
 */
package com.example.tripforfun

import kotlin.comparisons.compareValues

class MapEntryKeyComparator<T> : Comparator<Map.Entry<String, *>> {
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int = compareValues(
        a.key,
        b.key
    )
}
