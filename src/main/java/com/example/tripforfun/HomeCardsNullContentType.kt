/*
 * Content-type function that returns null for every item it receives.
 */
package com.example.tripforfun

object HomeCardsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
