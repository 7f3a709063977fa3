/*
 * Calls the home and doctor models against the StandIn server and checks what their callbacks
 * deliver. The tests cover department groups in a fixed order, schedules that start no earlier
 * than today with slots on every day, and the server's message for an unknown doctor. Replies
 * arrive on other threads, so each test waits with await until its callback has run.
 */
package com.gc.client.main.model

import com.gc.client.StandIn
import com.gc.client.await
import com.gc.client.entity.ScheduleEntity
import com.gc.client.main.entity.DepartmentEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** The models turn the stand-in's replies into what their presenters show. */
@RunWith(RobolectricTestRunner::class)
class ModelTest {
    /**
     * Runs before every test; StandIn.start returns at once when the server is already running
     * with the same minimum version.
     */
    @Before
    fun startServer() = StandIn.start()

    @Test
    fun departmentsComeGroupedBySystem() {
        var groups: Map<String, List<DepartmentEntity>>? = null
        // The second callback argument is not used.
        HomeModelImpl().getDepartmentMap { map, _ -> groups = map }
        await { groups != null }
        // The list comparison checks the order of the systems as well as their names.
        assertEquals(listOf("内科系统", "外科系统", "医技科室"), groups!!.keys.toList())
        assertTrue(groups!!.values.all { it.isNotEmpty() })
    }

    @Test
    fun doctorScheduleGivesDaysFromTodayWithSlots() {
        var lists: Pair<List<ScheduleEntity>, List<ScheduleEntity>>? = null
        // Doctor "101" is in the server's seed data. list and fast are the two schedule lists the
        // model returns.
        DoctorModelImpl().getDoctorSchedule("101") { list, fast, _ -> lists = Pair(list!!, fast!!) }
        await { lists != null }
        val today = Calendar.getInstance()
        val first = lists!!.first.first()
        // Each date becomes one number, year * 10000 + month * 100 + day; for example, month 3 day
        // 5 of year y gives y * 10000 + 305, so integer comparison orders the dates. Calendar
        // months count from 0, hence the + 1.
        assertTrue(first.year * 10000 + first.month * 100 + first.date >=
                today[Calendar.YEAR] * 10000 + (today[Calendar.MONTH] + 1) * 100 + today[Calendar.DATE])
        assertTrue(lists!!.first.all { it.timeArray.isNotEmpty() })
        assertTrue(lists!!.second.isNotEmpty())
    }

    @Test
    fun unknownDoctorGivesTheServersMessage() {
        var reply: Triple<Any?, Any?, String?>? = null
        // "999999" is not a doctor in the seed data, so the model is expected to pass null lists
        // and the server's message.
        DoctorModelImpl().getDoctorSchedule("999999") { list, fast, msg -> reply = Triple(list, fast, msg) }
        await { reply != null }
        assertNull(reply!!.first)
        assertEquals("医生不存在", reply!!.third)
    }
}
