/*
 * Pairs a model for changing the phone, updating identity details and requesting image and SMS
 * codes with a view that shows the image code, toasts and an exit action.
 */
package com.gc.client.mine.contract

interface UserInfoContract {

    interface UserInfoModel {
        fun changePhone(code: String, phone: String, callback: (error: String?) -> Unit)
        fun updateUserInfo(name: String, idCardType: String, idNumber: String, callback: (error: String?) -> Unit)
        fun getPhotoCode(callback: (id: String?, imgStr: String?, err: String?) -> Unit)
        /**
         * Takes the id and typed answer from an image code obtained through getPhotoCode.
         */
        fun getPhoneCode(phone: String, photoCodeId: String, photoCode: String, callback: (error: String?) -> Unit)
    }

    interface UserInfoView {
        fun showLoadingDialog()
        fun dismissLoadingDialog()

        fun showPhotoCode(id: String, imgStr: String)
        fun showToast(msg: String)
        fun doExit()
    }
}
