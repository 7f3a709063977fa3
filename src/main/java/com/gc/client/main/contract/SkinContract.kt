package com.gc.client.main.contract

import com.gc.client.main.entity.ServerContentEntity

interface SkinContract{

    /**
     * The callback gives the content map, the id and the page tag. The view gets the map and the
     * tag, so it knows which page to fill.
     */
    interface SkinModel{
        /**
         * 获取干皮护理内容
         * @param id 当前干皮护理的ID
         * @param callback 回调函数
         *
         * @return 干皮护理服务内容 | 当前ID | 当前页面标签
         */
        fun getServerDetail(id:String, callback: (detail: Map<String, ServerContentEntity>, id: String, fragmentPath: String) -> Unit)
    }

    interface SkinView{
        /**
         * 显示干皮护理详情
         * @param contentMap 干皮护理服务内容
         * @param path 当前页面标签
         */
        fun showContent(contentMap: Map<String, ServerContentEntity>, path: String)

        /**
         * 显示提示信息
         */
        fun showToast(msg: String)
    }
}
