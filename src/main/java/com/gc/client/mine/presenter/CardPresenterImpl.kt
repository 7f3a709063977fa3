/*
 * Presenter for the card screen, registered as a lifecycle observer. ON_CREATE marks it valid and
 * loads the member list, and ON_DESTROY clears the flag so model callbacks that arrive late return
 * before touching the view. bindCard shows a loading dialog and binds a card number for the
 * current user or another member.
 */
package com.gc.client.mine.presenter

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.gc.client.mine.contract.CardContract
import com.gc.client.mine.entity.UserEntity
import com.gc.client.mine.model.CardModelImpl
import com.gc.client.util.ConstantHelper

class CardPresenterImpl(private val view: CardContract.CardView) : LifecycleObserver {

    private val model = CardModelImpl()
    /**
     * Guards every model callback, so a destroyed view is never updated.
     */
    private var valid = false

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate(){
        valid = true
        getMembers()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy(){
        valid = false
    }

    private fun getMembers() {
        model.getMembers { list, errMsg ->
            if(!valid){
                return@getMembers
            }
            view.dismissLoadingDialog()
            // A null list means failure, and a null message then shows nothing beyond closing the
            // dialog.
            if(list == null){
                errMsg?.let { view.showToast(it) }
            }else{
                view.showMemberList(list)
            }
        }
    }

    fun bindCard(cardNo: String, userInfo: UserEntity?) {
        Log.e("CardPresenter", "bindCard: " )
        view.showLoadingDialog()
        // A member id is only sent when binding for someone other than the logged-in user
        val memberId = if (userInfo == null) {
            null
        } else {
            // If ConstantHelper.userInfo is null, the safe call yields null, so the ids differ
            // (unless userInfo.id is also null) and userInfo.id is sent.
            if (ConstantHelper.userInfo?.id == userInfo.id) {
                null
            } else {
                userInfo.id
            }
        }

        model.bindCardForMember(cardNo, memberId) { errMsg ->
            if (!valid) {
                return@bindCardForMember
            }
            view.dismissLoadingDialog()
            // The model reports success as a null error message.
            if (errMsg == null) {
                view.showToast("添加成功")
            } else {
                view.showToast(errMsg)
            }
        }
    }

}
