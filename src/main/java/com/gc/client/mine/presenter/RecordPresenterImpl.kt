/*
 * Presenter for the appointment record screen. It loads records on ON_CREATE, then makes a second
 * request for the doctors named in them and attaches each doctor to its appointments before
 * showing the list. `cancelRecord` reloads the whole chain after a successful cancel. Every
 * callback is dropped once `valid` turns false at ON_DESTROY.
 */
package com.gc.client.mine.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.gc.client.main.entity.DoctorEntity
import com.gc.client.mine.contract.RecordContract
import com.gc.client.mine.entity.AppointmentEntity
import com.gc.client.mine.model.RecordModelImpl

class RecordPresenterImpl(private val view: RecordContract.RecordView) : LifecycleObserver {
    private var valid = false
    private val model: RecordModelImpl = RecordModelImpl()

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        valid = true
        getRecords()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        valid = false
    }


    private fun getRecords() {
        model.getRecords { appointments, msg ->
            if (!valid)
                return@getRecords
            // A null list is a failure. An empty list is shown at once and skips the doctor
            // request.
            if (appointments == null) {
                view.dismissLoadingDialog()
                msg?.let { view.showToast(msg) }
                return@getRecords
            }
            if (appointments.isEmpty()) {
                view.dismissLoadingDialog()
                view.showRecordList(appointments)
                return@getRecords
            }
            getDoctors(appointments)
        }
    }

    private fun getDoctors(appointmentList: List<AppointmentEntity>) {
        // Builds a comma-joined id list with a trailing comma and skips id 0. For example, ids 3,
        // 0, 7 give "3,7,". If every id is 0, an empty string is sent.
        val sb = StringBuilder()
        for (a in appointmentList) {
            if (a.doctor_id != 0) {
                sb.append("${a.doctor_id},")
            }
        }
        model.getDoctors(sb.toString()) { doctors, msg ->
            if (!valid)
                return@getDoctors
            view.dismissLoadingDialog()
            if (doctors == null) {
                msg?.let { view.showToast(msg) }
                return@getDoctors
            }
            // Matches by comparing `doctor_id` as a string with `d.id`, and the first match wins.
            // An appointment with no match keeps whatever `doctorEntity` it already had.
            for (a in appointmentList) {
                for (d in doctors) {
                    if (a.doctor_id.toString() == d.id) {
                        a.doctorEntity = d
                        break
                    }
                }
            }
            view.showRecordList(appointmentList)
        }
    }

    fun cancelRecord(id: String) {
        view.showLoadingDialog()
        // On success the dialog is left open, because the reload path dismisses it. Only the
        // failure path closes it here.
        model.cancelRecord(id) {
            if (!valid)
                return@cancelRecord
            if (it == null) {
                view.showToast("预约已取消")
                getRecords()
                return@cancelRecord
            }
            view.dismissLoadingDialog()
            view.showToast(it)
        }
    }
}
