/*
 * Shows a two-month booking calendar: the current month and the next, each as a 42-cell grid with
 * leading and trailing days taken from the neighbouring months. Construction inflates the layout
 * and runs initData once, which works out the weekday of each month's first day and fills both
 * DayEntity lists. The two header buttons switch the single shared adapter between the two lists,
 * guarded by the showCurrMonth flag. refreshSchedule later marks days in both lists from schedule
 * entries and asks the adapter to redraw, while date selection callbacks and cancelling are passed
 * straight to the adapter.
 */
package com.gc.client.main.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gc.client.R
import com.gc.client.entity.DayEntity
import com.gc.client.entity.ScheduleEntity
import com.gc.client.main.adapter.OrderCalendarAdapter
import java.util.ArrayList
import java.util.Calendar

class OrderCalendarView(context: Context, attributeSet: AttributeSet) :
    RelativeLayout(context, attributeSet), View.OnClickListener {

    /**
     * Set once in initData and handed to the adapter only while the current month is shown.
     */
    private var today = -1 //今天日期
    private var currMonth = -1
    private var currYear = -1
    private var nextMonth = -1
    private var nextYear = -1
    private val currMonthDayList = arrayListOf<DayEntity>()//当前月份
    private val nextMonthDayList = arrayListOf<DayEntity>()//下个月分
    /**
     * True while the adapter holds currMonthDayList; both show methods read it so a repeated tap
     * on the same arrow does nothing.
     */
    private var showCurrMonth = true
    private var preArrow: ImageView
    private var nextArrow: ImageView
    private var dateText: TextView
    private var recyclerView: RecyclerView
    private var adapter: OrderCalendarAdapter

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_view_calendar, this, true)

        preArrow = findViewById(R.id.calendar_pre_arrow)
        nextArrow = findViewById(R.id.calendar_next_arrow)
        findViewById<View>(R.id.calendar_next_month).setOnClickListener(this)
        findViewById<View>(R.id.calendar_pre_month).setOnClickListener(this)
        dateText = findViewById(R.id.calendar_date_text)

        recyclerView = findViewById(R.id.calendar_recycler_view)
        // Seven columns, one per weekday starting Monday, so the 42 entries of each list form six
        // rows.
        recyclerView.layoutManager = GridLayoutManager(context, 7)
        adapter = OrderCalendarAdapter()
        recyclerView.adapter = adapter
        initData()
    }

    //展示当前月份，已展示则return
    private fun showCurrMonth() {
        if (showCurrMonth) {
            return
        }
        preArrow.setImageResource(R.drawable.ic_calendar_left_normal)
        nextArrow.setImageResource(R.drawable.ic_calendar_right_colored)
        dateText.text = "${currYear}年 ${currMonth}月"
        adapter.refreshDayList(currMonthDayList, today)
        showCurrMonth = true
    }

    private fun showNextMonth() {
        if (!showCurrMonth) {
            return
        }
        preArrow.setImageResource(R.drawable.ic_calendar_left_colored)
        nextArrow.setImageResource(R.drawable.ic_calendar_right_normal)
        dateText.text = "${nextYear}年 ${nextMonth}月"
        // -1 goes in place of today's day number, since today never falls in the next month.
        adapter.refreshDayList(nextMonthDayList, -1)
        showCurrMonth = false
    }

    private fun initData() {
        val calendar = Calendar.getInstance()
        today = calendar.get(Calendar.DAY_OF_MONTH)
        var weekInWeek = calendar.get(Calendar.DAY_OF_WEEK)
        // Steps back from today's weekday by the whole-week remainder to reach the weekday of the
        // 1st, in Calendar's Sunday=1 scheme; e.g. Wednesday the 10th gives DAY_OF_WEEK 4 minus
        // (10-1)%7 = 2, leaving 2, a Monday.
        val dayInWeek = (today - 1) % 7
        weekInWeek -= dayInWeek
        // Wraps results of zero or less back into 1..7; e.g. Monday the 7th gives 2 - 6 = -4, plus
        // 7 is 3, a Tuesday.
        if (weekInWeek <= 0) {
            weekInWeek += 7
        }
        currMonth = calendar.get(Calendar.MONTH) + 1    //获取当前月份
        currYear = calendar.get(Calendar.YEAR)
        //转换为周一为1、周日为7
        weekInWeek = if (weekInWeek == 1) 7 else weekInWeek - 1
        initMonthDayList(
            currMonthDayList,
            currMonth,
            currYear,
            weekInWeek
        )
        nextMonth = currMonth + 1
        nextYear = currYear
        if (currMonth == 12) {  //当前为12月，下个月份为下一年的一月份
            nextYear++
            nextMonth = 1
        }

        val dayCount = getDayCount(currMonth, currYear)
        // The next month starts on the weekday after the current month's last day; e.g. a Monday
        // start (1) with 31 days gives (0 + 31) % 7 + 1 = 4, a Thursday.
        val nextWeekInWeek = (weekInWeek - 1 + dayCount) % 7 + 1
        initMonthDayList(nextMonthDayList, nextMonth, nextYear, nextWeekInWeek)
        // The current month is shown first, matching the initial true value of showCurrMonth.
        adapter.refreshDayList(currMonthDayList, today)
        dateText.text = "${currYear}年 ${currMonth}月"
    }

    //week:表示该月第一天时星期几
    private fun initMonthDayList(
        list: ArrayList<DayEntity>,
        month: Int,
        year: Int,
        week: Int
    ) {
        // Appends to the given list without clearing it, so it expects an empty list; initData
        // passes each list in once.
        var dayCount = getDayCount(month, year) //该月共有多少天

        //添加上一个月填充本月显示的天数
        var totalPreDay = 0
        // A month starting on Monday (week 1) needs no leading cells; otherwise week - 1 days of
        // the previous month fill the first row.
        if (week != 1) {
            addDayFromPreMonth(list, month, year, week)
            totalPreDay = week - 1
        }

        for (i in 1..dayCount) {
            //向后加1（当前日），与加后的位置余7的值，+ 1 代表当前是星期几; 并保证周日的DayInWeek=7
            val dayInWeek = ((week - 1 + i - 1) % 7) + 1
            list.add(DayEntity(i, month, year, dayInWeek))
        }

        //添加下个月份填充本月显示的天数,一共显示42个日期，加上前一个月及当前月份日期数为完整的即可
        val currFillDays = 42 - (totalPreDay + dayCount)
        var nextMonth = month + 1
        var nextYear = year
        if (month == 12) {
            nextMonth = 1
            nextYear++
        }
        if (currFillDays > 0) {
            for (i in 1..currFillDays) {
                val dayInWeek = ((week - 1 + dayCount + i - 1) % 7) + 1
                list.add(DayEntity(i, nextMonth, nextYear, dayInWeek))
            }
        }
    }

    //添加上一个月填充本月显示的天数
    private fun addDayFromPreMonth(list: ArrayList<DayEntity>, month: Int, year: Int, week: Int) {
        var preMonth = month - 1
        var preYear = year
        if (month == 1) {   //上一个月为12月，且当前为1月
            preMonth = 12
            preYear--
        }

        val preDayCount = getDayCount(preMonth, preYear)
        for (i in 1..week - 1) {
            // Counts up to the previous month's last day: with week 4 and a 30-day previous month,
            // i = 1..3 gives days 28, 29 and 30 on weekdays 1 to 3.
            val preDay = preDayCount - (week - 1 - i)
            list.add(DayEntity(preDay, preMonth, preYear, i))
        }
    }

    override fun onClick(v: View?) {
        // A null view returns without doing anything.
        when (v?.id ?: return) {
            R.id.calendar_next_month -> {
                showNextMonth()
            }
            R.id.calendar_pre_month -> {
                showCurrMonth()
            }
        }
    }

    //该月共有多少天
    private fun getDayCount(month: Int, year: Int): Int {
        // Month is 1-based here, as initData adds 1 to Calendar.MONTH.
        return when (month) {
            2 -> {
                if (year % 4 == 0) {
                    if (year % 100 == 0) {
                        28
                    } else {
                        29
                    }
                } else {
                    28
                }
            }
            4, 6, 9, 11 -> {
                30
            }
            else -> {
                31
            }
        }
    }

    fun refreshSchedule(
        scheduleList: List<ScheduleEntity>? = null,
        fastList: List<ScheduleEntity>? = null
    ) {
        // Nothing happens unless scheduleList is non-null; fastList is consulted only inside this
        // block.
        scheduleList?.apply {
            // Matching is on year, month and day, so padding cells borrowed from neighbouring
            // months are marked too; the first matching entry wins, and this method only sets the
            // flags, never clears them.
            for (day in currMonthDayList) {
                for (item in this) {
                    if (day.year == item.year && day.month == item.month && day.day == item.date) {
                        day.valid = true
                        day.timeArray = item.timeArray
                        break
                    }
                }
                fastList?.apply {
                    for (item in this) {
                        if (day.year == item.year && day.month == item.month && day.day == item.date) {
                            day.fastOrder = true
                            day.fastTimeArray = item.timeArray
                            break
                        }
                    }
                }
            }
            for (day in nextMonthDayList) {
                for (item in this) {
                    if (day.year == item.year && day.month == item.month && day.day == item.date) {
                        day.valid = true
                        day.timeArray = item.timeArray
                        break
                    }
                }

                fastList?.apply {
                    for (item in this) {
                        if (day.year == item.year && day.month == item.month && day.day == item.date) {
                            day.fastOrder = true
                            day.fastTimeArray = item.timeArray
                            break
                        }
                    }
                }
            }
            // Redraws whichever list the adapter currently holds, since DayEntity fields were
            // changed rather than a new list being passed.
            adapter.notifyDataSetChanged()
        }

    }

    fun setCallback(callback: OrderCalendarAdapter.DateSelectCallback) {
        adapter.setCallback(callback)
    }

    fun cancelSelect() {
        adapter.cancelSelect()
    }

    companion object {
        private const val TAG = "OrderCalendarView"

    }


}
