/*
 * Holds one search result item. avatarUrl adds the https: scheme in front of the stored image
 * path.
 */
package com.gc.client.main.entity

class SearchEntity {
    //ID
    var id: Int = 0

    //类型
    var type: String = ""

    // 条目标题
    var title: String = ""

    // 子标题
    var stitle: String = ""

    // 描述
    var describe: String = ""

    //图片地址需要拼接https:
    var image: String = ""

    //所属科室
    var department: Int = 0

    val avatarUrl: String get() {
        return "https:" + image
    }
}
