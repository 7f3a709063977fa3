/*
 * Carries out registration, login and profile loading through ApiUtils and hands the results to
 * callbacks. Registration and login both accept result codes 1 and 2 as success and build an
 * AuthEntity from the same three string fields of the reply data; other codes pass on the server
 * message. Login also forwards the code itself, so callers can react to which success code came
 * back.
 */
package com.gc.client.mine.model

import com.gc.client.mine.contract.LoginContract
import com.gc.client.mine.entity.AuthEntity
import com.gc.client.mine.entity.RegisterMsgEntity
import com.gc.client.mine.entity.UserEntity
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.NetCallback

import org.json.JSONObject

class LoginModelImpl : LoginContract.LoginModel {

    override fun doRegister(info: RegisterMsgEntity, callback: (data: AuthEntity?, msg: String?) -> Unit) {
        ApiUtils.doRegister(info, object : NetCallback<CommonResult> {
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1 || t.code == 2) {
                    // getString throws a JSONException when member_hash, member_refresh_key or
                    // member_auth is absent; with null data no callback fires.
                    t.data?.let {
                        val userJson = JSONObject(it)
                        val data = AuthEntity()
                        data.memberHash = userJson.getString("member_hash")
                        data.memberRefreshKey = userJson.getString("member_refresh_key")
                        data.memberAuth = userJson.getString("member_auth")
                        callback(data, null)
                    }
                } else {
                    callback(null, t.message)
                }
            }

            override fun onFailure(msg: String) {
                callback(null, msg)
            }
        })
    }

    override fun doLogin(phone: String, pwd: String, hash: String, code: String, callback: (data: AuthEntity?, msg: String?, code: Int?) -> Unit) {
        ApiUtils.doLogin(phone, pwd, hash, code, object : NetCallback<CommonResult> {
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1 || t.code == 2) {
                    t.data?.let {
                        val userJson = JSONObject(it)
                        val data = AuthEntity()
                        data.memberHash = userJson.getString("member_hash")
                        data.memberRefreshKey = userJson.getString("member_refresh_key")
                        data.memberAuth = userJson.getString("member_auth")
                        callback(data, null, t.code)
                    }
                } else {
                    callback(null, t.message, t.code)
                }
            }

            override fun onFailure(msg: String) {
                // -1 marks a network failure; for example a failed request gives callback(null,
                // msg, -1), while a reply with code 2 and data gives callback(auth, null, 2).
                callback(null, msg, -1)
            }
        })
    }

    override fun getUserInfo(callback: (user: UserEntity?, msg: String?) -> Unit) {
        ApiUtils.getUserInfo(object : NetCallback<UserEntity> {
            // ApiUtils already delivers a parsed UserEntity here, so no result code is checked in
            // this method.
            override fun onSuccess(t: UserEntity) {
                callback(t, null)
            }

            override fun onFailure(msg: String) {
                callback(null, msg)
            }
        })
    }
}
