package com.example.tripforfun

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AvatarPickerTask(private val vm: ProfileViewModel, private val context: Context, private val uri: Uri) {
    suspend fun pick() {
        // Compression runs on the IO dispatcher. A null path (not an image) fails the upload's read
        // check before any upload, which shows PhotoReadFailed.
        val path = withContext(Dispatchers.IO) { CompressAvatarTask(context, uri).compress() }
        vm.uploadAvatar(path.orEmpty())
    }
}
