/*
 * ScrollView that passes each new vertical scroll offset to the single listener set through
 * setScrollChangedListener.
 */
package com.gc.client.util.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

class HomeScrollView(context: Context, attributeSet: AttributeSet): ScrollView(context, attributeSet) {

    companion object{
        private const val TAG = "HomeScrollView"
    }

    private var listener: ScrollChangedListener ?= null

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Only the new top offset is passed on; nothing happens while no listener is set.
        listener?.onScrollChanged(t)
    }

    fun setScrollChangedListener(listener: ScrollChangedListener){
        this.listener = listener
    }

    interface ScrollChangedListener{
        fun onScrollChanged(t: Int)
    }
}
