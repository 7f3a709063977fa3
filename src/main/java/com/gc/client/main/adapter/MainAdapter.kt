/*
 * Keeps a list of names and a map from name to department entities for a RecyclerView, and
 * inflates the department item layout for each view holder it creates; refreshData swaps in both
 * collections together and asks the list to redraw.
 */
package com.gc.client.main.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.gc.client.R
import com.gc.client.main.entity.DepartmentEntity

class MainAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until refreshData is first called.
     */
    private var departmentMap: Map<String, List<DepartmentEntity>>? = null
    private var nameList: List<String>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.layout_main_department_item,parent,false)
        return ItemHolder(v)
    }

    override fun getItemCount() = 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }

    /**
     * Stores the caller's list and map references as given, without copying them, then reports a
     * full data-set change so every visible row is rebound.
     */
    fun refreshData(nameList: List<String>, departmentMap: Map<String, List<DepartmentEntity>>) {
        this.nameList = nameList
        this.departmentMap = departmentMap
        notifyDataSetChanged()
    }

    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindData(department: DepartmentEntity) {

        }
    }
}
