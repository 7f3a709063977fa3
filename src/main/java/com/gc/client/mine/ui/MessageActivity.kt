/*
 * Lists messages in a vertical RecyclerView backed by a MessageAdapter built with no arguments.
 * initView only finds the list and initData attaches the layout manager and adapter, so initData
 * relies on initView having run first.
 */
package com.gc.client.mine.ui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gc.client.R
import com.gc.client.common.BaseActivity
import com.gc.client.mine.adapter.MessageAdapter

class MessageActivity : BaseActivity() {

    private lateinit var adapter: MessageAdapter
    private lateinit var recyclerView: RecyclerView

    override fun getLayoutId(): Int {
        return R.layout.activity_message
    }

    override fun initView() {
        recyclerView = findViewById(R.id.message_recycler_view)
    }

    override fun initData() {
        val lm = LinearLayoutManager(this)
        lm.orientation = RecyclerView.VERTICAL
        recyclerView.layoutManager = lm

        adapter = MessageAdapter()
        recyclerView.adapter = adapter
    }

}
