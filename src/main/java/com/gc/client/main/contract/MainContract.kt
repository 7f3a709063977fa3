/*
 * Pairs a model that loads department names and a name-to-department map with a view that displays
 * both or a toast.
 */
package com.gc.client.main.contract

import com.gc.client.main.entity.DepartmentEntity

interface MainContract{

    /**
     * Its callback has no error argument, and both values are nullable.
     */
    interface MainModel{
        /**
         * 获取科室列表
         * @param callback 回调函数
         */
        fun getDepartmentMap(callback: (departmentNames: List<String>?, departmentMap: Map<String, List<DepartmentEntity>>?) -> Unit)
    }

    interface MainView{
        /**
         * 更新科室信息
         * @param nameList 科室名称
         * @param departmentMap 科室名称与科室信息Map
         */
        fun showDepartment(nameList: List<String>, departmentMap: Map<String, List<DepartmentEntity>>)

        /**
         * 显示提示信息
         */
        fun showToast(msg: String)
    }
}
