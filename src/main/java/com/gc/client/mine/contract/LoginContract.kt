/*
 * Pairs a login and registration model with a view that reacts to success, a third login step and
 * toast messages. Results arrive through callbacks as a nullable AuthEntity or UserEntity plus
 * error text.
 */
package com.gc.client.mine.contract

import com.gc.client.mine.entity.AuthEntity
import com.gc.client.mine.entity.RegisterMsgEntity
import com.gc.client.mine.entity.UserEntity

interface LoginContract {

    interface LoginModel {
        /**
         * Alongside data and error text, this callback carries an optional numeric code.
         */
        fun doLogin(phone: String, pwd: String, hash: String, code: String, callback: (info: AuthEntity?, error: String?, code: Int?) -> Unit)
        fun doRegister(info: RegisterMsgEntity, callback: (info: AuthEntity?, error: String?) -> Unit)
        fun getUserInfo(callback: (info: UserEntity?, error: String?) -> Unit)
    }

    interface LoginView {
        fun showLoadingDialog()
        fun dismissLoadingDialog()

        fun showLoginStep3View()
        fun loginSuccessHandle()
        fun registerSuccessHandle()
        fun showToast(msg: String)
    }
}
