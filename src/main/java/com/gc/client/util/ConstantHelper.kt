/*
 * Keeps app-wide mutable state in a companion object: the shared ExoPlayer, the current user, the
 * current appointment record, a department lookup and the list of collected doctor ids.
 * feedDepartmentData must run before the department name and logo lookups can return anything
 * other than their fallbacks.
 */
package com.gc.client.util

import com.gc.client.main.entity.DepartmentEntity
import com.gc.client.main.entity.OrderInfoEntity
import com.gc.client.mine.entity.UserEntity
import com.google.android.exoplayer2.ExoPlayer

class ConstantHelper {

    companion object {
        /**
         * 版本号
         */
        const val VERSION_CODE: Int = 1000

        /**
         * 播放器
         */
        var player: ExoPlayer? = null

        /**
         * 用户信息
         */
        var userInfo: UserEntity? = null

        /**
         * 预约记录
         */
        var orderInfo: OrderInfoEntity? = null

        /**
         * 科室数据
         */
        var departmentMap = mutableMapOf<String, DepartmentEntity>()

        fun feedDepartmentData(list: List<DepartmentEntity>) {
            for (department in list) {
                // Keys are the id in string form, so a later entry with the same id replaces an
                // earlier one; this method only adds or replaces entries.
                departmentMap[department.id.toString()] = department
            }
        }

        fun getDepartmentName(id: String): String {
            val department: DepartmentEntity? = departmentMap[id]

            if (department == null) {
                // An unknown id falls back to this label rather than null; for a known id, the
                // department's category field is returned as its name.
                return "其他"
            }

            return department.category
        }

        fun getDepartmentLogo(id: String): String {
            val department: DepartmentEntity? = departmentMap[id]

            if (department == null) {
                // The logo lookup falls back to an empty path for an unknown id.
                return ""
            }

            return department.iconPath
        }

        var collectList = mutableListOf<String>()
        
        fun isCollected(id: String): Boolean {
            return collectList.contains(id)
        }

        /**
         * Adding checks membership first, so each doctor id appears at most once; removal does
         * nothing for an id that is absent.
         */
        fun addCollectDoctor(doctorId: String) {
            if (!collectList.contains(doctorId)) {
                collectList.add(doctorId);
            }
        }

        fun removeCollectDoctor(doctorId: String) {
            if (collectList.contains(doctorId)) {
                collectList.remove(doctorId)
            }
        }
    }
}
