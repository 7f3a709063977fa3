/*
 * Presenter for booking a service project identified by `serverId` and `projectId`. On ON_CREATE
 * it requests the schedule and the member list. It loads a protocol on request and submits an
 * appointment in three forms: with user details, with a member id, or with neither. The three
 * submit methods share one guard, write the ids into the shared `ConstantHelper.orderInfo`, and
 * send their result to `addAppointHandle`. `viewValid` drops callbacks after ON_DESTROY.
 */
package com.gc.client.mine.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.gc.client.entity.ScheduleEntity
import com.gc.client.main.contract.ServerAppointmentContract
import com.gc.client.main.entity.OrderInfoEntity
import com.gc.client.main.model.ServerAppointmentModelImpl
import com.gc.client.mine.entity.UserEntity
import com.gc.client.util.ConstantHelper

class ServerAppointmentPresenterImpl(
        private val view: ServerAppointmentContract.ServerAppointmentView,
        private val serverId: String?,
        private val projectId: String?
) : LifecycleObserver {
    private val model = ServerAppointmentModelImpl()
    private var viewValid = false

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        viewValid = true
        getServerSchedule()
        getMembers()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        viewValid = false
    }

    private fun getServerSchedule() {
        // If either id is null or empty, no request is made, so the schedule view is never filled
        // and no dialog is dismissed. After this check both ids smart-cast to non-null `String`.
        if (serverId.isNullOrEmpty() || projectId.isNullOrEmpty())
            return
        model.getServerSchedule(serverId, projectId) { schedules, fastList, msg ->
            if (!viewValid)
                return@getServerSchedule
            view.dismissLoadingDialog()
            // A null fastList value marks failure. If fastList is set but schedules is null, nothing
            // is shown and no toast appears.
            if (fastList == null) {
                msg?.let {
                    view.showToast(msg)
                }
                return@getServerSchedule
            }
            schedules?.let {
                view.showSchedule(it, fastList)
            }
        }
    }

    /**
     * This method is public so the view can reload members. It never shows the loading dialog
     * itself but always dismisses it.
     */
    fun getMembers() {
        model.getMembers { members, msg ->
            if (!viewValid)
                return@getMembers
            view.dismissLoadingDialog()
            if (members == null) {
                msg?.let {
                    view.showToast(it)
                }
                return@getMembers
            }
            view.showUserInfo(members)
        }
    }

    fun getProtocol(id: String) {
        view.showLoadingDialog()
        model.getProtocol(id) { title, content, msg ->
            if (!viewValid)
                return@getProtocol
            view.dismissLoadingDialog()
            // Either part missing is treated as failure.
            if (title == null || content == null) {
                msg?.let { view.showToast(msg) }
                return@getProtocol
            }
            view.showProtocol(title, content)
        }
    }

    fun addAppointmentWithUser(orderInfo: OrderInfoEntity, userInfo: UserEntity) {
        // With a missing id the call returns silently, without a dialog or a toast.
        if (serverId.isNullOrEmpty() || projectId.isNullOrEmpty())
            return
        // The ids go onto the globally held `ConstantHelper.orderInfo`, and only when it is
        // non-null. The `orderInfo` argument is passed to the model without being changed here.
        ConstantHelper.orderInfo?.let {
            it.serviceId = serverId
            it.serviceSubsetId = projectId
        }
        view.showLoadingDialog()
        model.addAppointmentWithUser(serverId, projectId, orderInfo, userInfo) { addAppointHandle(it) }
    }

    /**
     * Same flow as `addAppointmentWithUser`, but the person is given by an existing member id.
     */
    fun addAppointmentWithMember(orderInfo: OrderInfoEntity, memberId: String) {
        if (serverId.isNullOrEmpty() || projectId.isNullOrEmpty())
            return
        ConstantHelper.orderInfo?.let {
            it.serviceId = serverId
            it.serviceSubsetId = projectId
        }
        view.showLoadingDialog()
        model.addAppointmentWithMember(serverId, projectId, orderInfo, memberId) { addAppointHandle(it) }
    }

    /**
     * Same flow again, with no user details or member id sent.
     */
    fun addAppointment(orderInfo: OrderInfoEntity) {
        if (serverId.isNullOrEmpty() || projectId.isNullOrEmpty())
            return
        ConstantHelper.orderInfo?.let {
            it.serviceId = serverId
            it.serviceSubsetId = projectId
        }
        view.showLoadingDialog()
        model.addAppointment(serverId, projectId, orderInfo) { addAppointHandle(it) }
    }

    /**
     * This is the shared result handler for the three submit methods. A null message means success
     * and shows the success view, while any string is shown as a toast. The dialog is closed in
     * both cases.
     */
    private fun addAppointHandle(msg: String?) {
        if (!viewValid)
            return
        view.dismissLoadingDialog()
        if (msg == null) {
            view.showAddSuccessView()
            return
        }
        view.showToast(msg)
    }
}
