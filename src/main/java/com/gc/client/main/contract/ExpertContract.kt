package com.gc.client.main.contract

import com.gc.client.main.entity.DepartmentEntity
import com.gc.client.main.entity.ServerContentEntity

/**
 * Contract for the expert team page and the dry-skin service detail.
 */
interface ExpertContract{

    /**
     * Both callbacks return the data, or null and the error message.
     */
    interface ExpertModel{
        /**
         * 获取所有分类和科室信息
         * @param callback 回调函数
         *
         * @return 所有科室列表 | 错误信息
         */
        fun getDepartmentMap(callback: (Map<String, List<DepartmentEntity>>?, error: String?) -> Unit)

        /**
         * 获取干皮护理内容
         * @param id 当前干皮护理的ID
         * @param callback 回调函数
         *
         * @return 干皮护理服务内容 | 错误信息
         */
        fun getServerDetail(id:String, callback: (detail: List<ServerContentEntity>?, error: String?) -> Unit)
    }

    /**
     * showDepartment receives the whole grouped map at once, not one group at a time.
     */
    interface ExpertView{
        /**
         * 显示专家团队
         * @param departmentMap 专家所有分类信息
         */
        fun showDepartment(departmentMap: Map<String, List<DepartmentEntity>>)

        /**
         * 显示干皮门诊详情
         * @param list 干皮服务详情
         */
        fun showAdvantageView(list: List<ServerContentEntity>)

        /**
         * 显示提示信息
         */
        fun showToast(msg: String)
    }
}
