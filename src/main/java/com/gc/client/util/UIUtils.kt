/*
 * Screen helpers. A static call makes an activity's status bar transparent, with dark icons and
 * content drawn beneath it. A single shared instance caches display width, height, density and
 * status bar height once init is called with a Context. The cached fields stay at zero until init
 * runs.
 */
package com.gc.client.util

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager

class UIUtils {
    
    companion object {
        private const val TAG: String = "UIUtils"
        private val instance: UIUtils = UIUtils()

        /**
         * Always returns the one object created with the companion, so values stored by init are
         * seen by every caller.
         */
        fun instance(): UIUtils {
            return instance
        }

        fun transparencyBar(activity: Activity) {
            val window = activity.window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            // The light status bar flag gives dark icons over the transparent bar.
            // LAYOUT_FULLSCREEN lets the layout extend under the bar, so content may need top
            // padding such as statusBarHeight.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    var screenWidthPixel: Int = 0
    var screenHeightPixel: Int = 0
    var screenDensity: Float = 0f
    var statusBarHeight: Int = 0

    fun init(context: Context) {
        val metrics: DisplayMetrics = context.resources.displayMetrics
        screenWidthPixel = metrics.widthPixels
        screenHeightPixel = metrics.heightPixels
        screenDensity = metrics.density
        statusBarHeight = getStatusHeight(context)
        Log.e(TAG, "init: statusBarHeight = $statusBarHeight" + "  density = " + screenDensity)
    }

    fun getStatusHeight(context: Context): Int {
        // Stays -1 if any step of the reflective lookup throws, so a negative result means the
        // height is unknown.
        var statusHeight: Int = -1
        try {
            // Status bar height is read from the hidden internal dimension resource
            val clazz = Class.forName("com.android.internal.R\$dimen")
            val `object` = clazz.newInstance()
            // The field value is the resource id, read from a fresh instance and parsed from its
            // string form; it is then converted to whole pixels by getDimensionPixelOffset.
            val resId = clazz.getField("status_bar_height")[`object`].toString().toInt()
            statusHeight = context.resources.getDimensionPixelOffset(resId)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return statusHeight
    }
}
