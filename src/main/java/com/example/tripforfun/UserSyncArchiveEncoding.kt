/*
 * Names the user sync archive encoding as a compile-time string constant.
 */
package com.example.tripforfun

object UserSyncArchiveEncoding {
    const val JSON_GZIP = "json+gzip"
}
