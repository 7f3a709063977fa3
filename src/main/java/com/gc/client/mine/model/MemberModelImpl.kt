/*
 * Wraps the member and appointment requests to the server and turns each NetCallback result into a
 * plain callback. Every request treats a CommonResult code of 1 as success. Otherwise it hands
 * back the server's message, or the failure text from onFailure, and a null message means success.
 * addAppointmentWithUser first registers the person as a member and then books through
 * addAppointmentWithMember. It keeps the last registered user in preUserInfo, so a repeat booking
 * for an equal user skips the registration.
 */
package com.gc.client.mine.model

import com.gc.client.main.entity.OrderInfoEntity
import com.gc.client.mine.contract.MemberContract
import com.gc.client.mine.entity.UserEntity
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.JsonHandle
import com.gc.client.util.api.NetCallback
import org.json.JSONObject

class MemberModelImpl : MemberContract.MemberModel{
    /**
     * Last user that addAppointmentWithUser registered, with the server id written into it; null
     * until the first successful registration.
     */
    var preUserInfo: UserEntity? = null
    /**
     * Builds a UserEntity from the four fields and sends it; the callback receives null on success
     * or the error text otherwise.
     */
    override fun addMember(name: String, idNumber: String, type: String, phone: String, callback: (String?) -> Unit) {
        val member = UserEntity().apply {
            this.name = name
            this.idnumber = idNumber
            this.idtypecode = type
            this.mobile = phone
        }
        ApiUtils.addMember(member, object : NetCallback<CommonResult>{
            override fun onSuccess(t: CommonResult) {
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

    override fun getMembers(callback: (List<UserEntity>?, String?) -> Unit) {
        ApiUtils.getMembers(object : NetCallback<CommonResult>{
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1) {
                    // The data payload is a JSON array string parsed into UserEntity objects, and
                    // the error slot is null on success.
                    t.data?.let { data ->
                        callback.invoke(JsonHandle.parseArray(data, UserEntity::class.java), null)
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

    override fun addAppointmentWithUser(
        orderInfo: OrderInfoEntity,
        userInfo: UserEntity,
        callback: (String?) -> Unit
    ) {
       // The users are compared with ==, so the cached user matches by equals; on a match the
       // member id stored after the earlier registration is reused and no new member is added.
       if (userInfo == preUserInfo) {
           preUserInfo?.let { addAppointmentWithMember(orderInfo,it.id, callback) }
       } else {
           ApiUtils.addMember(userInfo, object : NetCallback<CommonResult>{
               override fun onSuccess(t: CommonResult) {
                   if (t.code == 1) {
                       t.data?.let { data ->
                           val obj = JSONObject(data)
                           if (obj.has("id")) {
                               // preUserInfo holds the same object that was passed in, so setting
                               // its id also writes the server id into the caller's userInfo.
                               preUserInfo = userInfo
                               val id = obj.getString("id")
                               preUserInfo?.id = id
                               // Booking runs only after registration has succeeded, since it
                               // needs the id the server just returned.
                               addAppointmentWithMember(orderInfo,id, callback)
                           }
                       }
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

    override fun addAppointmentWithMember(
        orderInfo: OrderInfoEntity,
        memberId: String,
        callback: (String?) -> Unit
    ) {
        ApiUtils.addMemberAppointmentApp(orderInfo, memberId ,object : NetCallback<CommonResult>{
            override fun onSuccess(t: CommonResult) {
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

    override fun addAppointment(orderInfo: OrderInfoEntity, callback: (String?) -> Unit) {
        ApiUtils.addAppointmentApp(orderInfo, object : NetCallback<CommonResult>{
            override fun onSuccess(t: CommonResult) {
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

    /**
     * On success the data is a JSON object whose title and content strings fill the first two
     * callback arguments, with a null error; on any error both are null and the third argument
     * carries the message.
     */
    override fun getProtocol(id: String, callback: (String?, String?, String?) -> Unit) {
        ApiUtils.getProtocol(id, object : NetCallback<CommonResult>{
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1) {
                    t.data?.let { data ->
                        val obj = JSONObject(data)
                        callback.invoke(obj.getString("title"), obj.getString("content"), null)
                    }
                } else {
                    callback.invoke(null,null,t.message)
                }
            }

            override fun onFailure(msg: String) {
                callback.invoke(null,null,msg)
            }
        })
    }
}
