/*
 * Holds one consultation time slot of a day: its id, its time range text and a status number.
 */
package com.gc.client.entity

/**
 * 出诊时段
 */
class ScheduleTimeEntity {
    var id = 0
    var timeframe = "" // 时段，如 08:00-12:00
    var status = 0
}
