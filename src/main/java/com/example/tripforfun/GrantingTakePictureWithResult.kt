/*
 * Builds a camera capture intent that writes into the caller's Uri, then wraps the camera's reply
 * in a CameraCaptureResult.
 */
package com.example.tripforfun

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract

class GrantingTakePictureWithResult : ActivityResultContract<Uri, CameraCaptureResult>() {
    override fun createIntent(context: Context, input: Uri): Intent {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, input)
        }
        intent.grantCameraWriteAccess(context, input)
        return intent
    }

    override fun parseResult(resultCode: Int, intent: Intent?): CameraCaptureResult {
        // Only RESULT_OK counts as success; the thumbnail and data Uri come from the returned
        // intent and are null when no intent is returned.
        return CameraCaptureResult(
            resultCode == Activity.RESULT_OK,
            intent?.cameraThumbnail(),
            intent?.data
        )
    }
}
