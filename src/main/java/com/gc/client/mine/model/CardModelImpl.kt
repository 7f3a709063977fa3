/*
 * Wraps the card and member requests of ApiUtils and turns each server reply into a Kotlin
 * callback. Every method treats result code 1 as success and hands back parsed data. Any other
 * code, or a network failure, comes back as a message with null data, so callers tell the outcomes
 * apart by which argument is non-null.
 */
package com.gc.client.mine.model

import com.gc.client.entity.CardEntity
import com.gc.client.mine.contract.CardContract
import com.gc.client.mine.entity.UserEntity
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.JsonHandle
import com.gc.client.util.api.NetCallback

class CardModelImpl : CardContract.CardModel {

    override fun getMembers(callback: (list: List<UserEntity>?, msg: String?) -> Unit) {
        ApiUtils.getMembers(object : NetCallback<CommonResult> {
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1) {
                    // On code 1 with null data the let body is skipped, so the callback is never
                    // invoked for that reply.
                    t.data?.let {
                        callback(JsonHandle.parseArray(it, UserEntity::class.java), null)
                    }
                } else {
                    callback(null, t.message)
                }
            }

            override fun onFailure(msg: String) {
                callback(null, msg)
            }
        })
    }

    /**
     * Reports success as a null message and failure as the server or network message, so callers
     * test the argument for null; memberId is passed on even when it is null.
     */
    override fun bindCardForMember(cardNo: String, memberId: String?, callback: (msg: String?) -> Unit) {
        ApiUtils.bindCardForMember(cardNo, memberId, object : NetCallback<CommonResult> {
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1) {
                    callback(null)
                } else {
                    callback(t.message)
                }
            }

            override fun onFailure(msg: String) {
                callback(msg)
            }

        })
    }

    override fun getCards(callback: (list: List<CardEntity>?, msg: String?) -> Unit) {
        ApiUtils.getCardList(object : NetCallback<CommonResult> {
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1) {
                    // As in getMembers, a code 1 reply without data produces no callback;
                    // otherwise the array is parsed into CardEntity items.
                    t.data?.let {
                        callback(JsonHandle.parseArray(it, CardEntity::class.java), null)
                    }
                } else {
                    callback(null, t.message)
                }
            }

            override fun onFailure(msg: String) {
                callback(null, msg)
            }
        })
    }
}
