package com.gc.client.util.api

/**
 * 网络请求回调
 */
interface NetCallback<T> {
    /**
     * 请求成功
     *
     * @param t 实体类
     */
    fun onSuccess(t: T)

    /**
     * 请求失败
     *
     * @param msg 错误原因
     */
    fun onFailure(msg: String)
}
