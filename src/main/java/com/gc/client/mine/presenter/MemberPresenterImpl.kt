/*
 * Presenter for the member screen. It loads the member list when the observed lifecycle reaches
 * ON_CREATE, adds new members, and fetches the member protocol text, passing each result to the
 * view. Every model callback first checks `valid`, which is true only between ON_CREATE and
 * ON_DESTROY, so no view method runs after the screen is destroyed. A successful add chains into a
 * list reload, and that reload dismisses the loading dialog the add opened.
 */
package com.gc.client.mine.presenter

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.gc.client.mine.contract.MemberContract
import com.gc.client.mine.entity.UserEntity
import com.gc.client.mine.model.MemberModelImpl
import com.gc.client.util.AppConfig

class MemberPresenterImpl(private val view: MemberContract.MemberView, private val context: Context) :
        LifecycleObserver {
    private val model: MemberModelImpl = MemberModelImpl()
    /**
     * Lifecycle gate for callbacks. A result that arrives before ON_CREATE or after ON_DESTROY is
     * dropped.
     */
    private var valid = false
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        valid = true
        getMembers()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        valid = false
    }

    /**
     * Blocks a second add request while one is pending. It is cleared at the start of the
     * callback, before the `valid` check, so it resets even when the view has gone.
     */
    private var addMemberFlag = false

    fun addMember(name: String, idNumber: String, cardType: String, phone: String) {
        if (addMemberFlag)
            return
        addMemberFlag = true
        view.showLoadingDialog()
        model.addMember(name, idNumber, cardType, phone) {
            addMemberFlag = false
            if (!valid)
                return@addMember
            // A null result means success and any string is the error message. On success the
            // dialog stays open until `getMembers` dismisses it.
            if (it == null) {
                view.showToast("添加成功")
                getMembers()
            } else {
                view.showToast(it)
                view.dismissLoadingDialog()
            }
        }
    }

    private fun getMembers() {
        model.getMembers { users, msg ->
            if (!valid)
                return@getMembers
            view.dismissLoadingDialog()
            // A null list marks failure. If `msg` is also null, the dialog closes and nothing else
            // is shown.
            if (users == null) {
                msg?.let { view.showToast(it) }
                return@getMembers
            }
            view.showMemberList(users)
            view.clearMemberInfo()
        }
    }


    fun getProtocol() {
        view.showLoadingDialog()
        model.getProtocol(AppConfig.PROTOCOL_ID_MEMBER) { title, content, msg ->
            if (!valid)
                return@getProtocol
            view.dismissLoadingDialog()
            // A missing title or a missing content both count as failure, so a partial protocol is
            // never shown.
            if (title == null || content == null) {
                msg?.let { view.showToast(msg) }
                return@getProtocol
            }
            view.showProtocol(title, content)
        }
    }

}
