/*
 * Runs a three-step header in which each step has a circle, a text and a title, with a shared
 * progress bar and pointer triangle. The first circle is filled at inflation. changeStep recolors
 * the later steps' texts, titles and circles, then passes the same number to the progress and
 * triangle views, which draw nothing outside 1 to 3.
 */
package com.gc.client.mine.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.gc.client.R

class RegisterStepView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    private lateinit var text1: TextView
    private lateinit var text2: TextView
    private lateinit var text3: TextView
    private lateinit var title1: TextView
    private lateinit var title2: TextView
    private lateinit var title3: TextView
    private lateinit var circle1: StepCircleView
    private lateinit var circle2: StepCircleView
    private lateinit var circle3: StepCircleView
    private lateinit var triangleView: StepTriangleView
    private lateinit var progressView: StepProgressView

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_view_register_step, this, true)
        circle1 = findViewById(R.id.step_circle_1)
        // Step 1 is always shown as reached, since changeStep never clears this circle.
        circle1.showStemCircle(true)
        circle2 = findViewById(R.id.step_circle_2)
        circle3 = findViewById(R.id.step_circle_3)
        text1 = findViewById(R.id.step_text_1)
        text2 = findViewById(R.id.step_text_2)
        text3 = findViewById(R.id.step_text_3)
        title1 = findViewById(R.id.step_title_1)
        title2 = findViewById(R.id.step_title_2)
        title3 = findViewById(R.id.step_title_3)
        progressView = findViewById(R.id.step_progress)
        triangleView = findViewById(R.id.step_triangle)
    }


    /**
     * Step 1 greys steps 2 and 3, and step 2 highlights step 2 and greys step 3. Step 3 only
     * highlights step 3 and leaves step 2 as the last call set it, so going straight from 1 to 3
     * keeps step 2 grey.
     */
    fun changeStep(step: Int) {
        if (step == 1) { //第1步
            text2.setTextColor(resources.getColor(R.color.step_text_gray))
            title2.setTextColor(resources.getColor(R.color.step_text_gray))
            circle2.showStemCircle(false)

            text3.setTextColor(resources.getColor(R.color.step_text_gray))
            title3.setTextColor(resources.getColor(R.color.step_text_gray))
            circle3.showStemCircle(false)
        }
        if (step == 2) { //第2步
            text2.setTextColor(resources.getColor(R.color.white))
            title2.setTextColor(resources.getColor(R.color.black))
            circle2.showStemCircle(true)

            text3.setTextColor(resources.getColor(R.color.step_text_gray))
            title3.setTextColor(resources.getColor(R.color.step_text_gray))
            circle3.showStemCircle(false)
        }
        if (step == 3) { //第3步
            text3.setTextColor(resources.getColor(R.color.white))
            title3.setTextColor(resources.getColor(R.color.black))
            circle3.showStemCircle(true)
        }

        // These calls run for any value, so an unknown step leaves the labels unchanged but
        // empties the bar and triangle.
        progressView.changeStep(step)
        triangleView.changeStep(step)
    }

    /**
     * Only the titles of steps 2 and 3 can be renamed.
     */
    fun setTitle3(text: String) {
        title3.text = text
    }

    fun setTitle2(text: String) {
        title2.text = text
    }
}
