/*
 * Fills the whole view with the common background color except for a trapezoid notch cut into the
 * top edge, rebuilding the path from the current size on each draw.
 */
package com.gc.client.main.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.gc.client.R

//医生背景，顶部中间凹进一个梯形
class DoctorBorderView(
    context: Context,
    attributeSet: AttributeSet
) : View(context, attributeSet) {

    private val paint = Paint()
    private val path = Path()
    private var density = 3f

    init {
        paint.isAntiAlias = true
        paint.color = resources.getColor(R.color.common_bg)
        paint.style = Paint.Style.FILL
        density = resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (width == 0) {
            return
        }
        path.reset()
        // Example: at density 3, width 600 and height 100, the outline runs from (0,0) down to
        // (150,50), across to (450,50) and up to (600,0); height / 2 is integer division, so an
        // odd height rounds topY down.
        val triangleWidth = 50 * density
        val topY = 1f * (height / 2)
        val triEndX = width - triangleWidth
        path.moveTo(0f, 0f)
        path.lineTo(triangleWidth, topY)
        path.lineTo(triEndX, topY)
        path.lineTo(width.toFloat(), 0f)
        path.lineTo(width.toFloat(), height.toFloat())
        path.lineTo(0f, height.toFloat())
        path.lineTo(0f, 0f)
        path.close()
        canvas?.drawPath(path, paint)
    }
}
