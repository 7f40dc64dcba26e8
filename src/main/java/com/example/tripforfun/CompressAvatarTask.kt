/*
 * Delegates compression of one Uri to ImageCompressor, passing through its nullable String result.
 */
package com.example.tripforfun

import android.content.Context
import android.net.Uri

internal class CompressAvatarTask(private val context: Context, private val uri: Uri) {
    suspend fun compress(): String? = ImageCompressor.compressAndSave(context, uri)
}
