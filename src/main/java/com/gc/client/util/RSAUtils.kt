/*
 * Encrypts a string with TokenHelper.encrypt and returns the bytes as a single-line Base64 string,
 * because NO_WRAP inserts no line breaks.
 */
package com.gc.client.util

import android.content.Context
import android.util.Base64
import com.gc.client.util.api.TokenHelper

/**
 * RSA 公钥加密，返回 Base64 字符串
 */
object RSAUtils {
    fun rsaEncode(data: String, context: Context): String {
        return Base64.encodeToString(TokenHelper.encrypt(data, context), Base64.NO_WRAP)
    }
}
