/*
 * Draws a white upward triangle with a 20dp base whose horizontal position follows the current
 * step. changeStep stores the step and redraws.
 */
package com.gc.client.mine.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.gc.client.R

class StepTriangleView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {

    private val stepMax = 4
    private val paint: Paint
    private val path: Path
    private val bgColor: Int
    private var density = 3f

    private var step = 1

    init {
        paint = Paint()
        path = Path()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        bgColor = resources.getColor(R.color.white)
        density = resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (width == 0) return
        // Steps outside 1 to 3 draw nothing.
        if (step < 1 || step >= stepMax) return

        val length = 20 * density
        // The width left over after the triangle is split into three gaps, and the triangle starts
        // at one gap times (step - 1). With width 320 and density 2, the base is 40 and a gap is
        // about 93.3, so step 2 spans 93.3 to 133.3 with its apex at 113.3.
        val spacing = (width - length) * 1f / (stepMax - 1)
        val x = spacing * (step - 1)
        paint.color = bgColor
        path.reset()// 重置
        path.moveTo(x, height.toFloat())// 此点为多边形的起点
        path.lineTo(x + length, height.toFloat())
        path.lineTo(x + length / 2, 0f)
        path.lineTo(x, height.toFloat())
        path.close()
        canvas?.drawPath(path, paint)
    }

    fun changeStep(step: Int) {
        this.step = step
        invalidate()
    }

}
