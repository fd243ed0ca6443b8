package com.caldefen.android.plyo.networking

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

import com.squareup.picasso.Transformation

/**
 * Crops a loaded image to a circle: the centred square of the image's shorter side, with
 * everything outside the inscribed circle left transparent.
 */
class CircleTransform : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2

        val squared = Bitmap.createBitmap(source, x, y, size, size)
        // Picasso requires the source to be recycled when a new bitmap is returned
        if (squared != source) {
            source.recycle()
        }

        val config = squared.config ?: Bitmap.Config.ARGB_8888
        val circle = Bitmap.createBitmap(size, size, config)

        val canvas = Canvas(circle)
        val paint = Paint()
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true

        val radius = size / 2f
        canvas.drawCircle(radius, radius, radius, paint)

        squared.recycle()
        return circle
    }

    override fun key(): String {
        return "circle"
    }
}
