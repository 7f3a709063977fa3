/*
 * Draws a white disc as wide as the view, and once the step is marked reached, a blue disc inset
 * by 3dp on top of it. showStemCircle turns that inner disc on or off and redraws.
 */
package com.gc.client.mine.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.gc.client.R

class StepCircleView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {

    private val paint: Paint
    private val bgColor: Int
    private val circleColor: Int

    /**
     * Replaced with the real display density in init.
     */
    private var density = 3f
    private var showStepCircle = false

    init {
        paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        bgColor = resources.getColor(R.color.white)
        circleColor = resources.getColor(R.color.blue)
        density = resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (width == 0) return

        // Center and radius both come from the width, so the disc fits a square view. With width
        // 40 and density 2, the outer radius is 20 and the inner radius is 14.
        val x = width * 1f / 2
        paint.color = bgColor
        canvas?.drawCircle(x, x, x, paint)
        if (showStepCircle) {
            paint.color = circleColor
            canvas?.drawCircle(x, x, x - 3 * density, paint)
        }
    }

    /**
     * 显示步数圆点
     */
    fun showStemCircle(show: Boolean) {
        showStepCircle = show
        invalidate()
    }

}
