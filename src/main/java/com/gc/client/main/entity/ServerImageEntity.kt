/*
 * Holds an uploaded image; fileUrl adds the https: scheme to fileurl.
 */
package com.gc.client.main.entity

class ServerImageEntity {

    var fileurl: String = ""

    var uploadid: String = "0"

    //图片地址需要拼接https:
    val fileUrl: String
        get() = "https:" + fileurl
}
