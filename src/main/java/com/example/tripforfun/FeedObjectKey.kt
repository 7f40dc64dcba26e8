/*
 * Pairs an object type with its id; equality and hashing compare both fields.
 */
package com.example.tripforfun

data class FeedObjectKey(
    val objectType: String,
    val objectId: String
)
