/*
 * Implements the doctor model by forwarding each request to ApiUtils and turning the NetCallback
 * result into a plain Kotlin callback whose last argument carries an error message. Success is
 * signalled by a null message, and on failure the data arguments are null. Responses wrapped in
 * CommonResult count as successful only when code equals 1; otherwise their message becomes the
 * error. The schedule request is the one multi-step path: the regular schedule is fetched first,
 * and only its success triggers the fast schedule fetch, so the caller receives both lists
 * together in a single callback.
 */
package com.gc.client.main.model

import android.content.Context
import android.util.Log
import com.gc.client.entity.ScheduleEntity
import com.gc.client.main.contract.DoctorContract
import com.gc.client.main.entity.DepartmentDetailEntity
import com.gc.client.main.entity.DoctorDetailEntity
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.JsonHandle
import com.gc.client.util.api.NetCallback
import org.json.JSONObject

class DoctorModelImpl : DoctorContract.DoctorModel {

    companion object {
        private val TAG = "DoctorModelImpl"
    }

    /**
     * Passes the typed DoctorDetailEntity through unchanged; there is no code check here, so any
     * result delivered to onSuccess counts as success.
     */
    override fun getDoctorInfo(id: String, callback: (DoctorDetailEntity?, String?) -> Unit) {
        Log.e(TAG, "getDoctorInfo: ", )
        ApiUtils.getDoctorDetail(id, object : NetCallback<DoctorDetailEntity> {
            override fun onSuccess(result: DoctorDetailEntity) {
                Log.e(TAG, "getDoctorInfo: onSuccess", )
                callback(result, null)
            }

            override fun onFailure(msg: String) {
                callback(null, msg)
            }

        })
    }

    override fun getDepartmentInfo(id: String, callback: (DepartmentDetailEntity?, String?) -> Unit) {
        ApiUtils.getDepartmentDetail(id, object : NetCallback<DepartmentDetailEntity> {

            override fun onSuccess(result: DepartmentDetailEntity) {
                callback(result, null)
            }

            override fun onFailure(msg: String) {
                callback(null, msg)
            }
        })
    }

    /**
     * The callback arguments are (regular list, fast list, error message), and the two lists
     * arrive together or not at all.
     */
    override fun getDoctorSchedule(id: String, callback: (List<ScheduleEntity>?, List<ScheduleEntity>?, String?) -> Unit) {
        // Regular schedule uses the default schedule type, then the fast schedule is fetched
        ApiUtils.getDoctorSchedule(id, callback = object : NetCallback<CommonResult>{
            override fun onSuccess(entity: CommonResult) {
                if (entity.code == 1) {
                    // When data is null nothing is parsed, and neither the fast fetch nor the
                    // callback runs.
                    entity.data?.let {
                        val scheduleList = JsonHandle.parseDoctorSchedule(it)
                        // Hands the parsed regular list forward so it can be reported alongside
                        // the fast list once the second request completes.
                        getDoctorFastSchedule(scheduleList,id, callback)
                    }
                }else{
                    callback(null, null, entity.message)
                }
            }

            override fun onFailure(msg: String) {
                callback(null, null, msg)
            }

        })
    }
    /**
     * Second step of getDoctorSchedule, issuing the same request with schedule type 0; if this
     * step fails, the already parsed regular list is dropped and only the error reaches the
     * caller.
     */
    internal fun getDoctorFastSchedule(scheduleList:List<ScheduleEntity>,id: String, callback: (List<ScheduleEntity>?, List<ScheduleEntity>?, String?) -> Unit){
        ApiUtils.getDoctorSchedule(id, 0, object : NetCallback<CommonResult>{
            override fun onSuccess(entity: CommonResult) {
                if (entity.code == 1) {
                    entity.data?.let {
                        val fastScheduleList = JsonHandle.parseDoctorSchedule(it)
                        callback(scheduleList, fastScheduleList, null)
                    }
                }else{
                    callback(null, null, entity.message)
                }
            }

            override fun onFailure(msg: String) {
                callback(null, null, msg)
            }

        })
    }

    /**
     * Reports success as a null argument and failure as the message, whether the failure came from
     * the network layer or from a code other than 1.
     */
    override fun collectDoctor(id: String, callback: (String?) -> Unit) {
        ApiUtils.collectDoctor(id, object : NetCallback<CommonResult>{
            override fun onSuccess(entity: CommonResult) {
                if (entity.code == 1) {
                    callback(null)
                }else{
                    callback(entity.message)
                }
            }

            override fun onFailure(msg: String) {
                callback(msg)
            }

        })
    }

    /**
     * Uses the same result convention as collectDoctor: null on success, otherwise the network or
     * server message.
     */
    override fun cancelCollectDoctor(id: String, callback: (String?) -> Unit) {
        ApiUtils.cancelCollectDoctor(id, object : NetCallback<CommonResult>{
            override fun onSuccess(entity: CommonResult) {
                if (entity.code == 1) {
                    callback(null)
                }else{
                    callback(entity.message)
                }
            }

            override fun onFailure(msg: String) {
                callback(msg)
            }

        })
    }

    override fun getProtocol(id: String, callback: (String?, String?, String?) -> Unit) {
        ApiUtils.getProtocol(id, object : NetCallback<CommonResult>{
            override fun onSuccess(entity: CommonResult) {
                if (entity.code == 1) {
                    entity.data?.let {
                        // The data string must be a JSON object; getString throws JSONException if
                        // title or content is missing, and nothing here catches it.
                        val jb = JSONObject(it)
                        callback(jb.getString("title"), jb.getString("content"), null)
                    }
                }else{
                    callback(null, null, entity.message)
                }
            }

            override fun onFailure(msg: String) {
                callback(null, null, msg)
            }

        })
    }

    override fun avatarHandle(context: Context, url: String, callback: (String?) -> Unit) {
    }
}
