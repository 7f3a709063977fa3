/*
 * Drives the user-info editing screen. Each public method shows the view's loading dialog and
 * calls the matching UserInfoModelImpl request; its callback then dismisses the dialog and reports
 * the outcome through the view. The model's callbacks signal success with a null message and
 * failure with a non-null one. The presenter observes a lifecycle: viewValid is raised on
 * ON_CREATE and cleared on ON_DESTROY, and it gates every callback so a late reply never touches a
 * destroyed view.
 */
package com.gc.client.mine.presenter

import android.content.Context
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.gc.client.mine.contract.UserInfoContract
import com.gc.client.mine.model.UserInfoModelImpl
import com.gc.client.util.ConstantHelper
import com.gc.client.util.api.TokenHelper

class UserInfoPresenterImpl(val view: UserInfoContract.UserInfoView, private val context: Context): LifecycleObserver {

    /**
     * Stays false until the owning lifecycle delivers ON_CREATE, so any reply that arrives before
     * that or after ON_DESTROY is dropped entirely, including the dialog dismissal.
     */
    private var viewValid = false
    private val model = UserInfoModelImpl()

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate(){
        viewValid = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy(){
        viewValid = false
    }

    fun getPhotoCode(){
        view.showLoadingDialog()
        model.getPhotoCode { id, imgStr, msg ->
            if (!viewValid) return@getPhotoCode
            view.dismissLoadingDialog()
            // Both id and imgStr are needed to show the image. If only msg is set it becomes a
            // toast, and if all three are null nothing is shown.
            if (id != null && imgStr != null){
                view.showPhotoCode(id, imgStr)
            }else if (msg != null){
                view.showToast(msg)
            }
        }
    }

    fun getPhoneCode(phone: String, photoCodeId: String, photoCode: String){
        Log.d("TAG", "getPhoneCode() called with: phone = $phone, photoCodeId = $photoCodeId, photoCode = $photoCode")
        view.showLoadingDialog()
        model.getPhoneCode(phone, photoCodeId, photoCode) { msg ->
            if (!viewValid) return@getPhoneCode
            view.dismissLoadingDialog()
            if (msg == null){
                view.showToast("验证码已发送，请注意查收")
            }else{
                view.showToast(msg)
            }
        }
    }

    fun changePhone(code: String, phone: String){
        Log.e("TAG", "changePhone: phone = $phone")
        view.showLoadingDialog()
        model.changePhone(code, phone) { msg ->
            if (!viewValid) return@changePhone
            view.dismissLoadingDialog()
            if (msg == null){
                // Success clears the stored login and then closes the view, so the user has to
                // sign in again after the number changes.
                TokenHelper.doLogout(context)
                view.showToast("手机号已修改,请重新登录")
                view.doExit()
            }else{
                view.showToast(msg)
            }
        }
    }

    fun updateUserInfo(name: String, idCardType: String, idNumber: String){
        view.showLoadingDialog()
        model.updateUserInfo(name, idCardType, idNumber){ msg ->
            if (!viewValid) return@updateUserInfo
            view.dismissLoadingDialog()
            if (msg == null){
                view.showToast("用户信息修改完成")
                // The cached user is updated from the submitted arguments only after the server
                // reports success; if ConstantHelper.userInfo is null, the copy is skipped without
                // any error.
                ConstantHelper.userInfo?.apply {
                    this.name = name
                    this.idtypecode = idCardType
                    this.idnumber = idNumber
                }
                view.doExit()
            }else{
                view.showToast(msg)
            }
        }
    }
}
