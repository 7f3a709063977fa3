/*
 * Keeps the login cookie and the time it was set in process-wide companion state, and treats the
 * user as logged in while that time is within a 24-hour window. doRefreshToken rebuilds the cookie
 * from the stored login data. refreshUserInfo and refreshCollectInfo send requests only when
 * isLogin holds, so they do nothing until the cookie time has been set. refreshGuestId caches a
 * guest id and a minimum version in SharedPreferences. encrypt RSA-encrypts text with a public key
 * read from assets, and doLogout clears both the in-memory and the stored credentials.
 */
package com.gc.client.util.api

import android.content.Context
import android.util.Base64
import android.util.Log
import com.gc.client.main.entity.DoctorEntity
import com.gc.client.mine.entity.UserEntity
import com.gc.client.mine.ui.SharedPreferencesUtils
import com.gc.client.util.ConstantHelper
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import org.json.JSONObject

/**
 *
 * 身份认证相关的管理
 *
 */
class TokenHelper {

    companion object{

        private const val TAG = "TokenHelper"

        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the same window applies to login validity,
         * stored login time and guest id age.
         */
        private const val EXPIRE_TIME = 24*60*60*1000

        /**
         * Stays null until refreshCookie runs and again after doLogout; getCookie turns null into
         * an empty string.
         */
        private var cookie: String ?= null

        /**
         * The value 0 makes isLogin false, because the current epoch time minus 0 is far beyond
         * the window.
         */
        private var cookieRefreshTime = 0L

        /**
         * 刷新 Cookie
         * @param auth 认证秘钥
         */
        fun refreshCookie(auth:String, time: Long){
            Log.e(TAG, "refreshCookie: ")
            cookie = "gc_member_auth=${auth}"
            // Stores the time passed in, not the current time, so the login window is counted from
            // the caller's timestamp; doRefreshToken passes the saved login time.
            cookieRefreshTime = time
        }

        /**
         * 是否登录
         */
        fun isLogin(): Boolean{
            // Example: if the refresh time was T, this returns true up to T + 86,399,999 ms and
            // false from T + 86,400,000.
            return System.currentTimeMillis() - cookieRefreshTime < EXPIRE_TIME
        }


        /**
         * 刷新游客ID
         */
        fun refreshGuestId(context: Context){
            val lastTime = SharedPreferencesUtils.getLong(context, "guest_id_time")
            // Skips the request while the last successful fetch is younger than one day.
            if(System.currentTimeMillis() - lastTime < EXPIRE_TIME) return
            ApiUtils.getGuestId(object : NetCallback<CommonResult>{
                override fun onFailure(msg: String) {

                }

                override fun onSuccess(t: CommonResult) {
                    // Only code 1 is handled; org.json throws JSONException if guest_id or
                    // minimum_version is missing.
                    if(t.code == 1){
                        val json = t.data
                        if(json != null){
                            val jsonObject = JSONObject(json)
                            val guestId = jsonObject.getString("guest_id")
                            Log.e(TAG, "onSuccess: guestId = $guestId")
                            val minVersion = jsonObject.getInt("minimum_version")
                            //保存
                            SharedPreferencesUtils.saveString(context, "guest_id", guestId)
                            SharedPreferencesUtils.saveInt(context, "min_version", minVersion)
                            // The fetch time is saved last and only after parsing succeeds, so any
                            // failure leaves the next call free to retry.
                            SharedPreferencesUtils.saveLong(context, "guest_id_time", System.currentTimeMillis())
                        }
                    }
                }
            })
        }

        /**
         * 加密
         */
        fun encrypt(data: String, context: Context): ByteArray{
            val ins = context.assets.open("public_key_pure.pem")
            val keyBytes = ByteArray(ins.available())
            ins.use { ins.read(keyBytes,0,ins.available()) }
            // The asset holds Base64 text of a DER X.509 public key, which becomes the input for
            // X509EncodedKeySpec.
            val publicKey = Base64.decode(keyBytes, Base64.NO_WRAP)
            val out = encryptByPublicKey(data.toByteArray(Charsets.UTF_8), publicKey)
            Log.e(TAG, "encrypt: in length = ${data.length}")
            Log.e(TAG, "encrypt: out = ${out.contentToString()}")
            return out
        }

        /**
         * 公钥加密
         */
        private fun encryptByPublicKey(data: ByteArray, publicKey: ByteArray): ByteArray{
            val keySpec = X509EncodedKeySpec(publicKey)
            val key: PublicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec)
            // PKCS#1 v1.5 padding. The input must fit in one block of the key size, less 11 bytes.
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            // The output is one block the size of the key modulus, and PKCS#1 v1.5 padding is
            // random, so the same input gives different bytes on each call.
            return cipher.doFinal(data)
        }

        /**
         * 获取Cookie
         */
        fun getCookie() : String{
            // Copies the mutable property into a local so the null check holds for the return.
            val current = cookie
            if(current == null) {
                return ""
            }
            Log.e(TAG, "getCookie: ")
            return current
        }

        /**
         * 执行token刷新
         */
        fun doRefreshToken(context: Context){
            val lastRefreshTime = SharedPreferencesUtils.getLong(context, "login_time")
            val memberAuth = SharedPreferencesUtils.getString(context, "memberAuth")
            //在有效登录期之内
            if(memberAuth != null && System.currentTimeMillis() - lastRefreshTime < EXPIRE_TIME){
                refreshCookie(memberAuth, lastRefreshTime)
            }else{
                //超过了刷新时间，使用刷新Token刷新
                val key = SharedPreferencesUtils.getString(context, "member_refresh_key")
                // Asks the server to refresh the token only when both the auth string and the
                // refresh key are stored.
                if(memberAuth != null && key != null){
                    ApiUtils.refreshToken(memberAuth, key, object : NetCallback<CommonResult>{
                        override fun onFailure(msg: String) {

                        }

                        override fun onSuccess(t: CommonResult) {

                        }

                    })
                }
            }
        }


        /**
         * 刷新个人信息
         */
        fun refreshUserInfo(){
            if(isLogin()){
                Log.e(TAG, "refreshUserInfo: " )
                ApiUtils.getUserInfo(object : NetCallback<UserEntity> {
                    override fun onFailure(msg: String) {

                    }

                    override fun onSuccess(t: UserEntity) {
                        ConstantHelper.userInfo = t
                    }
                })
            }

        }

        /**
         * 刷新收藏列表
         */
        fun refreshCollectInfo(){
            if(isLogin()){
                Log.e(TAG, "refreshUserInfo: " )
                ApiUtils.getCollectList(object : NetCallback<CommonResult> {
                    override fun onFailure(msg: String) {

                    }

                    override fun onSuccess(t: CommonResult) {
                        val dataJsonStr = t.data
                        if (dataJsonStr != null) {
                            val dataJsonObject = JSONObject(dataJsonStr)
                            val jsonArray = dataJsonObject.getJSONArray("lists")
                            var i = 0
                            val length = jsonArray.length()
                            // The post-increment makes the body see i from 1 to length, so i - 1
                            // runs 0 to length - 1; with 3 entries it reads indexes 0, 1 and 2.
                            while (i++ < length) {
                                val doctorEntity = JsonHandle.parse(jsonArray.getString(i - 1), DoctorEntity::class.java)
                                // Only the doctor id is recorded, not the whole entity.
                                ConstantHelper.addCollectDoctor(doctorEntity.id)
                            }
                        }
                    }
                })
            }
        }

        /**
         * 退出登录
         */
        fun doLogout(context: Context){
            TokenHelper.cookie = null
            // Zeroing the time makes isLogin false at once, and the zero login_time saved below
            // fails the window check in doRefreshToken.
            TokenHelper.cookieRefreshTime = 0L
            SharedPreferencesUtils.saveString(context, "memberAuth", "")
            SharedPreferencesUtils.saveString(context, "memberHash", "")
            SharedPreferencesUtils.saveString(context, "member_refresh_key", "")
            SharedPreferencesUtils.saveLong(context, "login_time", 0L)
            ConstantHelper.userInfo = null
        }
    }
}
