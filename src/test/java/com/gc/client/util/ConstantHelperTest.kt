/*
 * Checks ConstantHelper's department lookups and collect list as plain JUnit, without Robolectric
 * or StandIn.
 */
package com.gc.client.util

import com.gc.client.main.entity.DepartmentEntity
import org.junit.Assert.assertEquals
import org.junit.Test

class ConstantHelperTest {
    @Test
    fun departmentLookupFallsBackToOther() {
        ConstantHelper.feedDepartmentData(listOf(DepartmentEntity().apply { id = 41; category = "骨科" }))
        assertEquals("骨科", ConstantHelper.getDepartmentName("41"))
        // Id 40 was never fed, so the name falls back to 其他 and the logo to an empty string.
        assertEquals("其他", ConstantHelper.getDepartmentName("40"))
        assertEquals("", ConstantHelper.getDepartmentLogo("40"))
    }

    @Test
    fun collectListHoldsEachDoctorOnce() {
        ConstantHelper.addCollectDoctor("7")
        ConstantHelper.addCollectDoctor("7")
        // Adding doctor 7 twice still leaves a single entry.
        assertEquals(1, ConstantHelper.collectList.count { it == "7" })
        ConstantHelper.removeCollectDoctor("7")
        assertEquals(false, ConstantHelper.isCollected("7"))
    }
}
