/*
 * Holds one content block of a service, with text, a link and an optional image.
 */
package com.gc.client.main.entity

class ServerContentEntity {

    var uniqid: String = ""

    // 内容类型
    var mode: Int = 0

    var no: String = "0"

    var name: String = ""

    var text: String = ""

    var link: String = ""

    var image: ServerImageEntity? = null
}
