/*
 * Builds a send intent carrying one JPEG image URI and a caption, wraps it in a chooser with the
 * given title, and starts it from the supplied activity.
 */
package com.veltedor.watermarker

import android.app.Activity
import android.content.Intent
import android.net.Uri

object SharingUtils {

    private const val MIME_TYPE = "image/jpeg"
    private const val AUTHORITY = "com.veltedor.watermarker.provider"

    fun shareUri(uri: Uri, activity: Activity, shareTitle: String, sharingText: String) {
        activity.startActivity(makeIntent(uri, shareTitle, sharingText))
    }

    private fun makeIntent(uri: Uri, shareTitle: String, sharingText: String): Intent {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = MIME_TYPE
            // Lets the app that receives the share read the image behind the URI.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, sharingText)
        }
        return Intent.createChooser(shareIntent, shareTitle)
    }
}
