package com.gc.client.main.contract

import com.gc.client.entity.ScheduleEntity
import com.gc.client.main.entity.OrderInfoEntity
import com.gc.client.mine.entity.UserEntity

/**
 * Contract for booking a service project, either for an existing member or while creating a new
 * one.
 */
interface ServerAppointmentContract{

    /**
     * There are three booking paths, and each takes serverId and project. addAppointment books
     * with the order info only. addAppointmentWithUser creates the member from a UserEntity and
     * books. addAppointmentWithMember binds an existing memberId. getServerSchedule hands back the
     * ordinary and fast lists, or nulls and the error message.
     */
    interface ServerAppointmentModel{
        /**
         * 获取服务协议内容
         * @param id 当前的预约ID
         * @param callback 回调方法
         * @return 协议标题 | 协议内容 | 错误信息
         */
        fun getProtocol(id: String, callback: (title: String?, content: String?, error: String?) -> Unit)

        /**
         * 获取用户信息
         * @param callback 回调方法
         * @return 用户信息列表 | 错误信息
         */
        fun getMembers(callback: (list: List<UserEntity>?, error: String?) -> Unit)

        /**
         * 调用后台添加预约接口
         * @param info 预约信息
         * @param callback 回调方法
         * @return 错误信息，成功时为null
         */
        fun addAppointment(serverId: String, project: String, info: OrderInfoEntity, callback: (result: String?) -> Unit)

        /**
         * 新增就诊人
         *
         * @param name 用户名称
         * @param idNumber 身份证号码
         * @param type 证件类型
         * @param phone 手机号码
         * @param callback 回调方法
         */
        fun addMember(name: String, idNumber: String, type: String, phone: String, callback: (result: String?)->Unit)

        /**
         * 新增就诊人并添加预约
         */
        fun addAppointmentWithUser(serverId: String, project: String, orderInfo: OrderInfoEntity, userInfo: UserEntity, callback: (result: String?) -> Unit)

        /**
         * 绑定就诊人并且添加预约信息
         */
        fun addAppointmentWithMember(serverId: String, project: String, orderInfo: OrderInfoEntity, memberId: String, callback: (result: String?) -> Unit)

        /**
         * 获取服务项目排班列表
         */
        fun getServerSchedule(serverId: String, project: String, callback: (list: List<ScheduleEntity>?, fastList: List<ScheduleEntity>?, error: String?) -> Unit)
    }

    /**
     * showSchedule takes the ordinary list first and the fast list second, with no id, unlike the
     * doctor views.
     */
    interface ServerAppointmentView{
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

        /**
         * 显示服务详细信息
         *
         * @param scheduleList 普通排班信息
         * @param list 加速信息
         */
        fun showSchedule(scheduleList: List<ScheduleEntity>, list: List<ScheduleEntity>)
    }
}
