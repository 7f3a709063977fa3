/*
 * Drives registration and login through LoginModelImpl and tells the view which step to show. Both
 * paths show a loading dialog. On success loginSuccessHandle saves the auth values and login time
 * to shared preferences, refreshes the TokenHelper cookie, then fetches the user profile into
 * ConstantHelper before notifying the view. The viewValid flag, tied to ON_CREATE and ON_DESTROY,
 * stops callbacks from reaching a destroyed view.
 */
package com.gc.client.mine.presenter

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.gc.client.mine.contract.LoginContract
import com.gc.client.mine.entity.AuthEntity
import com.gc.client.mine.entity.RegisterMsgEntity
import com.gc.client.mine.model.LoginModelImpl
import com.gc.client.mine.ui.SharedPreferencesUtils
import com.gc.client.util.ConstantHelper
import com.gc.client.util.api.TokenHelper

class LoginPresenterImpl(val view: LoginContract.LoginView, val context: Context) : LifecycleObserver {

    private val model = LoginModelImpl()
    private var viewValid = false

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate(){
        viewValid = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy(){
        viewValid = false
    }

    /**
     * 注册
     */
    fun doRegister(info: RegisterMsgEntity) {
        view.showLoadingDialog()
        model.doRegister(info){authEntity, errMsg ->
            if(!viewValid){return@doRegister}
            // A null entity is a failure; on success the dialog stays open until the user-info
            // fetch in loginSuccessHandle completes.
            if(authEntity == null){
                view.dismissLoadingDialog()
                errMsg?.let { view.showToast(it) }
            } else {
                loginSuccessHandle(authEntity, true)
            }
        }
    }


    /**
     * 登录。
     */
    fun doLogin(phone: String, pwd: String, hash: String?, code: String) {
        view.showLoadingDialog()
        // A null hash is sent as an empty string through orEmpty.
        model.doLogin(phone, pwd, hash.orEmpty(), code){response, errMsg, errCode ->
            if(!viewValid){return@doLogin}
            // Error code 4401 does not count as a failure: the code was sent, so the view moves on
            // to the verification step.
            if(errCode == 4401){
                view.showToast("验证码已发送，请注意查收")
                view.dismissLoadingDialog()
                view.showLoginStep3View()
            }else if(response == null){
                view.dismissLoadingDialog()
                errMsg?.let { view.showToast(it) }
            }else{
                loginSuccessHandle(response)
            }
        }
    }

    /**
     * registerFlag only chooses which view callback runs at the end; the stored credentials are
     * the same for both paths.
     */
    private fun loginSuccessHandle(response: AuthEntity, registerFlag: Boolean = false){
        //存储授权信息
        SharedPreferencesUtils.saveString(context, "memberAuth", response.memberAuth)
        SharedPreferencesUtils.saveString(context, "memberHash", response.memberHash)
        SharedPreferencesUtils.saveString(context, "member_refresh_key", response.memberRefreshKey)
        // Stores the time of the login in epoch milliseconds.
        SharedPreferencesUtils.saveLong(context,"login_time", System.currentTimeMillis())

        TokenHelper.refreshCookie(response.memberAuth, System.currentTimeMillis())

        // Any error from getUserInfo is ignored. The view is still told that login or registration
        // succeeded, and ConstantHelper keeps its previous user.
        model.getUserInfo(){userInfo, _ ->
            userInfo?.let { ConstantHelper.userInfo = it }
            // The user info is stored before this check, so ConstantHelper is updated even when
            // the view is already destroyed.
            if(!viewValid){return@getUserInfo}
            view.dismissLoadingDialog()
            if(registerFlag){
                view.registerSuccessHandle()
            }else{
                view.loginSuccessHandle()
            }
        }
    }

}
