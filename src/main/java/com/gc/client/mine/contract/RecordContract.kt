/*
 * Pairs a model that loads, cancels and enriches appointment records with a view that lists
 * records and shows toasts. Results arrive through nullable-data-plus-error callbacks.
 */
package com.gc.client.mine.contract

import com.gc.client.main.entity.DoctorEntity
import com.gc.client.mine.entity.AppointmentEntity

interface RecordContract {

    interface RecordModel{
        fun getRecords(callback: (list: List<AppointmentEntity>?, err: String?) -> Unit)
        fun cancelRecord(id: String, callback: (err: String?) -> Unit)
        /**
         * Doctor ids are passed as one string, not as a list.
         */
        fun getDoctors(ids: String, callback: (doctorList: List<DoctorEntity>?, err: String?) -> Unit)
    }

    interface RecordView{
        fun showLoadingDialog()
        fun dismissLoadingDialog()

        fun showRecordList(list: List<AppointmentEntity>)
        fun showToast(msg: String)
    }
}
