/*
 * Fills a downward-pointing triangle in the down_triangle color, with its base across the whole
 * top edge and its apex at the bottom center.
 */
package com.gc.client.mine.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.gc.client.R

class DownTriangleView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {

    private val paint: Paint
    private val path : Path
    private val bgColor: Int

    init {
        paint = Paint()
        path = Path()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        bgColor = resources.getColor(R.color.down_triangle)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Nothing is drawn before layout gives the view a width.
        if (width == 0) return

        val width = width.toFloat()
        paint.color = bgColor
        path.reset()
        path.moveTo(0f, 0f)// 此点为多边形的起点
        path.lineTo(width, 0f)
        // With width 100 and height 20, the apex lands at (50, 20).
        path.lineTo(width / 2, height.toFloat())
        path.lineTo(0f, 0f)
        path.close()
        canvas?.drawPath(path, paint)
    }

}
