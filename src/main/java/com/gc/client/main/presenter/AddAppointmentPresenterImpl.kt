/*
 * Connects an appointment-booking screen to MemberModelImpl. On create it loads the member list,
 * and later it forwards booking and protocol requests to the model. Each callback checks the
 * viewValid flag, which is set on create and cleared on destroy, so results that arrive after the
 * screen is gone are dropped. The three booking variants share one result handler, which treats a
 * null message as success.
 */
package com.gc.client.main.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.gc.client.main.contract.AddAppointmentContract
import com.gc.client.main.entity.OrderInfoEntity
import com.gc.client.mine.entity.UserEntity
import com.gc.client.mine.model.MemberModelImpl

class AddAppointmentPresenterImpl(val view: AddAppointmentContract.AddAppointmentView) : LifecycleObserver {

    /**
     * Starts false and is true only between ON_CREATE and ON_DESTROY.
     */
    private var viewValid = false
    private val model = MemberModelImpl()

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        viewValid = true
        this.getMembers()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        viewValid = false
    }

    private fun getMembers() {
        model.getMembers { data, msg ->
            if (viewValid) {
                // When data is present it wins over msg, and when both are null nothing is shown.
                when {
                    data != null -> {
                        view.showUserInfo(data)
                    }
                    msg != null -> view.showToast(msg)
                }
            }
        }
    }

    fun addAppointmentWithUser(orderInfo: OrderInfoEntity, userInfo: UserEntity) {
        // The dialog is closed again in addAppointHandle.
        view.showLoadingDialog()
        model.addAppointmentWithUser(orderInfo, userInfo) {
            this.addAppointHandle(it)
        }
    }

    fun addAppointmentWithMember(orderInfo: OrderInfoEntity, memberId: String) {
        view.showLoadingDialog()
        model.addAppointmentWithMember(orderInfo, memberId) {
            this.addAppointHandle(it)
        }
    }

    fun addAppointment(orderInfo: OrderInfoEntity) {
        view.showLoadingDialog()
        model.addAppointment(orderInfo) {
            this.addAppointHandle(it)
        }
    }

    /**
     * A null message means the booking succeeded, and any non-null message is shown as the error
     * text.
     */
    private fun addAppointHandle(msg: String?) {
        if (!viewValid) {
            return
        }
        this.view.dismissLoadingDialog()
        when {
            msg == null -> {
                view.showAddSuccessView()
            }
            else -> {
                view.showToast(msg)
            }
        }
    }

    fun getProtocol(id: String) {
        view.showLoadingDialog()
        model.getProtocol(id) { title, content, error ->
            if (viewValid) {
                view.dismissLoadingDialog()
                when {
                    // The protocol is shown only when both title and content are present;
                    // otherwise a non-null error is shown, and with neither, the call only closes
                    // the dialog.
                    title != null && content != null -> view.showProtocol(title, content)
                    error != null -> view.showToast(error)
                }
            }
        }
    }

}
