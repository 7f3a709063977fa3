/*
 * Drives a department screen through DepartmentModelImpl. On create it issues the
 * department-detail and doctor-list requests back to back without waiting for either, and on
 * demand it fetches a schedule or the appointment-time protocol. A valid flag, set on ON_CREATE
 * and cleared on ON_DESTROY, makes each callback ignore results that arrive after the screen is
 * destroyed. Loading dialogs opened by the on-demand requests are closed only inside those guarded
 * callbacks.
 */
package com.gc.client.main.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.gc.client.main.contract.DepartmentContract
import com.gc.client.main.model.DepartmentModelImpl
import com.gc.client.util.AppConfig

/**
 * id is the key for both the detail and the doctor-list requests made on create.
 */
class DepartmentPresenterImpl(private val id: String, private val view: DepartmentContract.DepartmentView) :
        LifecycleObserver {

    private val model = DepartmentModelImpl()
    private var valid = false

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        this.valid = true
        model.getDepartmentDetail(id) { data, msg ->
            if (valid) {
                if (data != null) {
                    view.showDepartmentDetail(data)
                } else {
                    // On failure msg must be non-null, because !! throws when data and msg are
                    // both null.
                    view.showToast(msg!!)
                }
            }
        }
        model.getDoctorList(id) { data, msg ->
            if (valid) {
                if (data != null) {
                    view.showDoctorList(data)
                } else {
                    view.showToast(msg!!)
                }
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        this.valid = false
    }

    /**
     * This parameter shadows the class's id field; it is the one sent to the model and passed back
     * to showDoctorSchedule.
     */
    fun getDoctorSchedule(id: String) {
        view.showLoadingDialog()
        model.getDoctorSchedule(id) { scheduleList, fastList, msg ->
            if (valid) {
                view.dismissLoadingDialog()
                // A missing fast list takes precedence over the schedule, so only the message
                // is shown. With a fast list but no schedule, only the dialog closes.
                if (fastList == null) {
                    msg?.let {
                        view.showToast(it)
                    }
                } else if (scheduleList != null) {
                    view.showDoctorSchedule(id, scheduleList, fastList)
                }
            }
        }
    }

    fun getProtocol() {
        view.showLoadingDialog()
        // The protocol id is fixed to the appointment-time entry in AppConfig rather than supplied
        // by the caller.
        model.getProtocol(AppConfig.PROTOCOL_ID_APPOINTMENT_TIME) { title, content, error ->
            if (valid) {
                view.dismissLoadingDialog()
                when {
                    title != null && content != null -> view.showProtocol(title, content)
                    error != null -> view.showToast(error)
                }
            }
        }
    }
}
