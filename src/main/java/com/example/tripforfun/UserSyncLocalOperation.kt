/*
 * String codes for the two kinds of pending local change.
 */
package com.example.tripforfun

object UserSyncLocalOperation {
    const val UPSERT = "upsert"
    const val DELETE = "delete"
}
