/*
 * Renders one home-page row of up to three department cells, each with an SVG icon loaded through
 * SvgLoader and a category name, and opens DepartmentActivity with the tapped department's id and
 * category. bindData fills the cells left to right, appends each non-null entity to entityList and
 * registers this view as click listener only on cells that received data. onClick then maps the
 * clicked cell back to its entity in entityList. The row's divider line is hidden when the row is
 * flagged as the last one.
 */
package com.gc.client.main.widget

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.gc.client.R
import com.gc.client.main.entity.DepartmentEntity
import com.gc.client.main.ui.DepartmentActivity
import com.gc.client.util.svg.SvgLoader

/**
 * 首页科室展示view，用于展示一行3个科室
 */
class DepartmentItemView(context: Context) : RelativeLayout(context), View.OnClickListener {

    companion object {
        private const val TAG = "DepartmentItemView"
    }

    /**
     * Cell data in append order. onClick reads index 0 and 1 for the first and second cells, and
     * the last entry for the third, which may sit at index 1 when the second cell is empty.
     */
    private val entityList = ArrayList<DepartmentEntity>()

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_home_department_item, this, true)
    }

    /**
     * Cells without data never get a listener, so only bound cells reach these branches.
     */
    override fun onClick(v: View?) {
        if (v == null) return
        when (v.id) {
            R.id.home_department_item_first -> {
                DepartmentActivity.startActivity(
                    entityList[0].id.toString(),
                    entityList[0].category,
                    context
                )
            }
            R.id.home_department_item_second -> {
                DepartmentActivity.startActivity(
                    entityList[1].id.toString(),
                    entityList[1].category,
                    context
                )
            }
            // Example: bindData(a, null, c) stores [a, c]; the third cell then resolves to c
            // through last(), whereas index 2 would be out of range.
            R.id.home_department_item_third -> {
                DepartmentActivity.startActivity(
                    entityList.last().id.toString(),
                    entityList.last().category,
                    context
                )
            }
        }
    }

    fun bindData(
        entity1: DepartmentEntity,
        entity2: DepartmentEntity?,
        entity3: DepartmentEntity?,
        lastItem: Boolean = false
    ) {
        // entity1 is appended before the icon check, so if the first icon view is missing the list
        // still holds it while no cell is wired and the other cells stay unbound.
        entityList.add(entity1)
        val icon1: ImageView? = findViewById(R.id.home_department_item_first_icon)
        val name1: TextView = findViewById(R.id.home_department_item_first_name)
        if (icon1 != null) {
            SvgLoader.loadSvg(context, entity1.iconPath, icon1)
        } else {
            Log.e(TAG, "bindData: icon1 is null")
            return
        }
        name1.text = entity1.category
        findViewById<View>(R.id.home_department_item_first).setOnClickListener(this)
        if (entity2 != null) {
            entityList.add(entity2)
            val icon2: ImageView = findViewById(R.id.home_department_item_second_icon)
            val name2: TextView = findViewById(R.id.home_department_item_second_name)
            SvgLoader.loadSvg(context, entity2.iconPath, icon2)
            name2.text = entity2.category
            findViewById<View>(R.id.home_department_item_second).setOnClickListener(this)
        }
        if (entity3 != null) {
            entityList.add(entity3)
            val icon3: ImageView = findViewById(R.id.home_department_item_third_icon)
            val name3: TextView = findViewById(R.id.home_department_item_third_name)
            SvgLoader.loadSvg(context, entity3.iconPath, icon3)
            name3.text = entity3.category
            findViewById<View>(R.id.home_department_item_third).setOnClickListener(this)
        }
        // lastItem defaults to false, so the divider stays visible unless the caller marks the
        // final row.
        if (lastItem) {
            findViewById<View>(R.id.home_department_item_line).visibility = View.GONE
        }
    }
}
