/*
 * Draws a filled panel whose top edge sits 20dp down, with a curved bump rising over a 50dp-wide
 * centre section, then strokes that top edge as a 1px line in a second colour. Both paths are
 * rebuilt from the current size on every draw.
 */
package com.gc.client.main.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.gc.client.R

class HomeLineView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {
    private val path = Path()
    private val linePath = Path()
    private val paint: Paint = Paint()
    private val linePaint = Paint()
    private var density = context.resources.displayMetrics.density
    private var midWidth : Float = 50 * density
    init {
        paint.isAntiAlias = true
        paint.color = context.resources.getColor(R.color.common_bg)
        paint.style = Paint.Style.FILL

        linePaint.strokeWidth = 1f
        linePaint.color = context.resources.getColor(R.color.home_bottom_line)
        linePaint.isAntiAlias = true
        linePaint.style = Paint.Style.STROKE
    }

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)

        if (width == 0) return

        // Views with zero width or less than 8dp of height get only the default View drawing.
        if (height < (8 * density)) return

        val width = width * 1.0f
        val height = height * 1.0f
        val middleLoc = width / 2.0f
        val middleLeftLoc = middleLoc - midWidth / 2.0f
        val middleRightLoc = middleLoc + midWidth / 2.0f

        val topHeight = 20 * density

        path.reset()
        path.moveTo(0f, topHeight)
        path.lineTo(middleLeftLoc, topHeight)
        // Because the control point is at y=0, the curve peaks halfway, at topHeight/2. With
        // density 2 and width 360, topHeight is 40 and the curve runs from x=130 to x=230,
        // reaching y=20 at x=180.
        path.quadTo(middleLoc, 0f, middleRightLoc, topHeight)
        path.lineTo(width, topHeight)
        path.lineTo(width, height)
        path.lineTo(0f, height)
        path.lineTo(0f, topHeight)
        path.close()

        canvas?.drawPath(path, paint)

        linePath.reset()
        linePath.moveTo(0f, 0f + topHeight)
        linePath.lineTo(middleLeftLoc, 0f + topHeight)
        linePath.quadTo(middleLoc, 0f, middleRightLoc, 0f + topHeight)
        // The new contour starts where the curve ended and continues to the right edge. The stroke
        // runs only along the top edge and never down the sides.
        linePath.moveTo(middleRightLoc, 0f + topHeight)
        linePath.lineTo(width, 0f + topHeight)
        linePath.close()

        canvas?.drawPath(linePath, linePaint)

    }
}
