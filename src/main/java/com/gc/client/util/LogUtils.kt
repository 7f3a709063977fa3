/*
 * Logs response bodies at debug level in pieces of at most 2000 characters, each prefixed with "|
 * Response:". For example, 4500 characters are logged as pieces of 2000, 2000 and 500, and the
 * loop stops once start reaches the length.
 */
package com.gc.client.util

import android.util.Log

object LogUtils {
    fun e(tag: String?, content: String) {
        if (content.length < 2000) {
            Log.d(tag, "| Response:${content}")

        } else {
            var start = 0
            var end = 2000.coerceAtMost(content.length - start)

            while (end > 0) {
                val value = content.substring(start, start + end)
                Log.d(tag, "| Response:${value}")

                start += end
                end = 2000.coerceAtMost(content.length - start)
            }
        }
    }
}
