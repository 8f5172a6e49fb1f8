/*
 * Glide runs transform on each loaded bitmap. It uses updateDiskCacheKey, equals and hashCode to
 * decide whether a cached result can be reused. All three depend only on radius, so two instances
 * with the same radius share cache entries.
 */
package com.lc.net.views

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/**
 * Glide transformation that rounds the image's corners by radius pixels.
 */
class CornerTransform(context: Context, private val radius: Int) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        TransformationUtils.roundedCorners(pool, toTransform, radius)

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The radius is part of the cache key, so radius 8 writes "CornerTransform8" and a
        // different radius never reuses this result.
        messageDigest.update("CornerTransform$radius".toByteArray())
    }

    override fun equals(other: Any?): Boolean = other is CornerTransform && other.radius == radius

    override fun hashCode(): Int = "CornerTransform".hashCode() + radius
}
