/*
 * Pairs a member and appointment model with a view that lists members, clears entered member
 * details and shows a protocol. Every model operation reports through a callback whose error
 * string is set on failure.
 */
package com.gc.client.mine.contract

import com.gc.client.main.entity.OrderInfoEntity
import com.gc.client.mine.entity.UserEntity

interface MemberContract {

    interface MemberModel {
        fun getProtocol(id: String, callback: (title: String?, content: String?, error: String?) -> Unit)
        /**
         * The three appointment calls differ only in who is attached: nobody extra, an existing
         * member by id, or a full UserEntity.
         */
        fun addAppointment(orderInfo: OrderInfoEntity, callback: (error: String?) -> Unit)
        fun addAppointmentWithMember(orderInfo: OrderInfoEntity, memberId: String, callback: (error: String?) -> Unit)
        fun addAppointmentWithUser(orderInfo: OrderInfoEntity, userInfo: UserEntity, callback: (error: String?) -> Unit)
        fun addMember(name: String, idNumber: String, type: String, phone: String, callback: (error: String?) -> Unit)
        fun getMembers(callback: (members: List<UserEntity>?, err: String?) -> Unit)
    }

    interface MemberView {
        fun showLoadingDialog()
        fun dismissLoadingDialog()
        fun showMemberList(list: List<UserEntity>)
        fun clearMemberInfo()
        fun showProtocol(title: String, content: String)
        fun showToast(msg: String)
    }
}
