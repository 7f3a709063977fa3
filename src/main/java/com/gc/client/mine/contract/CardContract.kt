/*
 * Pairs a model that fetches cards and members and binds a card number to a member, reporting each
 * result as data or an error string through a callback, with a view that shows loading, lists and
 * toasts.
 */
package com.gc.client.mine.contract

import com.gc.client.entity.CardEntity
import com.gc.client.mine.entity.UserEntity

interface CardContract {

    interface CardModel {
        fun getCards(callback: (cardList: List<CardEntity>?, error: String?) -> Unit)
        fun getMembers(callback: (memberList: List<UserEntity>?, error: String?) -> Unit)
        fun bindCardForMember(cardNo: String, memberId: String?, callback: (error: String?) -> Unit)
    }

    interface CardView {
        fun showLoadingDialog()
        fun dismissLoadingDialog()

        fun showCardList(list: List<CardEntity>)
        fun showMemberList(list: List<UserEntity>)
        fun showToast(msg: String)
    }
}
