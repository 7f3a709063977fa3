package com.gc.client.util.api

/**
 * 通用返回值，由 JsonHandle.parseData 填充
 */
class CommonResult {
    var code: Int = -1
    var message: String = ""
    var data: String? = null //json字符串（对象或数组）
}
