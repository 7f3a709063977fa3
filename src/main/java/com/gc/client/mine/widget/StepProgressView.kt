/*
 * Draws a horizontal bar split into three equal segments, blue up to the middle of the current
 * step's segment with a rounded cap there, and grey beyond. changeStep stores the step and
 * redraws.
 */
package com.gc.client.mine.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.gc.client.R

class StepProgressView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {

    private val stepMax = 4
    private val paint: Paint
    private val bgColor: Int
    private val progressColor: Int

    private var step = 1
    private var density = 3f
    private var rectF = RectF()

    init {
        paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        bgColor = resources.getColor(R.color.step_progress_bg)
        progressColor = resources.getColor(R.color.blue)
        density = resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (width == 0) return
        // Only steps 1 to 3 are drawn, and any other value leaves the view empty.
        if (step < 1 || step >= stepMax) return

        // The fill ends at the center of the step's segment. With width 300, step 1 ends at 50,
        // step 2 at 150 and step 3 at 250.
        val x = width * 1f / (stepMax - 1) * (step - 1) + width * 1f / 2 / (stepMax - 1)
        paint.color = bgColor
        canvas?.drawRect(x, 0f, width.toFloat(), height.toFloat(), paint)
        paint.color = progressColor
        canvas?.drawRect(0f, 0f, x, height.toFloat(), paint)

        val radius = height * 1f / 2
        rectF.left = x - radius
        rectF.right = x + radius
        rectF.top = 0f
        rectF.bottom = height.toFloat()
        // A 180-degree sweep clockwise from the top draws the right half of a circle as tall as
        // the bar, centered at x, which rounds the blue end.
        canvas?.drawArc(rectF, 270f, 180f, true, paint)
    }

    fun changeStep(step: Int) {
        this.step = step
        invalidate()
    }

}
