/*
 * Inflates the fast-order title layout into this LinearLayout and sets the given title on its text
 * view once at construction; nothing offers a way to change it afterwards.
 */
package com.gc.client.main.widget

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.gc.client.R

class FastOrderTitleView(context: Context, title: String) : LinearLayout(context) {

    private val titleText: TextView

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_order_fast_title, this, true)
        titleText = findViewById(R.id.fast_order_title_text)
        titleText.text = title
    }
}
