/*
 * Draws a video seek bar: a thin white track with rounded ends and a white thumb circle, with
 * progress kept as an integer from 0 to 100. A drag counts only if it begins within 10dp of the
 * thumb. While it lasts, moves report live progress to a VideoProgressListener and draw the thumb
 * at the finger, and lifting or cancelling stores the final progress. Outside a drag the thumb is
 * drawn from progress, which setProgress clamps before redrawing.
 */
package com.gc.client.main.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

class VideoProgressBar(context: Context, attributeSet: AttributeSet) :
    View(context, attributeSet) {

    private val rectF = RectF()
    private val paint = Paint()
    /**
     * Replaced in init by the display density, so all sizes below are dp values turned into
     * pixels.
     */
    private var density = 3f
    private var radius = 0f //圆的半径
    private var bgH = 0f //背景条的高度
    private var bgRadius = 0f //背景条两端圆半径大小
    private var progressW = 0f  //进度条可滑动的总宽度
    private var progress = 0    //操作后的进度
    /**
     * Read by onDraw only while touchValid is true.
     */
    private var currX = 0f  //用户操作时当前的X坐标
    private var touchValid = false  //用户操作是否有效（点按在进度圆点上）
    private var listener: VideoProgressListener? = null

    init {
        paint.isAntiAlias = true
        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL
        density = context.resources.displayMetrics.density
        radius = 8 * density
        bgH = 3 * density
        bgRadius = bgH / 2
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (width == 0) {
            return
        }
        // Track ends are inset by the thumb radius so the thumb stays inside the view; e.g. width
        // 300px at density 3 gives radius 24, a track from 24 to 276 and progressW 252.
        val left = radius
        val right = width - radius
        val centerY = height / 2f
        // Track geometry is computed on the first draw and again whenever the width changes.
        if (rectF.right != right) {    //第一次展示或宽度变化时
            rectF.left = left
            rectF.right = right

            rectF.top = height / 2 - bgH / 2
            rectF.bottom = height / 2 + bgH / 2
            progressW = width - radius * 2
        }
        canvas?.apply {
            drawCircle(left, centerY, bgRadius, paint)
            drawCircle(right, centerY, bgRadius, paint)
            drawRect(rectF, paint)

            // During a drag the thumb follows the finger, clamped to the track; otherwise progress
            // 50 with progressW 252 puts it at 50 * 252 / 100 + 24 = 150.
            var currW = currX
            if (touchValid) {
                if (currW < radius) {
                    currW = radius
                } else if (currW > radius + progressW) {
                    currW = radius + progressW
                }
            } else {
                currW = progress * progressW / 100 + radius
            }
            drawCircle(currW, centerY, radius, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.apply {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    Log.e("TAG", "onTouchEvent: ACTION_DOWN")
                    //点按位置X坐标在进度圆点±10dp范围内 点按有效
                    touchValid =
                        abs(radius + progress * progressW / 100 - event.x) < 10 * density
                    // beforeProgressChange fires only for a touch on the thumb, carrying the
                    // progress held before the drag.
                    if (touchValid) listener?.beforeProgressChange(progress)
                }
                MotionEvent.ACTION_MOVE -> {
                    // A touch that did not start on the thumb moves nothing.
                    if (!touchValid) return true
                    // Maps the finger position onto 0..100 along the track, e.g. x 150 gives (150
                    // - 24) / 252 * 100 = 50.
                    var currProgress = (event.x - radius) / progressW * 100
                    if (currProgress > 100) currProgress = 100f
                    else if (currProgress < 0) currProgress = 0f
                    // Only the listener hears live values; progress itself stays unchanged until
                    // the finger lifts or the gesture is cancelled.
                    listener?.onProgressChange(currProgress.toInt())
                    currX = event.x
                    invalidate()
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    if (!touchValid) return true
                    touchValid = false
                    var currProgress = (event.x - radius) / progressW * 100
                    if (currProgress > 100) currProgress = 100f
                    else if (currProgress < 0) currProgress = 0f
                    // Taken from the final touch position, so the stored progress equals the value
                    // passed to afterProgressChange.
                    progress = currProgress.toInt()
                    listener?.afterProgressChange(currProgress.toInt())
                }

            }
        }
        // Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
        // coming to this view.
        return true
    }

    fun setProgressListener(listener: VideoProgressListener) {
        this.listener = listener
    }

    /**
     * Clamps to 0..100; while touchValid is true onDraw places the thumb from currX and ignores
     * this value.
     */
    fun setProgress(progress: Int) {
        if (progress < 0) {
            this.progress = 0
        } else if (progress > 100) {
            this.progress = 100
        } else {
            this.progress = progress
        }
        invalidate()
    }


    /**
     * For one drag the calls come as beforeProgressChange, then onProgressChange on each move,
     * then afterProgressChange.
     */
    interface VideoProgressListener {
        fun beforeProgressChange(progress: Int)
        fun onProgressChange(progress: Int)
        fun afterProgressChange(progress: Int)
    }
}
