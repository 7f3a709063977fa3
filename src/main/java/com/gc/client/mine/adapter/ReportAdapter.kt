/*
 * Backs a report list with a RecyclerView adapter whose only holder type is HeaderHolder. That
 * holder is inflated from layout_report_header on first use and then cached in headerHolder, and
 * the item count adds that header to reportList's size.
 */
package com.gc.client.mine.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.gc.client.R
import com.gc.client.mine.entity.ReportEntity

import java.util.ArrayList

/**
 * Lays out one header row ahead of the entries in reportList.
 */
class ReportAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var headerHolder: HeaderHolder? = null
    private val reportList = ArrayList<ReportEntity>()
    /**
     * viewType is never checked. The first call inflates and caches the header, and each later
     * call returns that same holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val headerHolder = this.headerHolder
        if (headerHolder == null) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_report_header, parent, false)
            val holder = HeaderHolder(view)
            this.headerHolder = holder
            return holder
        } else {

            return headerHolder
        }
    }

    override fun getItemCount(): Int {
        // The extra 1 is the header, so the count is 1 even when reportList is empty.
        return reportList.size + 1
    }

    /**
     * Types 0 and 1 are reported here, but onCreateViewHolder builds the header for both.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) return 0
        return 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

    }


    class HeaderHolder(val itemView: View) : RecyclerView.ViewHolder(itemView) {

    }


}
