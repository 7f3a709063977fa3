/*
 * Loads expert-related data through ApiUtils and converts the raw JSON in a CommonResult into
 * entity structures before handing them to the caller. Each method reports through a callback
 * whose last argument is an error message, which is null on success, while the data argument is
 * null on failure. A response counts as successful only when its code is 1. Department data is
 * grouped by category name into a map, while server detail content is parsed into a list and
 * ordered by its no field.
 */
package com.gc.client.main.model

import com.gc.client.main.contract.ExpertContract
import com.gc.client.main.entity.DepartmentEntity
import com.gc.client.main.entity.ServerContentEntity
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.JsonHandle
import com.gc.client.util.api.NetCallback
import org.json.JSONArray
import org.json.JSONObject

class ExpertModelImpl : ExpertContract.ExpertModel {

    companion object {
        private val TAG = "HomeModelImpl"
    }

    /**
     * Expects data to be a JSON array of objects, each with a sortname string and a list array of
     * department objects; for example [{sortname:A, list:[d1,d2]}] yields {A=[d1,d2]}.
     */
    override fun getDepartmentMap(callback: (Map<String, List<DepartmentEntity>>?, String?) -> Unit) {
        ApiUtils.getDepartmentList(object : NetCallback<CommonResult> {

            override fun onSuccess(result: CommonResult) {
                if (result.code == 1) {
                    result.data?.let {
                        val jsonArray = JSONArray(it)
                        val map = mutableMapOf<String, List<DepartmentEntity>>()
                        val len = jsonArray.length()
                        // The length check is needed because a do-while body runs at least once,
                        // and reading index 0 of an empty array would throw.
                        if (len > 0) {
                            var i = 0
                            do {
                                val jsonObject = jsonArray.getJSONObject(i)
                                // Objects without sortname are skipped entirely, so their
                                // departments never appear in the map.
                                if (jsonObject.has("sortname")) {
                                    val name = jsonObject.getString("sortname")
                                    val list = mutableListOf<DepartmentEntity>()
                                    val depart = jsonObject.getJSONArray("list")
                                    val lens = depart.length()
                                    if (lens > 0) {
                                        var j = 0
                                        do {
                                            list.add(
                                                JsonHandle.parse(
                                                    depart.getString(j),
                                                    DepartmentEntity::class.java
                                                )
                                            )
                                            j++
                                        } while (j < lens)
                                    }
                                    // A repeated sortname replaces the earlier list rather than
                                    // merging with it; mutableMapOf keeps the remaining keys in
                                    // first-insertion order.
                                    map.put(name, list)
                                }
                                i++
                            } while (i < len)
                        }
                        // An empty array still produces a callback, with an empty map.
                        callback(map, null)
                    }
                }else{
                    callback(null, result.message)
                }
            }

            override fun onFailure(msg: String) {
                callback(null, msg)
            }
        })
    }

    override fun getServerDetail(id: String, callback: (List<ServerContentEntity>?, String?) -> Unit) {

        ApiUtils.getServerDetail(id, object : NetCallback<CommonResult> {
            override fun onSuccess(entity: CommonResult) {
               if (entity.code == 1) {
                   entity.data?.let {
                       // data must be a JSON object whose content field holds a JSON array string,
                       // which is parsed a second time into ServerContentEntity items.
                       val jsObj = JSONObject(it)
                       val content = JsonHandle.parseArray(jsObj.getString("content"), ServerContentEntity::class.java)
                       // sortBy orders ascending by no and is stable, so items with equal no keep
                       // their parsed order; a list of zero or one items is returned as parsed.
                       if (content.size > 1)
                            content.sortBy { it.no }
                       callback(content, null)

                   }
               }else{
                   callback(null, entity.message)
               }
            }

            override fun onFailure(msg: String) {
                callback(null, msg)
            }

        })
    }

}
