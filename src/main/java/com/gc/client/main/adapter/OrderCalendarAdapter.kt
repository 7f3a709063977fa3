/*
 * Drives a calendar grid of DayEntity cells that highlights today and one selected day, and shows
 * a dot on fast-order days. The adapter owns the selection (selectMonth and selectDay), and each
 * holder's click listener writes to it directly. After each change the adapter notifies a full
 * data-set change, so every cell is rebound against the same today and selection values.
 * refreshDayList must run before anything is shown, and the listener passed to setCallback hears
 * about taps that select a day or cancel the selection.
 */
package com.gc.client.main.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gc.client.R
import com.gc.client.entity.DayEntity
import com.gc.client.entity.ScheduleTimeEntity

class OrderCalendarAdapter : RecyclerView.Adapter<OrderCalendarAdapter.ItemHolder>() {

    companion object {
        private const val TAG = "OrderCalendarAdapter"
    }

    private val dayList = ArrayList<DayEntity>()
    private var callback: DateSelectCallback? = null

    /**
     * Holds a day-of-month number only and is compared with DayEntity.day alone, so month plays no
     * part in the today match; -1 means unset.
     */
    private var today = -1
    /**
     * Month and day together identify the selection; -1 in both means nothing is selected.
     */
    private var selectDay = -1
    private var selectMonth = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.layout_calendar_item,parent,false)
        return ItemHolder(v, this)
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val entity = dayList[position]
        holder.bindData(entity, today, selectDay, selectMonth)
    }

    override fun getItemCount(): Int {
        return dayList.size
    }

    /**
     * Replaces every cell and records today, but keeps the current selection, so a day with the
     * same month and day in the new list still shows as selected.
     */
    fun refreshDayList(list: List<DayEntity>, today: Int) {
        this.today = today
        dayList.clear()
        dayList.addAll(list)
        notifyDataSetChanged()
    }

    fun setCallback(callback: DateSelectCallback) {
        this.callback = callback
    }

    /**
     * Clears the selection without calling the callback, unlike tapping the selected cell a second
     * time.
     */
    fun cancelSelect() {
        selectMonth = -1
        selectDay = -1
        notifyDataSetChanged()
    }

    /**
     * Keeps the adapter so the click listener can read and change the shared selection and reach
     * the callback.
     */
    class ItemHolder(itemView: View, val adapter: OrderCalendarAdapter) : RecyclerView.ViewHolder(itemView) {
        private val bgView: View = itemView.findViewById(R.id.calendar_day_bg)
        private val dayText: TextView = itemView.findViewById(R.id.calendar_day)
        private val pointView: View = itemView.findViewById(R.id.calendar_point)

        /**
         * The last bound cell, read by the click listener; while it is null, taps do nothing.
         */
        private var entity: DayEntity? = null

        init {
            bgView.setOnClickListener {
                entity?.let {
                    if (it.valid) {
                        // Taps on cells that are not valid are ignored. Tapping the cell that is
                        // already selected clears the selection, and tapping any other cell
                        // replaces the selection. In both cases the callback fires before the
                        // selection fields change.
                        if (adapter.selectMonth == it.month && adapter.selectDay == it.day) {
                            adapter.callback?.onDataCancelCallback()
                            adapter.selectMonth = -1
                            adapter.selectDay = -1
                            adapter.notifyDataSetChanged()
                        } else {
                            adapter.callback?.onDataSelectCallback(it.year, it.month, it.day, it.week, it.fastOrder, it.timeArray)
                            adapter.selectMonth = it.month
                            adapter.selectDay = it.day
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }

        fun bindData(entity: DayEntity, today: Int, selectDay: Int, selectMonth: Int) {
            this.entity = entity

            // bg
            when {
                // Selection takes priority over today, so a selected cell for today gets the
                // selected background.
                entity.day == selectDay && entity.month == selectMonth -> {
                    bgView.setBackgroundResource(R.drawable.calendar_day_select_bg)
                }
                entity.day == today -> {
                    bgView.setBackgroundResource(R.drawable.calendar_day_curr_bg)
                }
                else -> {
                    // Clearing is needed because holders are recycled and could otherwise keep a
                    // previous cell's background.
                    bgView.setBackgroundDrawable(null)
                }
            }

            // color
            when {
                // Selected cells get white text even when not valid; otherwise text is black for
                // valid cells and gray for the rest.
                entity.day == selectDay && entity.month == selectMonth -> {
                    dayText.setTextColor(itemView.resources.getColor(R.color.white))
                }
                entity.valid -> {
                    dayText.setTextColor(itemView.resources.getColor(R.color.black))
                }
                else -> {
                    dayText.setTextColor(itemView.resources.getColor(R.color.calendar_text_gray))
                }
            }

            dayText.text = entity.day.toString()

            // point
            if (entity.fastOrder) {
                // The fast-order dot is hidden on the selected cell.
                pointView.visibility = when {
                    entity.day == selectDay && entity.month == selectMonth -> View.GONE
                    else -> View.VISIBLE
                }
            } else {
                pointView.visibility = View.GONE
            }
        }
    }

    interface DateSelectCallback {
        /**
         * isFast defaults to false, and list is whatever timeArray the tapped cell holds, which
         * may be null.
         */
        fun onDataSelectCallback(year: Int, month: Int, day: Int, week: Int, isFast: Boolean = false, list: List<ScheduleTimeEntity>?)
        fun onDataCancelCallback()
    }
}
