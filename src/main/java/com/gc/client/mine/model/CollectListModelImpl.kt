/*
 * Loads a user's collected doctors, a doctor's two schedule lists and a protocol text through
 * ApiUtils, turning each CommonResult into a callback. Result code 1 means success; any other code
 * or a network failure is reported as a message with null data. The schedule lookup is a chain:
 * the first request's parsed list is held in a closure while a second request for the same doctor
 * runs, and the caller hears once, only after both finish.
 */
package com.gc.client.mine.model

import com.gc.client.entity.ScheduleEntity
import com.gc.client.main.entity.DoctorEntity
import com.gc.client.mine.contract.CollectListContract
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.JsonHandle
import com.gc.client.util.api.NetCallback

import org.json.JSONObject

class CollectListModelImpl : CollectListContract.CollectListModel {

    override fun getDoctorList(callback: (entities: List<DoctorEntity>?, msg: String?) -> Unit) {
        ApiUtils.getCollectList(object : NetCallback<CommonResult> {
            // Only code 1 carries the list; any other code passes on the server's message. The
            // data must be a JSON object holding a "lists" array, or getJSONArray throws a
            // JSONException.
            override fun onSuccess(result: CommonResult) {
                if (result.code != 1) {
                    callback(null, result.message)
                    return
                }
                // Each element is taken as its JSON text and parsed on its own, so the list keeps
                // the server's order; an empty array yields an empty list, not null.
                val entities = ArrayList<DoctorEntity>()
                val json = JSONObject(result.data)
                val listJsons = json.getJSONArray("lists")
                for (i in 0 until listJsons.length()) {
                    val itemJson = listJsons.getString(i)
                    entities.add(JsonHandle.parse(itemJson, DoctorEntity::class.java))
                }
                callback(entities, null)
            }

            override fun onFailure(msg: String) {
                callback(null, msg)
            }
        })
    }

    /**
     * On success the parsed first list is handed to getDoctorFastSchedule, which makes the
     * caller's single callback with both lists.
     */
    override fun getDoctorSchedule(id: String, callback: (ordinary: List<ScheduleEntity>?, fast: List<ScheduleEntity>?, msg: String?) -> Unit) {
        ApiUtils.getDoctorSchedule(id, callback = object : NetCallback<CommonResult> {
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1) {
                    // If data is null on code 1, the chain stops here and the callback is never
                    // called.
                    t.data?.let { json ->
                        getDoctorFastSchedule(JsonHandle.parseDoctorSchedule(json), id, callback)
                    }
                } else {
                    callback(null, null, t.message)
                }
            }

            override fun onFailure(msg: String) {
                callback(null, null, msg)
            }
        })
    }

    // Loads the second schedule and reports it together with the one already loaded
    fun getDoctorFastSchedule(scheduleList: List<ScheduleEntity>, id: String, callback: (ordinary: List<ScheduleEntity>?, fast: List<ScheduleEntity>?, msg: String?) -> Unit) {
        // A failure here reports null for both lists, so the list from the first request is
        // dropped rather than returned alone.
        ApiUtils.getDoctorSchedule(id, 0, object : NetCallback<CommonResult> {
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1) {
                    t.data?.let { json ->
                        callback(scheduleList, JsonHandle.parseDoctorSchedule(json), null)
                    }
                } else {
                    callback(null, null, t.message)
                }
            }

            override fun onFailure(msg: String) {
                callback(null, null, msg)
            }
        })
    }

    override fun getProtocol(id: String, callback: (title: String?, content: String?, msg: String?) -> Unit) {
        ApiUtils.getProtocol(id, object : NetCallback<CommonResult> {
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1) {
                    t.data?.let {
                        // Data must be an object holding string fields title and content;
                        // getString throws a JSONException if either is missing.
                        val json = JSONObject(it)
                        callback(json.getString("title"), json.getString("content"), null)
                    }
                } else {
                    callback(null, null, t.message)
                }
            }

            override fun onFailure(msg: String) {
                callback(null, null, msg)
            }
        })
    }
}
