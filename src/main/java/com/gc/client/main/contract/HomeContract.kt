package com.gc.client.main.contract

import com.gc.client.main.entity.DepartmentEntity

interface HomeContract{

    /**
     * The map groups departments by their group name (sortname), or null and the error message.
     */
    interface HomeModel{
        /**
         * 获取科室信息
         * @param callback 回调函数
         *
         * @return 科室信息 | 错误信息
         */
        fun getDepartmentMap(callback: (departmentMap: Map<String, List<DepartmentEntity>>?, error: String?) -> Unit)
    }

    interface HomeView{
        /**
         * 展示科室信息
         * @param departmentMap 科室信息Map<首字母， 科室信息>
         */
        fun showDepartment(departmentMap: Map<String, List<DepartmentEntity>>)

        /**
         * 显示提示信息
         */
        fun showToast(msg: String)
    }
}
