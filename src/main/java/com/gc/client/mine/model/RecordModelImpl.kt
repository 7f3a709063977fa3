/*
 * Fetches the user's appointment records and the doctors for them, and cancels a record, each
 * through ApiUtils with a CommonResult code of 1 taken as success. Each callback gets either a
 * result with a null message, or a null result with the server's or network's message. Records
 * come back already ordered so that the largest id is first.
 */
package com.gc.client.mine.model

import com.gc.client.main.entity.DoctorEntity
import com.gc.client.mine.contract.RecordContract
import com.gc.client.mine.entity.AppointmentEntity
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.JsonHandle
import com.gc.client.util.api.NetCallback
import org.json.JSONObject

class RecordModelImpl : RecordContract.RecordModel{

    override fun getRecords(callback: (List<AppointmentEntity>?, String?) -> Unit) {
        ApiUtils.getAppointments(object : NetCallback<CommonResult>{
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1) {
                    t.data?.let { data ->
                        val obj = JSONObject(data)
                        // Records sit under the lists key of the data object rather than being the
                        // data itself.
                        val list = JsonHandle.parseArray(obj.getString("lists"), AppointmentEntity::class.java)
                        list.apply {
                            // compareValues orders a null id before any non-null one, so after the
                            // reverse such records come last.
                            if (size >1)
                                sortWith(Comparator{ o1, o2 ->
                                    compareValues(o1.id, o2.id)
                                })//先按record的id升序排列
                            reverse()//再进行反转，变为id大的在列表的高处
                            callback.invoke(this,null)
                        }

                    }


                } else {
                    callback.invoke(null, t.message)
                }
            }

            override fun onFailure(msg: String) {
                callback.invoke(null, msg)
            }
        })

    }


    override fun getDoctors(
        ids: String,
        callback: (List<DoctorEntity>?, String?) -> Unit
    ) {
        ApiUtils.getRecordDoctors(ids,object : NetCallback<CommonResult>{
            override fun onSuccess(result: CommonResult) {
                // Only code 1 carries the doctors; any other code passes on the server's message.
                if (result.code != 1) {
                    callback.invoke(null, result.message)
                    return
                }
                val list = mutableListOf<DoctorEntity>()
                // The doctors also sit under lists; each array element is read back as a string
                // and parsed on its own, so an empty array gives an empty list with no error.
                val obj = JSONObject(result.data)
                val array = obj.getJSONArray("lists")
                repeat(array.length()) { index ->
                    val doctorStr = array.getString(index)
                    list.add(JsonHandle.parse(doctorStr, DoctorEntity::class.java))
                }
                callback.invoke(list, null)
            }

            override fun onFailure(msg: String) {
                callback.invoke(null, msg)
            }

        })
    }

    override fun cancelRecord(id: String, callback: (String?) -> Unit) {
        ApiUtils.cancelAppointment(id, object : NetCallback<CommonResult>{
            override fun onSuccess(t: CommonResult) {
                // Success carries no payload, so the callback only reports null or the error text.
                if (t.code == 1) {
                    callback.invoke(null)
                } else {
                    callback.invoke(t.message)
                }
            }

            override fun onFailure(msg: String) {
                callback.invoke(msg)
            }
        })
    }
}
