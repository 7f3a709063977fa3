package com.gc.client.main.contract

import com.gc.client.main.entity.SearchEntity

interface SearchContract {

    /**
     * The callback returns the results, or null and the error message.
     */
    interface SearchModel{
        /**
         * 根据关键字搜索排班信息
         * @param keyword 搜索关键字
         * @param callback 回调函数
         */
        fun doSearch(keyword: String, callback: (list:List<SearchEntity>?, error: String?)-> Unit)

    }

    interface SearchView{
        /**
         * 显示搜索结果
         * @param list 搜索的匹配数据
         */
        fun showSearchResult(list: List<SearchEntity>)

        /**
         * 显示信息
         * @param msg 显示信息
         */
        fun showToast(msg: String)
    }
}
