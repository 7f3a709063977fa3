/*
 * Fetches the department list through ApiUtils and reshapes it into a map from each group's
 * "sortname" to its parsed DepartmentEntity list, which it hands to the caller's callback. The
 * server reply is a CommonResult whose data is a JSON array of group objects, each holding a
 * "list" array of department JSON. The callback gets either the map with a null message, or null
 * with a message from the server or from the network layer.
 */
package com.gc.client.main.model

import com.gc.client.main.contract.HomeContract
import com.gc.client.main.entity.DepartmentEntity
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.JsonHandle
import com.gc.client.util.api.NetCallback
import org.json.JSONArray

class HomeModelImpl : HomeContract.HomeModel {
    companion object {
        private const val TAG = "HomeModelImpl"
    }

    /**
     * The callback runs inside ApiUtils' NetCallback, so it fires whenever the request completes,
     * not before this method returns.
     */
    override fun getDepartmentMap(callback: (Map<String, List<DepartmentEntity>>?, String?) -> Unit) {
        ApiUtils.getDepartmentList(object : NetCallback<CommonResult> {
            override fun onSuccess(result: CommonResult) {
                // Only code 1 carries the list; any other code passes on the server's message.
                if (result.code != 1) {
                    callback(null, result.message)
                    return
                }
                val json = JSONArray(result.data)
                val map: MutableMap<String, List<DepartmentEntity>> = mutableMapOf()
                val size = json.length()
                if (size > 0) {
                    val iterator = IntRange(0, size - 1).iterator()
                    while (iterator.hasNext()) {
                        val index = iterator.nextInt()
                        val jsonObject = json.getJSONObject(index)
                        // A group object without "sortname" is skipped and adds no key to the map.
                        if (jsonObject.has("sortname")) {
                            val name = jsonObject.getString("sortname")
                            val depts = mutableListOf<DepartmentEntity>()
                            val subJson = jsonObject.getJSONArray("list")
                            val len = subJson.length()
                            if (len > 0) {
                                val dRange = IntRange(0, len - 1).iterator()
                                while (dRange.hasNext()) {
                                    val i = dRange.nextInt()
                                    // Each element is read back as a JSON string and passed to
                                    // JsonHandle.parse to build one DepartmentEntity.
                                    depts.add(JsonHandle.parse(subJson.getString(i), DepartmentEntity::class.java))
                                }
                            }
                            // If two groups share a sortname, the later one replaces the earlier
                            // list; for example, groups A, B, A give two keys, and A holds the
                            // third group's list.
                            map[name] = depts
                        }
                    }
                }
                // An empty data array still succeeds, with an empty map rather than null.
                callback(map, null)
            }

            override fun onFailure(msg: String) {
                callback(null, msg)
            }
        })
    }
}
