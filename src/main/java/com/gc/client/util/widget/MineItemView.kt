/*
 * Menu row view that inflates an image, a label and a divider line into itself and sets them from
 * the MineItem XML attributes.
 */
package com.gc.client.util.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.gc.client.R

class MineItemView: RelativeLayout {
    private lateinit var img: ImageView
    private lateinit var text: TextView
    private lateinit var line: View
    /**
     * Only the attribute constructor exists, so the view is created from XML layouts; with
     * attachToRoot true, inflate returns this view, so the lookups search its new children.
     */
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_view_mine_item, this, true).let {
            img = it.findViewById(R.id.mine_item_img)
            text = it.findViewById(R.id.mine_item_text)
            line = it.findViewById(R.id.mine_item_line)
        }
        context.obtainStyledAttributes(attrs, R.styleable.MineItem).apply {
            // A resource id of -1 marks an unset attribute and leaves the layout's default text or
            // image.
            getResourceId(R.styleable.MineItem_itemText, -1).let {
                if(it != -1) {
                    text.text = this@MineItemView.resources.getString(it)
                }
            }
            getResourceId(R.styleable.MineItem_itemImage, -1).let {
                if(it != -1) {
                    img.setImageResource(it)
                }
            }
            getBoolean(R.styleable.MineItem_hideLine, false).let {
                if(it) {
                    line.visibility = View.GONE
                }
            }
            // Returns the TypedArray once all three attributes are read.
            recycle()
        }
    }
}
