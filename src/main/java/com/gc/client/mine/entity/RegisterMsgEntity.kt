/*
 * Collects registration input, with the id type defaulting to the ID-card code.
 */
package com.gc.client.mine.entity

class RegisterMsgEntity {
    var id = ""
    var idType = UserEntity.CARD_ID
    var name = ""
    var phone = ""
    var phoneCode = ""
    var pwd = ""
}
