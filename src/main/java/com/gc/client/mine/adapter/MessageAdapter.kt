/*
 * Lays out a message list as a header followed by message rows, reusing one cached header holder
 * that binds no data.
 */
package com.gc.client.mine.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.gc.client.R
import com.gc.client.entity.MessageEntity

/**
 * Position 0 is the header; each entry of messageList adds one row after it.
 */
class MessageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only its size is read, in getItemCount.
     */
    private val messageList = ArrayList<MessageEntity>()

    private var headerHolder: HeaderHolder? = null

    /**
     * The first call inflates layout_message_header and caches the holder, and later calls return
     * that same instance.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (null == headerHolder) {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.layout_message_header, parent, false)
            headerHolder = HeaderHolder(view)
            return headerHolder!!
        }
        return headerHolder!!
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return 0
        }
        return 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

    }

    override fun getItemCount(): Int {
        return messageList.size + 1
    }

    class HeaderHolder(
        val itemView: View
    ) : RecyclerView.ViewHolder(itemView)

}
