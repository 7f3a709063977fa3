/*
 * Holds one appointment record with its department, service, patient identity and time fields,
 * plus an optional DoctorEntity. Derived getters mask the mobile and id number for display, map
 * the id type code to a label and build image URLs.
 */
package com.gc.client.mine.entity

import com.gc.client.main.entity.DoctorEntity

class AppointmentEntity {
    var id = 0
    var department_id = 0
    var doctor_id = 0
    var service_id = 0
    var status = 0
    var type = 0
    var department_name = ""
    var department_img = ""
    var doctor = ""
    var service_name = ""
    var service_subset_id = ""
    var service_subset_name = ""
    var service_subset_img = ""
    var name = ""
    var idtype = ""
    var idnumber = ""
    var mobile = ""
    var cardno = ""
    var createtime = ""
    var date = ""
    var timeframe = ""
    var type_text = ""
    var status_text = ""
    var is_mine = 1
    var doctorEntity: DoctorEntity? = null

    /**
     * Returns "" below 6 characters; otherwise keeps the first and last 3 with five stars, so
     * "12345678901" becomes "123*****901".
     */
    val mobileHidden: String get() {
        if (mobile.length < 6) return ""
        val preMobile = mobile.substring(0, 3)
        val suffixMobile = mobile.substring(mobile.length - 3, mobile.length)
        return "$preMobile*****$suffixMobile"
    }

    /**
     * Returns "" below 5 characters; otherwise keeps the first 3 and last 2 with one star per
     * hidden character, so 18 characters give 13 stars and exactly 5 give none.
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

    /**
     * Maps idtype to a Chinese label, falling back to the ID-card label for unknown codes.
     */
    val cardType: String get() {
        return when(idtype) {
            UserEntity.CARD_ID -> "身份证"
            UserEntity.CARD_OFFICER -> "军官证"
            UserEntity.CARD_PASSPORT -> "护照"
            else -> "身份证"
        }
    }

    val departmentImg: String get() {
        return "https:$department_img"
    }

    val serverImg: String get() {
        return "https:$service_subset_img"
    }
}
