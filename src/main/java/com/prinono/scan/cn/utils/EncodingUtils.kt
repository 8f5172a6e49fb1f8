/*
 * Encodes text as a QR code bitmap with ZXing and can draw a logo over its centre. QRCodeWriter
 * returns a bit matrix, which is turned into black and white ARGB pixels row by row. When a logo
 * is given, it is then scaled into a box one fifth of each side.
 */
package com.prinono.scan.cn.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object EncodingUtils {

    /**
     * High error correction keeps the code readable when a logo covers its middle fifth.
     */
    fun createQRCode(content: String, width: Int, height: Int, logo: Bitmap?): Bitmap {
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
            EncodeHintType.MARGIN to 1
        )
        // The matrix can be larger than width and height when the content needs more modules, so
        // the bitmap size is taken from the matrix and not from the arguments.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
        val w = matrix.width
        val h = matrix.height
        // Index it maps to column it % w and row it / w. With w = 100, index 205 is x = 5, y = 2,
        // which matches the row-major layout that setPixels reads with stride w.
        val pixels = IntArray(w * h) { if (matrix.get(it % w, it / w)) Color.BLACK else Color.WHITE }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        if (logo != null) {
            // Integer division: a 250 px code gets a 50 px logo at left (250 - 50) / 2 = 100, so
            // the box spans 100 to 150 and stays centred.
            val logoW = w / 5
            val logoH = h / 5
            val left = (w - logoW) / 2
            val top = (h - logoH) / 2
            Canvas(bitmap).drawBitmap(logo, null, Rect(left, top, left + logoW, top + logoH), null)
        }
        return bitmap
    }
}
