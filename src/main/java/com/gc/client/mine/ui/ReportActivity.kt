/*
 * Shows a vertical list backed by a ReportAdapter on the report screen, using the layout that
 * getLayoutId returns.
 */
package com.gc.client.mine.ui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.gc.client.R
import com.gc.client.common.BaseActivity
import com.gc.client.mine.adapter.ReportAdapter

class ReportActivity : BaseActivity() {
    private lateinit var adapter: ReportAdapter
    private lateinit var recyclerView:RecyclerView

    override fun initView() {
        recyclerView = findViewById(R.id.report_recycler_view)
    }

    /**
     * This reads recyclerView, so initView must have run first; the adapter is created here with
     * no arguments.
     */
    override fun initData() {
        val layoutManager=LinearLayoutManager(this)
        layoutManager.orientation=LinearLayoutManager.VERTICAL
        recyclerView.layoutManager=layoutManager
        adapter= ReportAdapter()
        recyclerView.adapter=adapter
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_report
    }
}
