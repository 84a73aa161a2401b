/*
 * Stand-in, for the app's host (Robolectric), of the device's WebView package behind
 * WebChromeClient.FileChooserParams.parseResult, which the host does not have: it turns the
 * picker's result into the Uris handed back to the page. Registered in robolectric.properties.
 */
package com.calvolin.eloongoap.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        // RESULT_OK with data gives the data's Uri, else those of its clipData; anything else null.
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            data.data?.let { return arrayOf(it) }
            val clip = data.clipData ?: return null
            return Array(clip.itemCount) { clip.getItemAt(it).uri }
        }
    }
}
