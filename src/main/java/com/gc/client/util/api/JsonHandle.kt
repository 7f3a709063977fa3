/*
 * Converts server reply text into results and entities, using org.json to read the common envelope
 * of code, message and data, and one shared Gson to map payloads. parseData hands data back as
 * text, while parseChild and parseChildArray map it straight into an object or list paired with
 * the message. The envelope readers catch JSONException, but parse, parseArray and
 * parseDoctorSchedule let exceptions reach the caller.
 */
package com.gc.client.util.api

import com.gc.client.entity.ScheduleEntity
import com.gc.client.entity.ScheduleTimeEntity
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * json解析类
 */
object JsonHandle {
    private const val SUCCESS_CODE = 1//请求成功的code
    /**
     * Only parseData accepts this code; parseChild and parseChildArray require SUCCESS_CODE, so a
     * code-2 reply gives null or an empty list there.
     */
    private const val SUCCESS_CODE_BANK = 2//同样携带data的另一种成功code
    private val gson = Gson()

    /**
     * 解析字符串
     */
    fun <T> parse(data: String, clazz: Class<T>): T {
        // Malformed input makes Gson throw, and nothing here catches it.
        return gson.fromJson(data, clazz)
    }

    /**
     * 解析通用返回值data - 返回json字符串
     */
    fun parseData(data: String): CommonResult {
        val result = CommonResult()
        // These defaults remain when the text is not JSON. For example,
        // "{\"code\":0,\"message\":\"x\"}" gives code 0, no data and message x.
        result.code = -1
        result.message = "数据解析错误"
        try {
            val jsonObject = JSONObject(data)
            if (jsonObject.has("code")) {
                // A non-numeric code throws here before the assignment, so code stays -1.
                val code = jsonObject.getInt("code")
                result.code = code
                if (code == SUCCESS_CODE && jsonObject.has("data")) {
                    // For an object or array value, getString returns its JSON text, so data can
                    // be parsed again later.
                    result.data = jsonObject.getString("data")
                } else if (code == SUCCESS_CODE_BANK && jsonObject.has("data")) {
                    result.data = jsonObject.getString("data")
                }
            }
            if (jsonObject.has("message")) {
                result.message = jsonObject.getString("message")
            }
        } catch (e: JSONException) {
            // Fields set before the failure are kept; a bad message field still leaves the code
            // that was already read.
            e.printStackTrace()
        }

        return result
    }

    /**
     * 解析通用返回值data - 返回实体对象
     * 无数据时对象为null
     */
    fun <T> parseChild(data: String, clazz: Class<T>): Pair<T?, String> {
        var back: T? = null
        var msg: String
        try {
            val jsonObject = JSONObject(data)
            if (jsonObject.has("code") && jsonObject.getInt("code") == SUCCESS_CODE && jsonObject.has("data")) {
                val child = jsonObject.getString("data")
                // Gson's syntax exception is not a JSONException, so a payload of the wrong shape
                // escapes this catch.
                back = gson.fromJson(child, clazz)
            }
            msg = if (jsonObject.has("message")) {
                jsonObject.getString("message")
            } else {
                ""
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // msg is the error text only when parsing fails; a valid reply without a message gives
            // "".
            msg = "数据解析错误"
        }

        return Pair(back, msg)
    }

    /**
     * 解析通用返回值data - 返回List
     * 无数据时Pair中List为空集合
     */
    fun <T> parseChildArray(data: String, clazz: Class<T>): Pair<List<T>, String> {
        val back = ArrayList<T>()
        var msg: String
        try {
            val jsonObject = JSONObject(data)
            if (jsonObject.has("code") && jsonObject.getInt("code") == SUCCESS_CODE && jsonObject.has("data")) {
                // A non-array data field throws here before anything is added, so the list comes
                // back empty along with the error message.
                val array = jsonObject.getJSONArray("data")
                if (array.length() > 0) {
                    var index = 0
                    val length = array.length()
                    // The do-while would read index 0 even on an empty array, so the length guard
                    // must stay.
                    if (length > 0) {
                        do {
                            // Each element is read as JSON text and then mapped by Gson.
                            val str = array.getString(index++)
                            back.add(gson.fromJson(str, clazz))
                        } while (index < length)
                    }
                }
            }
            msg = if (jsonObject.has("message")) {
                jsonObject.getString("message")
            } else {
                ""
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            msg = "数据解析错误"
        }

        return Pair(back, msg)
    }

    /**
     * 解析数组 - 返回List
     * 无数据时List为空集合
     */
    fun <T> parseArray(data: String, clazz: Class<T>): MutableList<T> {
        val list = ArrayList<T>()
        // There is no try here, so non-array text throws JSONException to the caller.
        val array = JSONArray(data)
        val length = array.length()
        if (length > 0) {
            var index = 0
            do {
                val str = array.getString(index++)
                list.add(gson.fromJson(str, clazz))
            } while (index < length)
        }
        return list
    }

    /**
     * 一次性解析医生出诊时间
     */
    fun parseDoctorSchedule(data: String): MutableList<ScheduleEntity> {
        val backList = ArrayList<ScheduleEntity>()
        val jsonObject = JSONObject(data)
        // A missing subscribe key throws to the caller.
        val array = jsonObject.getJSONArray("subscribe")
        val length = array.length()
        if (length > 0) {
            var i = 0
            do {
                val obj = array.getJSONObject(i++)
                val entity = ScheduleEntity()
                entity.year = obj.getInt("year")
                entity.month = obj.getInt("month")
                entity.date = obj.getInt("date")
                // Each day must have timeinfo; an empty array adds the day with no time slots.
                val timeArray = obj.getJSONArray("timeinfo")
                val segmentLength = timeArray.length()
                if (segmentLength > 0) {
                    var p = 0
                    do {
                        val timeObj = timeArray.getJSONObject(p++)
                        val scheduleTimeEntity = ScheduleTimeEntity()
                        scheduleTimeEntity.id = timeObj.getInt("id")
                        scheduleTimeEntity.timeframe = timeObj.getString("timeframe")
                        scheduleTimeEntity.status = timeObj.getInt("status")
                        entity.timeArray.add(scheduleTimeEntity)
                    } while (p < segmentLength)
                }
                // Days keep the order of the subscribe array.
                backList.add(entity)
            } while (i < length)
        }
        return backList
    }
}
