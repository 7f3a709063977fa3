/*
 * Drives the department page end to end under Robolectric: the home screen's first internal
 * department opens DepartmentActivity, whose list holds a header followed by doctor rows. The
 * helpers pickFirstDay, fastTitle and pickFirstFast work on any view that holds the calendar or
 * the fast-date rows, and DoctorActivityTest reuses them. The single test takes one doctor row
 * through several steps: picking and unpicking a day and slot, a logged-out commit that opens
 * LoginDialog and fills ConstantHelper.orderInfo, and then, after Member().register, the
 * fast-order path that must start AddAppointmentActivity. Order matters, since each step reads the
 * state the previous click left in the row.
 */
package com.gc.client.main.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gc.client.Member
import com.gc.client.R
import com.gc.client.StandIn
import com.gc.client.await
import com.gc.client.dialogTitle
import com.gc.client.main.widget.DepartmentItemView
import com.gc.client.util.ConstantHelper
import com.gc.client.util.api.TokenHelper
import com.gc.client.util.widget.HtmlInfoDialog
import com.gc.client.util.widget.LoginDialog
import java.time.LocalDate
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

/**
 * Taps the first bookable day of the calendar in [root] (the next month's when this one has none);
 * with [color] white, the chosen day again, which unpicks it.
 */
internal fun pickFirstDay(root: View, color: Int = R.color.black) {
    // Looked up once, so the helper assumes root holds one calendar grid and a calendar_next_month
    // button.
    val grid = root.findViewById<RecyclerView>(R.id.calendar_recycler_view)
    // Resolved to a colour int because currentTextColor is compared as a number, and a colour
    // resource id would never match it.
    val wanted = root.resources.getColor(color)
    // Measures and lays out again on each call, since a click can repaint the cells; it returns
    // null when no day cell shows the wanted colour.
    fun bookable(): View? {
        grid.measure(0, 0) // a calendar inside a list row is not laid out again by itself here
        // RecyclerView attaches its children only during layout, so without this call childCount
        // could stay at zero; the fixed 1000 by 2000 box decides how many calendar rows get views.
        grid.layout(0, 0, 1000, 2000)
        return (0 until grid.childCount).map { grid.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.calendar_day).currentTextColor == wanted }
    }
    // Waits for any cells first, so that an empty grid is not mistaken for a month without a
    // matching day.
    await { grid.childCount > 0 }
    // Only one month forward is tried.
    if (bookable() == null) root.findViewById<View>(R.id.calendar_next_month).performClick()
    await { bookable() != null }
    // The tap goes to the day's background view, not to its text.
    bookable()!!.findViewById<View>(R.id.calendar_day_bg).performClick()
}

/** The fast-date title above the date rows in [container]. */
internal fun fastTitle(container: ViewGroup) = container.getChildAt(0).findViewById<TextView>(R.id.fast_order_title_text).text.toString()

/** Taps the first choice of the first fast row in [container]. */
internal fun pickFirstFast(container: ViewGroup) = container.getChildAt(1).findViewById<View>(R.id.fast_order_check_view_first).performClick()

@RunWith(RobolectricTestRunner::class)
class DepartmentActivityTest {
    // Application context used for logout and registration.
    private val context: Context = RuntimeEnvironment.getApplication()

    // Runs before each test: StandIn.start(), then logout and a cleared orderInfo, so the first
    // commit takes the logged-out path and a stale order cannot satisfy the later asserts.
    @Before
    fun start() {
        StandIn.start()
        TokenHelper.doLogout(context)
        ConstantHelper.orderInfo = null
    }

    @Test
    fun doctorsScheduleIsBookedThroughLoginOrStraightToTheBookingPage() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val internal = home.findViewById<ViewGroup>(R.id.home_internal_container)
        await { internal.childCount > 0 }
        (internal.getChildAt(0) as DepartmentItemView).findViewById<View>(R.id.home_department_item_first).performClick()
        // The click only records an intent; the shadow's nextStartedActivity hands that intent
        // over to build the real DepartmentActivity.
        val page = Robolectric.buildActivity(DepartmentActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val list = page.findViewById<RecyclerView>(R.id.department_detail_recycler_view)
        // Three items are the header and two doctor rows, and holder 0 must also be bound before
        // its views are read.
        await { list.adapter!!.itemCount == 3 && list.findViewHolderForAdapterPosition(0) != null }
        val header = list.findViewHolderForAdapterPosition(0)!!.itemView
        // The header text can arrive after the item count, hence the second wait.
        await { header.findViewById<TextView>(R.id.department_header_name).text.isNotEmpty() }
        assertEquals("心血管内科", header.findViewById<TextView>(R.id.department_header_name).text.toString())
        assertEquals("诊治高血压、冠心病、心律失常。", header.findViewById<TextView>(R.id.department_detail_desc).text.toString())
        list.scrollToPosition(1)
        await { list.findViewHolderForAdapterPosition(1) != null }
        // Looked up on each use because the holder at position 1 can be rebound after clicks, and
        // a cached itemView could point at a recycled row.
        fun row() = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("陈建国", row().findViewById<TextView>(R.id.department_item_doctor_name).text.toString())

        // Tapping the doctor info unfolds the schedule; the calendar inside it is only used once
        // it is visible.
        row().findViewById<View>(R.id.department_item_doctor_info_view).performClick()
        await { row().findViewById<View>(R.id.department_item_schedule_view).visibility == View.VISIBLE }
        pickFirstDay(row())
        // The first matching day is expected to be tomorrow; month and day are printed without
        // zero padding, so month 3, day 5 reads 3月5日 in the info text and 3-5 in commitDate.
        val day = LocalDate.now().plusDays(1)
        assertEquals("08:00-12:00", row().findViewById<TextView>(R.id.department_item_time_first_text).text.toString())
        row().findViewById<View>(R.id.department_item_time_second_view).performClick()
        assertEquals("心血管内科/陈建国/${day.year}年/${day.monthValue}月${day.dayOfMonth}日/13:30-17:00",
            row().findViewById<TextView>(R.id.department_item_info_text).text.toString())
        // White is the colour of the picked day, so this tap unpicks it, and the commit that
        // follows must not open LoginDialog.
        pickFirstDay(row(), R.color.white)
        row().findViewById<View>(R.id.department_item_order_commit).performClick()
        assertFalse("the day was unpicked, so commit does nothing", ShadowDialog.getLatestDialog() is LoginDialog)
        // Day and second slot are picked again; while logged out, the commit opens LoginDialog and
        // still stores orderInfo.
        pickFirstDay(row())
        row().findViewById<View>(R.id.department_item_time_second_view).performClick()
        row().findViewById<View>(R.id.department_item_order_commit).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is LoginDialog)
        ConstantHelper.orderInfo!!.apply {
            // The second slot gives timeframeId 2 next to its time text; the ids are strings while
            // timeframeId is an Int, so the list comparison also checks types.
            assertEquals(listOf("101", "1", 2, "13:30-17:00", "${day.year}-${day.monthValue}-${day.dayOfMonth}", "心血管内科"),
                listOf(doctorId, departmentId, timeframeId, timeframe, commitDate, departmentEntity!!.category))
        }

        // From here on the user is registered, so a valid commit goes to AddAppointmentActivity
        // instead of LoginDialog.
        Member().register(context)
        row().findViewById<View>(R.id.department_item_order_fast_text).performClick()
        val fastDates = row().findViewById<ViewGroup>(R.id.department_item_fast_date_container)
        // On this row the fast dates start two days ahead, and the title row shows only that day's
        // year.
        val fastDay = LocalDate.now().plusDays(2)
        assertEquals("${fastDay.year}年", fastTitle(fastDates))
        pickFirstFast(fastDates)
        val fastTimes = row().findViewById<ViewGroup>(R.id.department_item_fast_time_container)
        pickFirstFast(fastTimes)
        // A second tap on the same choice unpicks it, so the commit below starts nothing.
        pickFirstFast(fastTimes) // and unpicked
        row().findViewById<View>(R.id.department_item_order_commit).performClick()
        assertNull(shadowOf(page).nextStartedActivity)
        pickFirstFast(fastTimes)
        // After the row is folded and opened again, a commit still starts nothing; only once fast
        // order, date and time are picked anew does it go through.
        repeat(2) { row().findViewById<View>(R.id.department_item_doctor_info_view).performClick() } // folded and opened again
        // Waits on a fresh holder lookup with safe calls, since the row may be rebound while it
        // unfolds.
        await { list.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<View>(R.id.department_item_schedule_view)?.isShown == true }
        row().findViewById<View>(R.id.department_item_order_commit).performClick()
        assertNull(shadowOf(page).nextStartedActivity)
        row().findViewById<View>(R.id.department_item_order_fast_text).performClick()
        pickFirstFast(row().findViewById(R.id.department_item_fast_date_container))
        pickFirstFast(row().findViewById(R.id.department_item_fast_time_container))
        row().findViewById<View>(R.id.department_item_order_commit).performClick()
        // This is the only commit here that starts AddAppointmentActivity: the user is registered
        // and both fast date and fast time are picked.
        assertEquals(AddAppointmentActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        ConstantHelper.orderInfo!!.apply {
            // Fast orders carry type 0; the first fast time gives timeframeId 1, and commitDate is
            // the fast day in the same unpadded form.
            assertEquals(listOf(0, 1, "${fastDay.year}-${fastDay.monthValue}-${fastDay.dayOfMonth}"), listOf(type, timeframeId, commitDate))
        }

        // The question view opens the booking-time explanation dialog, and dialogTitle() reads its
        // title.
        row().findViewById<View>(R.id.department_item_order_question).performClick()
        assertEquals("预约时间说明", dialogTitle())
    }
}
