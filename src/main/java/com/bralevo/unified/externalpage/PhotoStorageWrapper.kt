package com.bralevo.unified.externalpage

import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Names the file a photo taken for a page's upload is saved to, in the app's folder of the
 * device's pictures.
 */
class PhotoStorageWrapper {
    /**
     * Null when the folder neither exists nor can be made.
     */
    fun getImageFile(packageName: String): File? {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), packageName)
        if (!dir.exists() && !dir.mkdirs()) return null
        // Locale.US keeps the digits ASCII. The stamp is to the second, so two photos in one
        // second get the same name.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return File(dir, "IMG_$stamp.jpg")
    }
}
