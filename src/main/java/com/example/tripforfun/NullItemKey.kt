/*
 * Single shared function that maps any item, including null, to null.
 */
package com.example.tripforfun

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
