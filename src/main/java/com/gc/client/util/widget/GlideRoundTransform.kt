/*
 * Glide transformation that redraws the source bitmap at its own size with rounded corners. The
 * corner radius in pixels is dp times the screen density, falling back to a density of 3 when the
 * reported density is 0.
 */
package com.gc.client.util.widget

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.gc.client.util.UIUtils
import java.security.MessageDigest

/**
 *
 * Glide圆角转换
 *
 * @property dp Int
 */
class GlideRoundTransform(val dp: Int = 4) : BitmapTransformation() {

    var radius: Float = 0f

    init {
        val density = UIUtils.instance().screenDensity
        // Example: dp 4 at density 2.5 gives 10 px, and at a reported density of 0 gives 12 px.
        this.radius = (if(density == 0.0f) 3f else density) * dp
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // outWidth and outHeight are not used; the result always matches the source size.
        return roundCrop(pool, toTransform)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {

    }

    private fun roundCrop(pool: BitmapPool, source: Bitmap): Bitmap{
        var result = pool.get(source.width, source.height, Bitmap.Config.ARGB_8888)
        if(result == null){
            result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        }
        val canvas = Canvas(result)
        val paint = Paint()
        // The clamped shader fills the rounded rectangle with the source pixels; outside the
        // rounded corners, a newly created bitmap stays transparent.
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true
        val rectF = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat())
        canvas.drawRoundRect(rectF, radius, radius, paint)
        return result
    }
}
