/*
 * Books appointments end to end through the real activities against the StandIn server. setUp logs
 * out, loads the department names through HomeActivity, and registers and logs in a new member.
 * bookingScreen goes from a doctor page through a picked day and slot to the booking screen, and
 * commit submits it and opens the finish screen. After each step, the tests compare what the
 * screens show with the record that bookings fetches from the server.
 */
package com.gc.client.main.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gc.client.Member
import com.gc.client.R
import com.gc.client.StandIn
import com.gc.client.await
import com.gc.client.callback
import com.gc.client.click
import com.gc.client.dialogTitle
import com.gc.client.main.widget.AppointmentItemView
import com.gc.client.mine.entity.UserEntity
import com.gc.client.text
import com.gc.client.toast
import com.gc.client.type
import com.gc.client.util.ConstantHelper
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.TokenHelper
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Taps the day [offset] days from today in the order calendar until [panel] (its time slots) shows. */
fun pickDay(calendar: View, panel: View, offset: Long) {
    val day = LocalDate.now().plusDays(offset)
    // Advances the calendar by one month when the target day falls in the next month; offsets that
    // reach further are not handled.
    if (day.monthValue != LocalDate.now().monthValue) calendar.findViewById<View>(R.id.calendar_next_month).performClick()
    val grid = calendar.findViewById<RecyclerView>(R.id.calendar_recycler_view)
    await { // the schedule arrives from the stand-in; days without one ignore the tap
        // Measuring and laying out the grid in every round makes the RecyclerView create item
        // views for the latest data, since no real frame does it here.
        grid.measure(0, 0)
        grid.layout(0, 0, 1000, 2000)
        for (i in 0 until grid.childCount)
            // The visibility check stops further taps once the slot panel is open. The day is
            // matched by its number text.
            if (panel.visibility != View.VISIBLE && grid.getChildAt(i).text(R.id.calendar_day) == "${day.dayOfMonth}")
                grid.getChildAt(i).findViewById<View>(R.id.calendar_day_bg).performClick()
        // The last expression of the lambda is the condition that await waits for.
        panel.visibility == View.VISIBLE
    }
}

/** The date as the booking screens show it, e.g. 2026年3月5日 星期四. */
fun dateMsg(day: LocalDate) = "${day.year}年${day.monthValue}月${day.dayOfMonth}日 星期" + "一二三四五六天"[day.dayOfWeek.value - 1]

/** The logged-in member's bookings at the stand-in, newest first. */
fun bookings(): List<JSONObject> {
    var lists: JSONArray? = null
    // The reply's data is JSON whose "lists" array holds the bookings.
    ApiUtils.getAppointments(callback { lists = JSONObject(it.data!!).getJSONArray("lists") })
    await { lists != null }
    // Returns the array as a Kotlin list of its objects.
    return (0 until lists!!.length()).map { lists!!.getJSONObject(it) }
}

fun addRelative(name: String, idType: String, idNumber: String) {
    var done = false
    // The relative gets a fixed mobile number; idType is the server's code for the card type.
    ApiUtils.addMember(UserEntity().apply { this.name = name; mobile = "13900000001"; idtypecode = idType; idnumber = idNumber }, callback { done = true })
    // callback fails the test if the server refuses.
    await { done }
}

@RunWith(RobolectricTestRunner::class)
class AddAppointmentTest {
    /**
     * The application context is what the API and TokenHelper calls need.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.start()
        // Logging out first clears any member a previous test left logged in, so each test books
        // for a new member.
        TokenHelper.doLogout(context)
        Robolectric.buildActivity(HomeActivity::class.java).setup() // loads the department names, as at start
        // Waits until the department names are loaded; the checks below expect 心血管内科 in the doctor
        // line.
        await { ConstantHelper.departmentMap.isNotEmpty() }
        // register leaves the new member, named 张三, logged in.
        Member().register(context)
    }

    /** Doctor page of 陈建国 → a day [offset] days ahead and a slot → commit → the booking screen. */
    private fun bookingScreen(offset: Long, slot: Int = R.id.doctor_time_first_view): AddAppointmentActivity {
        // Opens the page of doctor "101", which the checks show as 陈建国.
        val doctor = Robolectric.buildActivity(DoctorActivity::class.java, Intent().putExtra("id", "101")).setup().get()
        pickDay(doctor.findViewById(R.id.doctor_calendar_view), doctor.findViewById(R.id.doctor_time_view), offset)
        // The first slot view books 08:00-12:00, and the second books 13:30-17:00.
        doctor.click(slot)
        doctor.click(R.id.doctor_order_commit)
        // The intent the doctor page started is consumed and used to open the booking screen with
        // its extras.
        return Robolectric.buildActivity(AddAppointmentActivity::class.java, shadowOf(doctor).nextStartedActivity).setup().get()
    }

    private fun commit(add: AddAppointmentActivity): AppointmentFinishActivity {
        add.click(R.id.appointment_commit_text)
        // peek leaves the intent queued, so nextStartedActivity below still returns it; the wait
        // covers the round trip to the server.
        await { shadowOf(add).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(AppointmentFinishActivity::class.java, shadowOf(add).nextStartedActivity).setup().get()
    }

    private fun memberTab(add: AddAppointmentActivity) {
        // Waits until the member list has arrived, so the member tab has someone to show.
        await { add.findViewById<AppointmentItemView>(R.id.add_appointment_member1).userEntity != null }
        add.click(R.id.add_appointment_member)
    }

    @Test
    fun bookADoctorForOneselfFromTheDoctorPage() {
        val day = LocalDate.now().plusDays(1)
        val add = bookingScreen(1)
        // The doctor line reads department/doctor.
        assertEquals("心血管内科/陈建国", add.text(R.id.add_appointment_doctor_msg))
        assertEquals(dateMsg(day), add.text(R.id.add_appointment_info_date))
        assertEquals("08:00-12:00(时间待确定)", add.text(R.id.add_appointment_info_time))
        assertEquals("张三", add.text(R.id.appointment_patient_name))

        // The question mark and the span inside the notice each open an HTML dialog; dialogTitle
        // waits for its content.
        add.click(R.id.add_appointment_question)
        assertEquals("就诊人说明", dialogTitle())
        val notice = add.findViewById<TextView>(R.id.appointment_protocol_title_text)
        (notice.text as Spanned).getSpans(0, notice.length(), ClickableSpan::class.java).single().onClick(notice)
        assertEquals("预约须知", dialogTitle())

        // Committing before the agreement box is ticked only shows a toast; the empty booking list
        // shows that nothing reached the server.
        add.click(R.id.appointment_commit_text)
        toast(R.string.appointment_commit_err1)
        assertTrue(bookings().isEmpty())

        add.click(R.id.appointment_protocol_check_view)
        val finish = commit(add)
        val booked = bookings().single()
        // Checks the fields of the server's record against what was picked on screen.
        assertEquals(listOf("陈建国", "$day", "08:00-12:00", "张三"), listOf("doctor", "date", "timeframe", "name").map { booked.getString(it) })
        assertEquals("心血管内科/陈建国", finish.text(R.id.appointment_finish_doctor_msg))
        assertEquals(dateMsg(day), finish.text(R.id.appointment_finish_info_date))
        assertEquals("08:00-12:00(时间待确定)", finish.text(R.id.appointment_finish_info_time))
        assertEquals("张三", finish.text(R.id.appointment_finish_patient_name))

        // Committing the same slot for the same person again is refused by the server, and the
        // screen only shows the refusal.
        add.click(R.id.appointment_commit_text) // the same slot again: the stand-in's refusal is shown
        await { ShadowToast.getTextOfLatestToast() == "该就诊人已预约该时段，请勿重复预约" }
        assertNull(shadowOf(add).nextStartedActivity)

        finish.click(R.id.appointment_finish_back_view)
        // The back button starts HomeActivity and finishes the finish screen.
        assertEquals(HomeActivity::class.java.name, shadowOf(finish).nextStartedActivity.component!!.className)
        assertTrue(finish.isFinishing)
    }

    @Test
    fun bookADoctorForARelativeAndForANewPerson() {
        // Type code "2" is expected to appear as 军官证 on the finish screen.
        addRelative("李四", "2", "1234567")
        val add = bookingScreen(2)
        memberTab(add)
        assertEquals("李四", add.text(R.id.appointment_patient_name))
        add.click(R.id.appointment_protocol_check_view)
        var finish = commit(add)
        // Only one booking exists, because each test registers a new member.
        assertEquals("李四", bookings().single().getString("name"))
        assertEquals("军官证", finish.text(R.id.appointment_finish_patient_card_type))

        // The same day but the other slot, so this booking does not duplicate the first.
        val next = bookingScreen(2, R.id.doctor_time_second_view)
        memberTab(next)
        // The add item in the second member slot opens the form for a new person.
        next.findViewById<View>(R.id.add_appointment_member2).findViewById<View>(R.id.appointment_item_add).performClick()
        next.click(R.id.appointment_patient_card_type_select)
        // Item index 2 is 护照, which the server stores as idtype "3".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertEquals("护照", next.text(R.id.appointment_patient_card_type_select))
        next.type(R.id.appointment_patient_name_edit, "王五")
        next.type(R.id.appointment_patient_phone_edit, "13900000002")
        next.type(R.id.appointment_patient_id_number_edit, Member.ID_NUMBER) // an ID card number is no passport number
        next.click(R.id.appointment_protocol_check_view)
        next.click(R.id.appointment_commit_text)
        // The ID number check runs on the screen before anything is sent.
        toast(R.string.register_card_no_err)
        assertNull(shadowOf(next).nextStartedActivity)

        next.type(R.id.appointment_patient_id_number_edit, "E1234567")
        finish = commit(next)
        // bookings() lists the newest first, so index 0 is this booking.
        assertEquals(listOf("13:30-17:00", "王五", "3", "E1234567"), listOf("timeframe", "name", "idtype", "idnumber").map { bookings()[0].getString(it) })
        assertEquals("王五", finish.text(R.id.appointment_finish_patient_name))
        assertEquals("护照", finish.text(R.id.appointment_finish_patient_card_type))
    }
}
