package com.gc.client.main.contract

import com.gc.client.main.entity.ServerContentEntity

interface SkinContract{

    /**
     * The callback gives the content map and the video url, or nulls and the error message. The
     * view gets the map and the video url.
     */
    interface SkinModel{
        /**
         * 获取干皮护理内容
         * @param id 当前干皮护理的ID
         * @param callback 回调函数
         *
         * @return 干皮护理服务内容 | 视频地址 | 错误信息
         */
        fun getServerDetail(id:String, callback: (detail: Map<String, ServerContentEntity>?, videoUrl: String?, error: String?) -> Unit)
    }

    interface SkinView{
        /**
         * 显示干皮护理详情
         * @param contentMap 干皮护理服务内容
         * @param path 视频地址
         */
        fun showContent(contentMap: Map<String, ServerContentEntity>, path: String?)

        /**
         * 显示提示信息
         */
        fun showToast(msg: String)
    }
}
