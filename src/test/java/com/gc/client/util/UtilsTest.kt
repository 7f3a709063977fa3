/*
 * Pins down how CommonUtils checks and masks document numbers, and how TimeUtils formats dates and
 * durations.
 */
package com.gc.client.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    @Test
    fun cardNumbersAreCheckedByType() {
        assertTrue(CommonUtils.cardNoCheck("11010519491231002X", "1"))
        // These two type-1 numbers differ only in their last character, X against 1, so that final
        // character is verified.
        assertFalse(CommonUtils.cardNoCheck("110105194912310021", "1"))
        assertTrue(CommonUtils.cardNoCheck("1234567", "2"))
        assertFalse(CommonUtils.cardNoCheck("abcdefg", "2"))
        assertTrue(CommonUtils.cardNoCheck("E1234", "3"))
        assertFalse(CommonUtils.cardNoCheck("E123", "3"))
        // Type 4 refuses even a number that passes as type 1.
        assertFalse(CommonUtils.cardNoCheck("11010519491231002X", "4"))
    }

    @Test
    fun onlyValidIdNumbersAreMasked() {
        // The 18-character number keeps its first 10 and last 4 characters with 4 stars between,
        // while 12345 comes back unchanged.
        assertEquals("1101051949****002X", CommonUtils.getNewIdCardNo("11010519491231002X"))
        assertEquals("12345", CommonUtils.getNewIdCardNo("12345"))
    }

    @Test
    fun timesAreFormatted() {
        assertEquals("2022年3月5日 星期六", TimeUtils.dateFormat("2022-3-5"))
        assertEquals("02:05", TimeUtils.duration2minute(125))
        // 125 seconds becomes 02:05 and 6000 seconds becomes 100:00, so minutes are neither capped
        // at two digits nor carried into hours.
        assertEquals("100:00", TimeUtils.duration2minute(6000))
    }
}
