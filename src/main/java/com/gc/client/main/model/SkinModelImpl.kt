/*
 * Fetches a server detail record and reads its content array two ways. It pulls a video address
 * from the item whose no is 25, and it indexes every item by its no field. Both results reach the
 * callback together with a null message; a non-1 code or a network failure gives nulls and the
 * message.
 */
package com.gc.client.main.model

import com.gc.client.main.contract.SkinContract
import com.gc.client.main.entity.ServerContentEntity
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.JsonHandle
import com.gc.client.util.api.NetCallback
import org.json.JSONObject

class SkinModelImpl: SkinContract.SkinModel {

    override fun getServerDetail(
        id: String,
        callback: (map: Map<String, ServerContentEntity>?, videoUrl: String?, message: String?) -> Unit
    ) {
        ApiUtils.getServerDetail(id, object : NetCallback<CommonResult>{
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1){
                    t.data?.let {
                        val jsonObject = JSONObject(it)
                        // Stays empty if no item matches; if several match, the last one wins.
                        var videoUrl = ""
                        val jsonArray = jsonObject.getJSONArray("content")
                        for (i in 0 until jsonArray.length()) {
                            val itemObj = jsonArray.getJSONObject(i)
                            if ((itemObj.getString("no")) == "25"){
                                // Prepends the https: scheme to the stored fileurl.
                                videoUrl = "https:" + itemObj.getJSONObject("video").getString("fileurl")
                            }
                        }
                        val dataList = JsonHandle.parseArray(jsonObject.getString("content"), ServerContentEntity::class.java)
                        // LinkedHashMap keeps the server's item order. A repeated no replaces the
                        // earlier value but keeps that key's original position.
                        val map = LinkedHashMap<String, ServerContentEntity>()
                        for (item in dataList) {
                            map[item.no] = item
                        }
                        callback.invoke(map, videoUrl,null)
                    }
                }else {
                    callback.invoke(null, null, t.message)
                }
            }

            override fun onFailure(msg: String) {
                callback.invoke(null, null, msg)
            }
        })
    }

}
