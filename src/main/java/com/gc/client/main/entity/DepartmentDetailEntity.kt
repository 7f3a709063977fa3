/*
 * Holds one department's detail fields and builds its logo URL.
 */
package com.gc.client.main.entity

/**
 * 科室详细信息对象
 */
class DepartmentDetailEntity {
    /**
     * id : 59
     * category : 口腔种植
     */

    var id: String = "0"
    var category: String = ""
    var imgsrc: String = ""
    var mono_image: String = ""
    var intro: String?=null
    var picture: String = ""

    /**
     * 获取logo图片完整路径
     */
    val logoPath: String get() {
        return "https:$mono_image"
    }
}
