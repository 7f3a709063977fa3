/*
 * Turns a yyyy-MM-dd string into year/month/day text with the weekday name, and turns a count of
 * seconds into mm:ss.
 */
package com.gc.client.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

object TimeUtils {

    fun dateFormat(dateStr: String): String {
        val format = SimpleDateFormat("yyyy-MM-dd")
        val weekdays = arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
        val calendar = Calendar.getInstance()

        try {
            // If parsing fails, the calendar keeps the current time, so the result describes today
            // instead of throwing.
            calendar.time = format.parse(dateStr)

        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one indexes weekdays. MONTH is
        // zero-based, hence the +1 below.
        var index = calendar.get(Calendar.DAY_OF_WEEK) - 1
        if (index < 0) {
            index = 0
        }

        return calendar.get(Calendar.YEAR).toString() +
                "年" + (calendar.get(Calendar.MONTH) + 1) +
                "月" + calendar.get(Calendar.DAY_OF_MONTH) +
                "日 " + weekdays[index]
    }

    /**
     * Pads both parts to two digits, so 125 gives "02:05". Minutes are not capped, so 6000 gives
     * "100:00".
     */
    fun duration2minute(duration: Long): String {
        val sb = StringBuilder()
        val minute: Long = duration / 60
        val second: Long = duration % 60

        if (minute < 10) {
            sb.append("0")
        }
        sb.append(minute).append(":")

        if (second < 10) {
            sb.append("0")
        }
        sb.append(second)

        return sb.toString()
    }
}
