/*
 * Checks DoctorActivity, reached from the third item of a department list, for its details,
 * booking and collecting. openDoctor builds DepartmentActivity from an intent with id "1", taps
 * that item's more view and builds DoctorActivity from the intent the tap started. The booking
 * test reuses pickFirstDay, fastTitle and pickFirstFast from DepartmentActivityTest and checks
 * ConstantHelper.orderInfo before and after registering. The collect test compares
 * ConstantHelper.collectList with what ApiUtils.getCollectList returns, and swaps the cookie value
 * so that one uncollect is refused.
 */
package com.gc.client.main.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gc.client.Member
import com.gc.client.R
import com.gc.client.StandIn
import com.gc.client.await
import com.gc.client.callback
import com.gc.client.click
import com.gc.client.field
import com.gc.client.tap
import com.gc.client.text
import com.gc.client.util.ConstantHelper
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.TokenHelper
import com.gc.client.util.widget.LoginDialog
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DoctorActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Besides logout and orderInfo, collectList is cleared, because it keeps collected ids across
     * tests in the same process.
     */
    @Before
    fun start() {
        StandIn.start()
        TokenHelper.doLogout(context)
        ConstantHelper.orderInfo = null
        ConstantHelper.collectList.clear()
    }

    private fun openDoctor(): DoctorActivity {
        // Only id and name go into the intent, so the department page opens without going through
        // home.
        val intent = Intent(context, DepartmentActivity::class.java).putExtra("id", "1").putExtra("name", "心血管内科")
        val department = Robolectric.buildActivity(DepartmentActivity::class.java, intent).setup().get()
        val list = department.findViewById<RecyclerView>(R.id.department_detail_recycler_view)
        await { list.adapter!!.itemCount == 3 }
        // Position 2 is the second doctor row, and it has to be scrolled in and bound before its
        // more view can be tapped.
        list.scrollToPosition(2)
        await { list.findViewHolderForAdapterPosition(2) != null }
        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.department_item_doctor_more).performClick()
        return Robolectric.buildActivity(DoctorActivity::class.java, shadowOf(department).nextStartedActivity).setup().get()
    }


    @Test
    fun detailsAndScheduleLeadToLoginOrTheBookingPage() {
        val doctor = openDoctor()
        val fastDates = doctor.findViewById<ViewGroup>(R.id.doctor_fast_date_container)
        // Also waits for the activity's departmentInfo, read through field(), because the
        // appointment text checked below includes the department name.
        await { fastDates.childCount > 0 && doctor.field("departmentInfo") != null }
        // Name, title, skills and description are compared in one list, in the order of the ids.
        assertEquals(listOf("李文华", "副主任医师", "心律失常、心力衰竭", "长期从事心律失常诊治。"),
            listOf(R.id.doctor_name_text, R.id.doctor_title_text, R.id.doctor_skills_text, R.id.doctor_desc_text).map(doctor::text))

        val commit = doctor.findViewById<View>(R.id.doctor_order_commit)
        // pickFirstDay accepts any root view, so the window's decor view serves here in place of a
        // list row.
        pickFirstDay(doctor.window.decorView)
        // A day without a slot is not enough to commit.
        commit.tap()
        assertFalse("no slot yet, so commit does nothing", ShadowDialog.getLatestDialog() is LoginDialog)
        val day = LocalDate.now().plusDays(1)
        // Picks the first slot, which yields timeframeId 1, where DepartmentActivityTest's second
        // slot gave 2.
        doctor.click(R.id.doctor_time_first_view)
        assertEquals("心血管内科/李文华/${day.year}年/${day.monthValue}月${day.dayOfMonth}日/08:00-12:00", doctor.text(R.id.doctor_appointment_info_text))
        commit.tap()
        assertTrue(ShadowDialog.getLatestDialog() is LoginDialog)
        ConstantHelper.orderInfo!!.apply {
            // Booking a dated slot stores type 2, against type 0 for the fast order at the end.
            assertEquals(listOf("102", "1", 1, 2, "${day.year}-${day.monthValue}-${day.dayOfMonth}"), listOf(doctorId, departmentId, timeframeId, type, commitDate))
        }

        Member().register(context)
        // Tapping the picked first slot again clears it before the fast order is used.
        doctor.click(R.id.doctor_time_first_view) // unpicked again
        doctor.click(R.id.doctor_fast_order_text)
        // Here the fast dates start three days ahead, not two as on the department row.
        val fastDay = LocalDate.now().plusDays(3)
        assertEquals("${fastDay.year}年", fastTitle(fastDates))
        pickFirstFast(fastDates)
        val fastTimes = doctor.findViewById<ViewGroup>(R.id.doctor_fast_time_container)
        pickFirstFast(fastTimes)
        pickFirstFast(fastTimes) // and unpicked
        // With the time unpicked, commit starts no activity.
        commit.tap()
        assertNull(shadowOf(doctor).nextStartedActivity)
        pickFirstFast(fastTimes)
        // With the user registered and both fast date and time picked, commit opens
        // AddAppointmentActivity.
        commit.tap()
        assertEquals(AddAppointmentActivity::class.java.name, shadowOf(doctor).nextStartedActivity.component!!.className)
        ConstantHelper.orderInfo!!.apply {
            assertEquals(listOf("102", 0, 1, "${fastDay.year}-${fastDay.monthValue}-${fastDay.dayOfMonth}"), listOf(doctorId, type, timeframeId, commitDate))
        }
    }

    /**
     * Calls ApiUtils.getCollectList and returns the collected ids in order; the callback sets
     * reply and await blocks until it has arrived, and a reply without data fails at the !!.
     */
    private fun collectedAtStandIn(): List<String> {
        var reply: CommonResult? = null
        ApiUtils.getCollectList(callback { reply = it })
        await { reply != null }
        // data is a JSON string whose lists array holds one object per collected doctor, each with
        // a string id.
        val lists = JSONObject(reply!!.data!!).getJSONArray("lists")
        return (0 until lists.length()).map { lists.getJSONObject(it).getString("id") }
    }

    @Test
    fun collectAndUncollectReachTheStandIn() {
        Member().register(context)
        val doctor = openDoctor()
        assertEquals("收藏", doctor.text(R.id.doctor_collect_text))
        doctor.click(R.id.doctor_collect_view)
        // The label changes only after the collect call returns, so it is awaited; after that,
        // both the local list and getCollectList must hold only 102.
        await { doctor.text(R.id.doctor_collect_text) == "已收藏" }
        assertEquals(listOf("102"), ConstantHelper.collectList)
        assertEquals(listOf("102"), collectedAtStandIn())

        // Keeps the cookie's value, everything after the first '=', so a cookie of the form
        // name=abc gives abc and can be put back below.
        val auth = TokenHelper.getCookie().substringAfter("=")
        // With the value replaced by "expired", the uncollect is refused and the 请先登录 toast
        // appears.
        TokenHelper.refreshCookie("expired", System.currentTimeMillis())
        doctor.click(R.id.doctor_collect_view)
        await { ShadowToast.getTextOfLatestToast() == "请先登录" }
        assertTrue("a refused uncollect keeps the doctor collected", ConstantHelper.isCollected("102"))
        // Restores the saved value with a fresh time, after which the uncollect goes through and
        // both lists end empty.
        TokenHelper.refreshCookie(auth, System.currentTimeMillis())
        doctor.click(R.id.doctor_collect_view)
        await { doctor.text(R.id.doctor_collect_text) == "收藏" }
        assertFalse(ConstantHelper.isCollected("102"))
        assertEquals(emptyList<String>(), collectedAtStandIn())
    }
}
