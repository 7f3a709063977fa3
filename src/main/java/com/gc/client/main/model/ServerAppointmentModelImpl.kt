/*
 * Turns the server-appointment calls in ApiUtils into plain callbacks. A CommonResult counts as
 * success only when its code is 1. Success is reported with a null message; a non-1 code or a
 * transport failure passes its message back, with null data. Two flows chain requests. Schedule
 * loading asks for type 2 and then type 0 before answering once. Booking for a new user first adds
 * the member, then books with the id the server returns.
 */
package com.gc.client.main.model

import com.gc.client.entity.ScheduleEntity
import com.gc.client.main.contract.ServerAppointmentContract
import com.gc.client.main.entity.OrderInfoEntity
import com.gc.client.mine.entity.UserEntity
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.JsonHandle
import com.gc.client.util.api.NetCallback
import org.json.JSONObject

/**
 * Keeps no per-call state; every result travels only through the callback passed to each method.
 */
class ServerAppointmentModelImpl: ServerAppointmentContract.ServerAppointmentModel {
    companion object {
        private const val  TAG = "serverAppointment"
    }

    /**
     * Builds a UserEntity from the four arguments, with type stored as idtypecode. The callback
     * gets null on code 1, otherwise the server or network message.
     */
    override fun addMember(name: String, idNumber: String, type: String, phone: String, callback: (message:String?)->Unit) {
        val member = UserEntity()
        member.name = name
        member.idnumber = idNumber
        member.idtypecode = type
        member.mobile = phone
        ApiUtils.addMember(member, object :NetCallback<CommonResult>{
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1){
                    callback.invoke(null)
                }else {
                    callback.invoke(t.message)
                }
            }

            override fun onFailure(msg: String) {
                callback.invoke(msg)
            }
        })
    }

    override fun getMembers(callback: (members:List<UserEntity>?, message:String?) -> Unit) {
        ApiUtils.getMembers(object : NetCallback<CommonResult>{
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1){
                    // Parses data as a UserEntity array; when data is null the callback is not
                    // invoked at all.
                    t.data?.let {
                        callback.invoke(JsonHandle.parseArray(it, UserEntity::class.java), null)
                    }
                }else {
                    callback.invoke(null, t.message)
                }
            }

            override fun onFailure(msg: String) {
                callback.invoke(null, msg)
            }
        })
    }

    /**
     * Loads two lists in sequence: the type-2 request here, then the type-0 request in
     * getServerFastSchedule. The callback fires once, either with both lists or with the error
     * from whichever step did not succeed.
     */
    override fun getServerSchedule(
        serverId: String, projectId: String,
        callback: (list: List<ScheduleEntity>?, fastList: List<ScheduleEntity>?, message: String?) -> Unit) {
        ApiUtils.getServerSchedule(serverId, projectId, 2, object : NetCallback<CommonResult>{
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1){
                    t.data?.let {
                        // Passes the parsed type-2 list onward instead of answering, so the caller
                        // hears nothing until the second request completes.
                        getServerFastSchedule(JsonHandle.parseDoctorSchedule(it), serverId, projectId, callback)
                    }
                }else {
                    callback.invoke(null,null, t.message)
                }
            }

            override fun onFailure(msg: String) {
                callback.invoke(null,null, msg)
            }
        })
    }
    /**
     * Books serverId and projectId with orderInfo without any member id; results map to the
     * callback the same way as in addMember.
     */
    override fun addAppointment(
        serverId: String,
        projectId: String,
        orderInfo: OrderInfoEntity,
        callback: (message:String?) -> Unit
    ) {
        ApiUtils.addServerAppointment(serverId, projectId, orderInfo, object : NetCallback<CommonResult>{
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1){
                    callback.invoke(null)
                }else {
                    callback.invoke(t.message)
                }
            }

            override fun onFailure(msg: String) {
                callback.invoke(msg)
            }
        })
    }

    /**
     * The scheduleList passed in becomes list, and this request's type-0 result
     * becomes fastList.
     */
    private fun getServerFastSchedule(scheduleList: List<ScheduleEntity>?,
                                      serverId: String, projectId: String,
                                      callback: (list: List<ScheduleEntity>?, fastList: List<ScheduleEntity>?, message: String?) -> Unit){
        ApiUtils.getServerSchedule(serverId, projectId, 0, object : NetCallback<CommonResult>{
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1){
                    t.data?.let {
                        callback.invoke(scheduleList, JsonHandle.parseDoctorSchedule(it),null)
                    }
                }else {
                    // An error in this second step yields null for both lists, even though
                    // scheduleList was already loaded.
                    callback.invoke(null,null, t.message)
                }
            }

            override fun onFailure(msg: String) {
                callback.invoke(null,null, msg)
            }
        })
    }

    /**
     * Reads title and content from the data object. JSONObject.getString throws JSONException if
     * either key is absent, and this method does not catch it.
     */
    override fun getProtocol(id: String, callback: (title:String?, content:String?, message:String?) -> Unit) {
        ApiUtils.getProtocol(id, object : NetCallback<CommonResult>{
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1){
                    t.data?.let {
                        val jsonObject = JSONObject(it)
                        callback.invoke(jsonObject.getString("title"), jsonObject.getString("content"), null)
                    }
                }else {
                    callback.invoke(null,null, t.message)
                }
            }

            override fun onFailure(msg: String) {
                callback.invoke(null,null, msg)
            }
        })
    }

    override fun addAppointmentWithUser(
        serverId: String,
        project: String,
        orderInfo: OrderInfoEntity,
        userInfo: UserEntity,
        callback: (message: String?) -> Unit
    ) {
        // Registers userInfo as a member first; the booking step then uses the id returned by this
        // call.
        ApiUtils.addMember(userInfo, object : NetCallback<CommonResult>{
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1){
                    t.data?.let {
                        val jsonObject = JSONObject(it)
                        // If data is null or the response object has no id, neither the booking
                        // runs nor the callback is invoked.
                        if (jsonObject.has("id")){
                            val memberId = jsonObject.getString("id")
                            //执行预约
                            addAppointmentWithMember(serverId, project, orderInfo, memberId, callback)
                        }
                    }
                }else {
                    callback.invoke(t.message)
                }
            }

            override fun onFailure(msg: String) {
                callback.invoke(msg)
            }
        })
    }

    /**
     * Books for an existing member by memberId. This is also the second step of
     * addAppointmentWithUser, whose callback it answers directly.
     */
    override fun addAppointmentWithMember(
        serverId: String,
        project: String,
        orderInfo: OrderInfoEntity,
        memberId: String,
        callback: (message: String?) -> Unit
    ) {
        ApiUtils.addMemberServerAppointment(serverId, project, memberId, orderInfo, object : NetCallback<CommonResult>{
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1){
                    callback.invoke(null)
                }else {
                    callback.invoke(t.message)
                }
            }

            override fun onFailure(msg: String) {
                callback.invoke(msg)
            }
        })
    }

}
