/*
 * Holds an uploaded video; fileUrl adds the https: scheme to fileurl.
 */
package com.gc.client.main.entity

class ServerVideoEntity {

    var fileurl: String = ""

    var uploadid: String = "0"

    //视频地址需要拼接https:
    val fileUrl: String
        get() = "https:" + fileurl
}
