/*
 * Loads a doctor detail screen through DoctorModelImpl. On create, if a doctor id was given, it
 * requests the doctor's info and schedule. A successful info result then chains into avatar
 * handling and a department lookup by the doctor's department_id. Collect and cancel-collect
 * update ConstantHelper's record on success and switch the collect view. Each callback that
 * touches the view checks the valid flag, set on ON_CREATE and cleared on ON_DESTROY, so late
 * results are ignored.
 */
package com.gc.client.main.presenter

import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.gc.client.main.contract.DoctorContract
import com.gc.client.main.entity.DoctorDetailEntity
import com.gc.client.main.model.DoctorModelImpl
import com.gc.client.util.AppConfig
import com.gc.client.util.ConstantHelper

/**
 * context is passed only to the model's avatar handling, and a null doctorId means nothing is
 * requested on create.
 */
class DoctorPresenterImpl(private val context: Context, private val doctorId: String?, private val view: DoctorContract.DoctorView) :
        LifecycleObserver {

    private val model = DoctorModelImpl()
    private var valid = false

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        valid = true
        doctorId?.let { id ->
            getDoctorInfo(id)
            getDoctorSchedule(id)
        }
    }

    private fun getDoctorInfo(id: String) {
        model.getDoctorInfo(id) { data, msg ->
            if (valid) {
                if (data != null) {
                    // Drop a trailing line break from the introduction
                    data.intro?.let {
                        // Only a single trailing CRLF pair is removed: "Hello\r\n" becomes
                        // "Hello", "Hello\r\n\r\n" keeps one pair, and a lone "\n" is left as it
                        // is.
                        if (it.endsWith("\r\n")) {
                            data.intro = it.substring(0, it.length - 2)
                        }
                    }
                    this.view.showDoctorInfo(data)
                    doctorAvatarHandle(data)
                    // The department lookup needs the loaded doctor's department_id, so it can
                    // only start after this result arrives.
                    getDepartmentInfo(data.department_id)
                } else if (msg != null) {
                    view.showToast(msg)
                }
            }
        }
    }

    private fun doctorAvatarHandle(info: DoctorDetailEntity) {
        model.avatarHandle(context, info.avatarPath) {

        }
    }

    private fun getDepartmentInfo(id: String) {
        // Failures are silent here, because a null result shows nothing and the message is
        // discarded.
        model.getDepartmentInfo(id) { data, _ ->
            if (valid) {
                data?.let {
                    view.showDepartmentInfo(it)
                }
            }
        }
    }

    fun getDoctorSchedule(id: String) {
        view.showLoadingDialog()
        model.getDoctorSchedule(id) { scheduleList, fastList, msg ->
            if (valid) {
                view.dismissLoadingDialog()
                // A null fast list shows only the message, and a fast list without a schedule
                // closes the dialog and shows nothing else.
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

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        this.valid = false
    }

    fun doCollect(id: String) {
        view.showLoadingDialog()
        model.collectDoctor(id) {
            if (valid) {
                view.dismissLoadingDialog()
                if (it == null) {
                    // The stored record is keyed on the screen's doctorId rather than the id
                    // argument and is skipped when doctorId is null, but the view still switches
                    // to the collected state.
                    doctorId?.let { docId ->
                        ConstantHelper.addCollectDoctor(docId)
                    }
                    view.showCollectView(true)
                } else {
                    view.showToast(it)
                }
            }
        }
    }

    fun doCancelCollect(id: String) {
        view.showLoadingDialog()
        model.cancelCollectDoctor(id) {
            if (valid) {
                view.dismissLoadingDialog()
                if (it == null) {
                    // As in doCollect, the removal uses doctorId while the request used id.
                    doctorId?.let { docId ->
                        ConstantHelper.removeCollectDoctor(docId)
                    }
                    view.showCollectView(false)
                } else {
                    view.showToast(it)
                }
            }
        }
    }

    fun getProtocol() {
        view.showLoadingDialog()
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
