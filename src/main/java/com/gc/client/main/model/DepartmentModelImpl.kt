/*
 * Turns ApiUtils network callbacks into plain Kotlin lambdas for department detail, doctor lists,
 * doctor schedules and protocol text, each call reporting either its data or an error message with
 * the other slots null. Responses wrapped in CommonResult count as successful only when code
 * equals 1, and their JSON data string is then parsed with org.json or JsonHandle. Doctor
 * schedules need two requests in sequence: the first list is held while a second request with the
 * extra argument 0 runs, and both lists reach the caller together only after that second request
 * succeeds.
 */
package com.gc.client.main.model

import android.util.Log
import com.gc.client.entity.ScheduleEntity
import com.gc.client.main.contract.DepartmentContract
import com.gc.client.main.entity.DepartmentDetailEntity
import com.gc.client.main.entity.DoctorEntity
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.JsonHandle
import com.gc.client.util.api.NetCallback
import org.json.JSONObject

class DepartmentModelImpl : DepartmentContract.DepartmentModel {
    override fun getDepartmentDetail(
        id: String,
        callback: (DepartmentDetailEntity?, String?) -> Unit
    ) {
        Log.e("DepartmentModelImpl", "getDepartmentDetail: ")
        // The department detail arrives already typed, so there is no code check here; success
        // fills the first slot and failure the second.
        ApiUtils.getDepartmentDetail(id, object : NetCallback<DepartmentDetailEntity> {
            override fun onSuccess(entity: DepartmentDetailEntity) {
                callback(entity, null)
            }

            override fun onFailure(msg: String) {
                callback(null, msg)
            }
        })
    }

    override fun getDoctorList(id: String, callback: (List<DoctorEntity>?, String?) -> Unit) {
        ApiUtils.getDoctorList(id, object : NetCallback<CommonResult> {
            override fun onSuccess(result: CommonResult) {
                // Only code 1 carries the list; any other code passes on the server's message.
                if (result.code != 1) {
                    callback(null, result.message)
                    return
                }
                val list: MutableList<DoctorEntity> = ArrayList<DoctorEntity>()
                // The data must be a JSON object holding a "lists" array; each element is read
                // back as a string and parsed on its own, so an array of three objects yields
                // three DoctorEntity in server order.
                val array = JSONObject(result.data).getJSONArray("lists")

                for (i in 0..<array.length()) {
                    val item = array.getString(i)
                    list.add(JsonHandle.parse(item, DoctorEntity::class.java))
                }
                callback(list, null)
            }

            override fun onFailure(msg: String) {
                callback(null, msg)
            }
        })
    }

    override fun getDoctorSchedule(
        id: String,
        callback: (List<ScheduleEntity>?, List<ScheduleEntity>?, String?) -> Unit
    ) {
        ApiUtils.getDoctorSchedule(id, callback = object : NetCallback<CommonResult> {
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1) {
                    // When code is 1 but data is null, the let block is skipped and the callback
                    // is not invoked.
                    t.data?.let {
                        val scheduleEntityList: MutableList<ScheduleEntity> =
                            JsonHandle.parseDoctorSchedule(it)
                        // The second request starts only after the first succeeds, so a failure at
                        // either step leaves both lists null and passes that step's message.
                        getDoctorFastSchedule(scheduleEntityList, id, callback)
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

    // Loads the schedule of type 0 and passes it together with the already loaded list.
    private fun getDoctorFastSchedule(
        scheduleList: MutableList<ScheduleEntity>, id: String,
        callback: (List<ScheduleEntity>?, List<ScheduleEntity>?, String?) -> Unit
    ) {
        // The same id is sent with 0 as the extra argument; the captured first list is forwarded
        // unchanged as the first lambda argument.
        ApiUtils.getDoctorSchedule(id, 0, object : NetCallback<CommonResult> {
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1) {
                    t.data?.let {
                        val fastList: MutableList<ScheduleEntity> =
                            JsonHandle.parseDoctorSchedule(it)
                        callback(scheduleList, fastList, null)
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

    override fun getProtocol(id: String, callback: (String?, String?, String?) -> Unit) {
        ApiUtils.getProtocol(id, object : NetCallback<CommonResult> {
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1) {
                    t.data?.let {
                        val obj = JSONObject(it)
                        // The title and content strings of the data object fill the first two
                        // slots, and the error slot stays null.
                        callback(obj.getString("title"), obj.getString("content"), null)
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
