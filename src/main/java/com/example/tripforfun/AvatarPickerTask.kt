package com.example.tripforfun

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AvatarPickerTask(private val vm: ProfileViewModel, private val context: Context, private val uri: Uri) {
    suspend fun pick() {
        // Compression runs on the IO dispatcher, and a null path skips the upload.
        val path = withContext(Dispatchers.IO) { CompressAvatarTask(context, uri).compress() }
        if (path != null) vm.uploadAvatar(path)
    }
}
