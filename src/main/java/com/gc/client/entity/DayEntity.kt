package com.gc.client.entity

/**
 * 日
 */
class DayEntity(
    var day: Int,    // 天
    var month: Int,  // 月
    var year: Int,   // 年
    var week: Int,   // 星期

    var valid: Boolean = false, // 是否有效日期
    var fastOrder: Boolean = false // 是否支持快速预约
) {

    /**
     * Both lists stay null until assigned, and null is distinct from an empty list.
     */
    var timeArray: MutableList<ScheduleTimeEntity>? = null // 可预约的时间段
    var fastTimeArray: MutableList<ScheduleTimeEntity>? = null // 快速预约时间段

    companion object {
        private const val TAG = "DayEntity"
    }
}
