package com.gc.client.util.api

/**
 * 文件下载回调
 */
interface DownloadCallback {
    /**
     * 下载失败
     *
     * @param msg 错误原因
     */
    fun onFailure(msg: String)

    /**
     * 下载成功
     *
     * @param path 下载成功的文件本地路径
     */
    fun onSuccess(path: String)

    /**
     * 下载进度回调
     *
     * @param progress 下载进度
     */
    fun onProgress(progress: Int)
}
