/*
 * Checks how JsonHandle reads {"code","message","data"} replies and doctor schedules. Data comes
 * through for codes 1 and 2 but not for 4401, which keeps only code and message. Text that is not
 * JSON becomes code -1 with the parse-error message.
 */
package com.gc.client.util.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonHandleTest {
    @Test
    fun onlySuccessCodesCarryData() {
        // The data object comes back as compact JSON text, {"a":1}.
        assertEquals("{\"a\":1}", JsonHandle.parseData("""{"code":1,"message":"ok","data":{"a":1}}""").data)
        assertEquals("[1]", JsonHandle.parseData("""{"code":2,"data":[1]}""").data)
        val needCode = JsonHandle.parseData("""{"code":4401,"message":"验证码已发送","data":{"a":1}}""")
        assertEquals(4401, needCode.code)
        assertEquals("验证码已发送", needCode.message)
        assertNull(needCode.data)
    }

    @Test
    fun unreadableRepliesFallBackToTheParseError() {
        val broken = JsonHandle.parseData("<html>")
        assertEquals(-1, broken.code)
        assertEquals("数据解析错误", broken.message)
        // Data here is an object, not an array, so the list comes back empty and the pair's second
        // part holds the parse-error message.
        val notArray = JsonHandle.parseChildArray("""{"code":1,"data":{"id":"1"}}""", String::class.java)
        assertTrue(notArray.first.isEmpty())
        assertEquals("数据解析错误", notArray.second)
        assertNull(JsonHandle.parseChild("""{"code":2,"message":"m","data":{}}""", CommonResult::class.java).first)
    }

    @Test
    fun scheduleKeepsEachDayWithItsSlots() {
        val days = JsonHandle.parseDoctorSchedule("""{"subscribe":[
            {"year":2026,"month":12,"date":18,"timeinfo":[{"id":1,"timeframe":"08:00-12:00","status":1},{"id":2,"timeframe":"13:30-17:00","status":0}]},
            {"year":2026,"month":12,"date":19,"timeinfo":[]}]}""")
        assertEquals(listOf(18, 19), days.map { it.date })
        assertEquals(listOf("08:00-12:00", "13:30-17:00"), days[0].timeArray.map { it.timeframe })
        // A slot with status 0 stays in the day's list with its status kept, so status does not
        // filter slots out.
        assertEquals(0, days[0].timeArray[1].status)
        // A day whose timeinfo array is empty is still kept, with no slots.
        assertTrue(days[1].timeArray.isEmpty())
    }
}
