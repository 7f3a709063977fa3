/*
 * Fetches the department list through ApiUtils and splits it for the caller into an ordered list
 * of group names and a map from each name to its parsed DepartmentEntity list. The reply data
 * takes the same shape as in the home model: a JSON array of objects with "sortname" and a "list"
 * array. Any failure, whether a non-1 code or onFailure from the network layer, reaches the
 * callback as (null, null), so the caller gets no error text to show.
 */
package com.gc.client.main.model

import com.gc.client.main.contract.MainContract
import com.gc.client.main.entity.DepartmentEntity
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.JsonHandle
import com.gc.client.util.api.NetCallback
import org.json.JSONArray

class MainModelImpl : MainContract.MainModel {
    /**
     * The first callback argument gives the display order of groups, and the second gives their
     * contents keyed by the same names.
     */
    override fun getDepartmentMap(callback: (List<String>?, Map<String, List<DepartmentEntity>>?) -> Unit) {
        ApiUtils.getDepartmentList(object : NetCallback<CommonResult> {
            override fun onSuccess(result: CommonResult) {
                // Only code 1 carries the list; any other code fails like onFailure.
                if (result.code != 1) {
                    callback(null, null)
                    return
                }
                val json = JSONArray(result.data)
                val names: MutableList<String> = mutableListOf()
                val depts: MutableMap<String, List<DepartmentEntity>> = mutableMapOf()
                val size = json.length()
                if (size > 0) {
                    val iterator = IntRange(0, size - 1).iterator()
                    while (iterator.hasNext()) {
                        val index = iterator.nextInt()
                        val jsonObject = json.getJSONObject(index)
                        // Objects without "sortname" add nothing to either names or depts, so the
                        // two stay in step.
                        if (jsonObject.has("sortname")) {
                            val name = jsonObject.getString("sortname")
                            val list = mutableListOf<DepartmentEntity>()
                            val listJson = jsonObject.getJSONArray("list")
                            val len = listJson.length()
                            if (len > 0) {
                                val listRange = IntRange(0, len - 1).iterator()
                                while (listRange.hasNext()) {
                                    val i = listRange.nextInt()
                                    // Each array element is taken as a JSON string and turned into
                                    // a DepartmentEntity by JsonHandle.parse.
                                    list.add(JsonHandle.parse(listJson.getString(i), DepartmentEntity::class.java))
                                }
                            }
                            // names gets every "sortname" in array order, including repeats.
                            // depts keeps one list per name, the last one seen. So names can be
                            // longer than depts.size.
                            names.add(name)
                            depts.put(name, list)
                        }
                    }
                }
                // For groups A, B, A this passes names [A, B, A] and a map with the keys A and B,
                // where A holds the third group's list. An empty array passes an empty list and an
                // empty map.
                callback(names, depts)
            }

            override fun onFailure(msg: String) {
                // The network message is dropped here, matching the non-1 code path.
                callback(null, null)
            }
        })
    }
}
