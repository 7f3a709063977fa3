/*
 * Adapts the UserInfoContract model calls onto ApiUtils requests and turns each CommonResult into
 * plain callback arguments. Each method wraps its callback in a NetCallback. A result code of 1
 * counts as success, any other code passes the server message, and a transport failure passes its
 * own message. A null error argument therefore means success, and only the photo-code call reads
 * anything from the response data.
 */
package com.gc.client.mine.model

import com.gc.client.mine.contract.UserInfoContract
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.NetCallback
import org.json.JSONObject

class UserInfoModelImpl : UserInfoContract.UserInfoModel {
    override fun getPhotoCode(callback: (String?, String?, String?) -> Unit) {
        val netCallback = object : NetCallback<CommonResult> {
            override fun onSuccess(response: CommonResult) {
                if(response.code == 1){
                    // On success the data string is parsed as JSON, and its id and base64 fields
                    // become the first two callback arguments with a null error; getString throws
                    // if either field is absent.
                    val jo = response.data?.let { JSONObject(it) }
                    jo?.let{
                        callback(jo.getString("id"), jo.getString("base64"), null)
                    }
                }else{
                    callback(null, null, response.message)
                }
            }

            override fun onFailure(msg: String) {
                callback(null, null, msg)
            }
        }
        ApiUtils.getPhotoCode(netCallback)
    }

    /**
     * Sends the phone number together with the id and text of the photo code; the callback gets
     * null on success or the error message.
     */
    override fun getPhoneCode(phone: String, photoCodeId: String, photoCode: String,
                              callback: (String?) -> Unit) {
        val netCallback = object : NetCallback<CommonResult> {
            override fun onSuccess(response: CommonResult) {
                if(response.code == 1){
                    callback(null)
                }else{
                    callback(response.message)
                }
            }

            override fun onFailure(msg: String) {
                callback(msg)
            }
        }
        ApiUtils.getPhoneCodeNormal(phone, photoCodeId, photoCode, netCallback)
    }

    override fun changePhone(code: String, phone: String, callback: (String?) -> Unit) {
        val netCallback = object : NetCallback<CommonResult> {
            override fun onSuccess(response: CommonResult) {
                if(response.code == 1){
                    callback(null)
                }else{
                    callback(response.message)
                }
            }

            override fun onFailure(msg: String) {
                callback(msg)
            }
        }
        // ApiUtils takes phone before code, the reverse of this method's own parameter order.
        ApiUtils.changeMobile(phone, code, netCallback)
    }

    /**
     * The callback gets null on success or the message explaining why the update failed.
     */
    override fun updateUserInfo(name: String, idCardType: String, idNumber: String,
                                callback: (String?) -> Unit) {
        val netCallback = object : NetCallback<CommonResult> {
            override fun onSuccess(response: CommonResult) {
                if(response.code == 1){
                    callback(null)
                }else{
                    callback(response.message)
                }
            }

            override fun onFailure(msg: String) {
                callback(msg)
            }
        }
        ApiUtils.updateUserInfo(name, idCardType, idNumber, netCallback)
    }
}
