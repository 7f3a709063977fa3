/*
 * Holds one department's list fields, read as plain properties, plus a derived icon URL.
 */
package com.gc.client.main.entity

/**
 * 科室信息对象
 */
class DepartmentEntity {

    /**
     * id
     */
    var id: Int = 0

    /**
     * 科室名称
     */
    var category: String = ""

    /**
     * 科室名称首字母
     */
    var pym: String = ""

    /**
     * 图标路径[不完整，接口信息如此]
     */
    var imgsrc: String = ""

    /**
     * 单色logo
     */
    var mono_image: String = ""

    /**
     * 图片
     */
    var picture: String = ""

    /**
     * 获取图标完整路径
     */
    val iconPath: String get() {
        return "https:$imgsrc"
    }
}
