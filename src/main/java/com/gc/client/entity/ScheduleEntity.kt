/*
 * Holds one consultation day with its time slots. For example, month 3, date 5 and week 星期四 give
 * dateStr "3月5日 星期四".
 */
package com.gc.client.entity

/**
 * 出诊日期
 */
class ScheduleEntity {
    var year = 0
    var month = 0
    var date = 0
    val timeArray: MutableList<ScheduleTimeEntity> = ArrayList() // 当日时段
    var week = "" // 星期

    val dateStr: String
        get() = "${month}月${date}日 $week"
}
