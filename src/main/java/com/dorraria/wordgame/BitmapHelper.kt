/*
 * Turns a laid-out view into a small PNG in the app's cache. getBitmapFromView draws the view onto
 * a white bitmap and shrinks it, and saveBitmap writes that bitmap to one fixed cache file. They
 * are meant to run in that order, and each save replaces the previous image.
 */
package com.dorraria.wordgame

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * The view must already be laid out, because a zero width or height makes createBitmap throw. The
 * result is scaled to 320 px wide with the aspect ratio kept, so a 1080x720 view becomes 320x213.
 */
internal fun getBitmapFromView(view: View): Bitmap {
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    val desiredWidth = 320
    val ratio = view.height.toFloat() / view.width
    val desiredHeight = (desiredWidth * ratio).toInt()
    val canvas = Canvas(bitmap)
    // The white fill keeps transparent areas of the view from coming out transparent in the shared
    // image.
    canvas.drawColor(Color.WHITE)
    view.draw(canvas)
    // The last argument, false, turns off bilinear filtering, so pixels are sampled from the
    // nearest source pixel when the image is shrunk.
    return Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, false)
}

/**
 * Each call overwrites the single file images/share.png in the cache. Returns null on an I/O
 * failure.
 */
internal fun saveBitmap(context: Context, bitmap: Bitmap): File? {
    var result: File? = null
    try {
        val dirs = File(context.cacheDir, "images")
        // mkdirs returns false when the directory already exists, so its result is ignored and
        // later saves reuse the directory.
        dirs.mkdirs()
        result = File(dirs, "share.png")
        val fOut = FileOutputStream(result.absolutePath)
        // PNG is lossless, so the quality value 90 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut)
        fOut.close()
    } catch (e: IOException) {
        e.printStackTrace()
        return null
    }
    return result
}
