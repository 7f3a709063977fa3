package com.gc.client.main.contract

import com.gc.client.entity.ScheduleEntity
import com.gc.client.main.entity.DepartmentDetailEntity
import com.gc.client.main.entity.DoctorEntity

/**
 * Contract for the department page: department detail, its doctor list, each doctor's schedule and
 * the service protocol.
 */
interface DepartmentContract{

    /**
     * getDoctorSchedule returns the ordinary registration list and the fast follow-up list
     * separately. Each callback gives its data, or nulls and the error message.
     */
    interface DepartmentModel{
       /**
        * 获取排班表信息
        * @param id 当前医生ID
        * @param callback 回调函数
        *
        * @return 普通挂号信息 | 极速复诊信息 | 错误信息
        */
        fun getDoctorSchedule(id: String, callback: (list: List<ScheduleEntity>?, fastList: List<ScheduleEntity>?, error: String?) -> Unit)

        /**
         * 获取科室信息
         * @param id 科室ID
         * @param callback 回调方法
         *
         * @return 科室信息 | 错误信息
         */
        fun getDepartmentDetail(id: String, callback: (entity: DepartmentDetailEntity?, error: String?)-> Unit)

        /**
         * 获取科室医生列表
         * @param id 当前的分类ID
         * @param callback 回调方法
         * @return 医生列表 | 错误信息
         */
        fun getDoctorList(id: String, callback: (list: List<DoctorEntity>?, error: String?) -> Unit)

        /**
         * 获取服务协议内容
         * @param id 当前的分类ID
         * @param callback 回调方法
         *
         * @return 协议标题 | 协议内容 | 错误信息
         */
        fun getProtocol(id: String, callback: (title: String?, content: String?, error: String?) -> Unit)
    }

    /**
     * showDoctorSchedule takes the doctor id first, so the schedules go to the matching doctor and
     * not to the whole page.
     */
    interface DepartmentView{
        /**
         * 显示科室详情
         * @param entity
         */
        fun showDepartmentDetail(entity: DepartmentDetailEntity)

        /**
         * 显示科室下所有医生列表
         * @param list
         */
        fun showDoctorList(list: List<DoctorEntity>)

        /**
         * 显示预约医生的普通挂号和极速复诊排班数据
         *
         * @param id 预约的医生ID
         * @param list 普通挂号数据
         * @param fast 极速复诊数据
         */
        fun showDoctorSchedule(id: String, list: List<ScheduleEntity>, fast: List<ScheduleEntity>)

        /**
         * 显示协议内容dialog
         * @param title 标题
         * @param content 内容
         */
        fun showProtocol(title: String, content: String)

        /**
         * 显示加载框
         */
        fun showLoadingDialog()

        /**
         * 关闭加载框
         */
        fun dismissLoadingDialog()

        /**
         * 显示提示信息
         */
        fun showToast(msg: String)
    }
}
