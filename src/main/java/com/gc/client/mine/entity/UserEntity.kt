/*
 * Holds a user or member with id, name, mobile, id type code, id number and verification flag.
 * Getters mask the mobile and id number and label the id type, and equality compares identity
 * details rather than the id. The companion defines the id type codes shared with
 * AppointmentEntity and RegisterMsgEntity.
 */
package com.gc.client.mine.entity

class UserEntity {
    var id = ""      //id
    var name = ""    //名称
    var mobile = ""     //手机号
    var idtypecode = ""    //证件类型编号
    var idnumber = ""    //证件号
    var verified = ""

    /**
     * Same masking as AppointmentEntity: "" below 6 characters, otherwise first 3, five stars,
     * last 3.
     */
    val mobileHidden: String get() {
        if (mobile.length < 6) return ""
        val preMobile = mobile.substring(0, 3)
        val suffixMobile = mobile.substring(mobile.length - 3, mobile.length)
        return "$preMobile*****$suffixMobile"
    }

    /**
     * Below 5 characters returns ""; otherwise first 3, one star per middle character, last 2.
     */
    val idNumberHidden: String get() {
        if (idnumber.length < 5) return ""
        val preNumber = idnumber.substring(0, 3)
        val suffixNumber = idnumber.substring(idnumber.length - 2, idnumber.length)
        val result = StringBuilder()
        result.append(preNumber)
        for (i in 1..idnumber.length - 5) {
            result.append("*")
        }
        result.append(suffixNumber)
        return result.toString()
    }

    val cardType: String get() {
        return when(idtypecode) {
            CARD_ID -> "身份证"
            CARD_OFFICER -> "军官证"
            CARD_PASSPORT -> "护照"
            else -> "身份证"
        }
    }

    /**
     * Ignores id and verified, so two entries with different ids but the same name, type, mobile
     * and number count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is UserEntity) return false
        if (other.name != name) return false
        if (other.idtypecode != idtypecode) return false
        if (other.mobile != mobile) return false
        if (other.idnumber != idnumber) return false
        return true
    }

    /**
     * Hashes the same four fields equals compares, keeping both consistent for sets and maps.
     */
    override fun hashCode() = listOf(name, idtypecode, mobile, idnumber).hashCode()

    companion object {
        const val CARD_ID = "1"
        const val CARD_OFFICER = "2"
        const val CARD_PASSPORT = "3"

        // Unknown codes fall back to the ID-card label, matching the cardType getters.
        fun getCardType(type: String): String {
            return when(type) {
                CARD_ID -> "身份证"
                CARD_OFFICER -> "军官证"
                CARD_PASSPORT -> "护照"
                else -> "身份证"
            }
        }
    }
}
