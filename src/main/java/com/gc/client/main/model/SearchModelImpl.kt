/*
 * Runs a keyword search through ApiUtils and turns the reply into a list of SearchEntity for the
 * callback. With code 1, the data is a JSON object whose "lists" array holds one result per
 * element. Any other code passes back the server's message, and a network failure passes its own
 * message.
 */
package com.gc.client.main.model

import com.gc.client.main.contract.SearchContract
import com.gc.client.main.entity.SearchEntity
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.JsonHandle
import com.gc.client.util.api.NetCallback
import org.json.JSONObject

class SearchModelImpl : SearchContract.SearchModel {
    override fun doSearch(keyword: String, callback: (List<SearchEntity>?, String?) -> Unit) {
        ApiUtils.doSearch(keyword, object: NetCallback<CommonResult> {
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1) {
                    if (t.data != null) {
                        val jsonObject = JSONObject(t.data)
                        // The results sit under "lists" inside an object, not at the top level as
                        // in the department reply.
                        val jsonArray = jsonObject.getJSONArray("lists")
                        val list = mutableListOf<SearchEntity>()
                        val len = jsonArray.length()
                        if (len > 0) {
                            val iterator = IntRange(0, len - 1).iterator()
                            while (iterator.hasNext()) {
                                val i = iterator.nextInt()
                                // Each element is read as a JSON string and passed to
                                // JsonHandle.parse to build a SearchEntity.
                                val entity = JsonHandle.parse(jsonArray.getString(i), SearchEntity::class.java)
                                list.add(entity)
                            }
                        }
                        // A search with no matches gives an empty list, not null.
                        callback(list, null)
                    }
                } else {
                    callback(null, t.message)
                }
            }

            override fun onFailure(msg: String) {
                callback(null, msg)
            }
        })
    }
}
