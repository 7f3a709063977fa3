package com.gc.client.main.contract

import android.content.Context
import com.gc.client.entity.ScheduleEntity
import com.gc.client.main.entity.DepartmentDetailEntity
import com.gc.client.main.entity.DoctorDetailEntity

/**
 * Contract for a single doctor's page: info, schedule, department, protocol, favourite state and
 * avatar.
 */
interface DoctorContract{

    /**
     * Every data callback gives its data, or nulls and the error message. collectDoctor and
     * cancelCollectDoctor report only an error message, null on success. avatarHandle needs a Context and gives
     * back a path string instead of the url it was given.
     */
    interface DoctorModel{
        /**
         * 获取当前医生排班数据
         * @param id 当前医生ID
         */
        fun getDoctorSchedule(id: String, callback: (list: List<ScheduleEntity>?, fastList: List<ScheduleEntity>?, error: String?) -> Unit)

        /**
         * 获取科室信息
         */
        fun getDepartmentInfo(id: String, callback: (departmentInfo: DepartmentDetailEntity?, error: String?) -> Unit)

        /**
         * 获取医生详细信息
         */
        fun getDoctorInfo(id: String, callback: (doctorInfo: DoctorDetailEntity?, error: String?) -> Unit)

        /**
         * 获取服务协议内容
         * @param id 当前展示的医生ID
         * @param callback 回调方法
         *
         * @return 协议标题 | 协议内容 | 错误信息
         */
        fun getProtocol(id: String, callback: (title: String?, content: String?, error: String?) -> Unit)

        /**
         * 收藏医生
         */
        fun collectDoctor(id: String, callback: (msg: String?)-> Unit)

        /**
         * 取消收藏
         */
        fun cancelCollectDoctor(id: String, callback: (msg: String?)-> Unit)

        /**
         * 获取头像
         * @param context 上下文内容
         * @param url 头像路径
         * @param callback 回调方法
         */
        fun avatarHandle(context: Context, url: String, callback: (path: String?)-> Unit)
    }

    /**
     * showCollectView takes the favourite state: true means collected, false means not collected.
     * showDoctorSchedule takes the ordinary list before the fast list, in the same order the model
     * returns them.
     */
    interface DoctorView{
        /**
         * 展示医生信息
         *
         * @param doctorInfo 医生信息
         */
        fun showDoctorInfo(doctorInfo: DoctorDetailEntity)

        /**
         * 展示医生的排班数据
         *
         * @param list 普通排班信息
         * @param fast 加速排班信息
         */
        fun showDoctorSchedule(id: String, list: List<ScheduleEntity>, fast: List<ScheduleEntity>)

        /**
         * 设置当前医生的科室信息
         *
         * @param entity 科室信息
         */
        fun showDepartmentInfo(entity: DepartmentDetailEntity)

        /**
         * 显示协议内容dialog
         * @param title 标题
         * @param content 内容
         */
        fun showProtocol(title: String, content: String)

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
         * 展示收藏框
         * @param state true：已收藏 false：未收藏
         */
        fun showCollectView(state: Boolean)

    }


}
