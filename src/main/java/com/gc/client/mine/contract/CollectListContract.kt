/*
 * Pairs a model that loads doctors, their schedules and a protocol text with a view that renders
 * them. Each model callback carries nullable data plus an error string, and the view takes
 * non-null results.
 */
package com.gc.client.mine.contract

import com.gc.client.entity.ScheduleEntity
import com.gc.client.main.entity.DoctorEntity

interface CollectListContract {

    interface CollectListModel {
        fun getDoctorList(callback: (doctorList: List<DoctorEntity>?, error: String?) -> Unit)
        /**
         * Ordinary and fast schedules come back as two separate lists, and showDoctorSchedule
         * receives the same id with both lists.
         */
        fun getDoctorSchedule(id: String, callback: (ordinary: List<ScheduleEntity>?, fast: List<ScheduleEntity>?, error: String?) -> Unit)
        fun getProtocol(id: String, callback: (title: String?, content: String?, error: String?) -> Unit)
    }

    interface CollectListView {
        fun showLoadingDialog()
        fun dismissLoadingDialog()

        fun showDoctorList(list: List<DoctorEntity>)
        fun showDoctorSchedule(id: String, list: List<ScheduleEntity>, fast: List<ScheduleEntity>)
        fun showProtocol(title: String, content: String)
        fun showToast(msg: String)

    }
}
