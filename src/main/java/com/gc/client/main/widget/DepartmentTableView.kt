/*
 * Three-tab header where each tab is a text label with an underline, and a tap reports the tab's
 * position 0 to 2 to a DepartmentTableCallback without restyling anything. Highlighting is done
 * only by selectTable, which recolors the labels and shows just the selected underline. textList
 * and lineList hold the views in tab order, so one index addresses a label and its underline
 * together.
 */
package com.gc.client.main.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.gc.client.R

class DepartmentTableView(context: Context) : RelativeLayout(context),View.OnClickListener {

    private var callback : DepartmentTableCallback ?= null

    /**
     * Starts at 0, so selectTable(0) before any other selection returns at once and leaves the
     * inflated styling as is.
     */
    private var currIndex = 0

    interface DepartmentTableCallback {
        fun onTableSelect(index: Int)
    }

    companion object {
        private const val TAG = "DepartmentItemView"
    }

    private lateinit var text1 : TextView
    private lateinit var text2 : TextView
    private lateinit var text3 : TextView
    private val textList = mutableListOf<TextView>()
    private lateinit var line1 : View
    private lateinit var line2 : View
    private lateinit var line3 : View
    private val lineList = mutableListOf<View>()

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_view_department_table, this, true)
        text1 = findViewById(R.id.department_table_text1)
        text2 = findViewById(R.id.department_table_text2)
        text3 = findViewById(R.id.department_table_text3)
        textList.add(text1)
        textList.add(text2)
        textList.add(text3)
        line1 = findViewById(R.id.department_table_line1)
        line2 = findViewById(R.id.department_table_line2)
        line3 = findViewById(R.id.department_table_line3)
        lineList.add(line1)
        lineList.add(line2)
        lineList.add(line3)
        text1.setOnClickListener(this)
        text2.setOnClickListener(this)
        text3.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.department_table_text1 -> {
                callback?.onTableSelect(0)
            }
            R.id.department_table_text2 -> {
                callback?.onTableSelect(1)
            }
            R.id.department_table_text3 -> {
                callback?.onTableSelect(2)
            }
        }
    }

    /**
     * Selecting the current index again is a no-op. The loop visits indices 0, 1 and 2; e.g.
     * selectTable(2) gives text3 the select color, shows line3 and hides line1 and line2.
     */
    fun selectTable(index: Int){
        if (index == currIndex)
            return
        currIndex = index
        var i = 0
        do {
            val itemText = textList[i]
            val itemLine = lineList[i]
            if (i == currIndex) {
                itemText.setTextColor(resources.getColor(R.color.home_department_title_select))
                itemLine.visibility = View.VISIBLE
            } else {
                itemText.setTextColor(resources.getColor(R.color.home_department_title_normal))
                itemLine.visibility = View.GONE
            }
            i++
        } while (i <= 2)
    }

    fun setDepartmentTableCallback(callback: DepartmentTableCallback) {
        this.callback = callback
    }
}
