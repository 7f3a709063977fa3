package com.gc.client.main.contract

import com.gc.client.main.entity.OrderInfoEntity
import com.gc.client.mine.entity.UserEntity

/**
 * Pairs the model that loads data and submits bookings with the view that renders the results.
 * Every model call reports back through a callback rather than a return value.
 */
interface AddAppointmentContract {

    /**
     * getProtocol hands the id back with the title and content, so a reply can be matched to the
     * appointment it was asked for.
     */
    interface AddAppointmentModel{
        /**
         * 获取服务协议内容
         * @param id 当前的预约ID
         * @param callback 回调方法
         * @return 预约ID | 协议标题 | 协议内容
         */
        fun getProtocol(id: String, callback: (id: String, title:String, content: String) -> Unit)

        /**
         * 获取用户信息
         * @param callback 回调方法
         * @return 用户信息列表 | 预约ID
         */
        fun getMembers(callback: (list: List<UserEntity>, categoryId: String) -> Unit)

        /**
         * 调用后台添加预约接口
         * @param info 预约信息
         * @param callback 回调方法
         * @return 是否添加成功
         */
        fun addAppointment(info: OrderInfoEntity, callback: (result: String) -> Unit)

        /**
         * 新增就诊人
         *
         * @param name 用户名称
         * @param idNumber 身份证号码
         * @param type 证件类型
         * @param phone 手机号码
         * @param callback 回调方法
         */
        fun addMember(name: String, idNumber: String, type: String, phone: String, callback: (result: String)->Unit)
    }

    /**
     * A request that shows the loading dialog should dismiss it again whether it succeeds or
     * fails.
     */
    interface AddAppointmentView{
        /**
         * 显示协议内容dialog
         * @param title 标题
         * @param content 内容
         */
        fun showProtocol(title: String, content: String)

        /**
         * 显示用户信息
         * @param list 就诊人列表
         */
        fun showUserInfo(list: List<UserEntity>)

        /**
         * 预约添加成功
         */
        fun showAddSuccessView()

        /**
         * 显示提示信息
         */
        fun showToast(msg: String)

        /**
         * 显示加载框
         */
        fun showLoadingDialog()

        /**
         * 关闭加载框
         */
        fun dismissLoadingDialog()
    }
}
