package com.gc.client.main.entity

class DoctorDetailEntity {

    /**
     * id : 7613
     * department_id : 9
     * square_image : 医生头像
     * title : 副主任医师
     * isgoodat : 早期白癜风的诊治思路与方法。
     * fee : 当前挂号费 ￥9.00
     * defines : ["精神分裂症","抑郁症","强迫症"]
     */

    var id: String = ""
    var department_id: String = ""
    var name: String = ""
    var thumb: String = ""
    var imgsrc: String = ""
    var square_image: String = ""
    var title: String = ""
    var isgoodat: String = ""
    var fee: String = ""
    /**
     * defines stays null when the response gives no list.
     */
    var defines: Array<String>? = null
    var intro: String?= null

    /**
     * square_image and thumb arrive without a scheme. topAvatar builds the same string as this
     * property.
     */
    val avatarPath: String get() {
        return "https:$square_image"
    }

    val avatarThumb: String get() {
        return "https:$thumb"
    }

    val topAvatar: String get() {
        return "https:$square_image"
    }
}
