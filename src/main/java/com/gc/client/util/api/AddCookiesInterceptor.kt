/*
 * An OkHttp interceptor that rebuilds each outgoing request, adds a Cookie header taken from
 * TokenHelper when it is not empty, and passes the result on down the chain.
 */
package com.gc.client.util.api

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class AddCookiesInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        //从TokenHelper读取cookie，非空时附加到请求头
        val cookie = TokenHelper.getCookie()
        if (cookie.isNotEmpty())
            builder.addHeader("Cookie", cookie)

        return chain.proceed(builder.build())
    }
}
