/*
 * Robolectric tests that drive the service booking screen from the skin page's order buttons
 * through to the finish screen, and compare what the screens show with the bookings StandIn
 * records. setUp starts StandIn and logs out, so each test logs in on its own, either through
 * Member().register or through the login dialog. serviceScreen opens the skin page, clicks one
 * order button and builds the booking activity from the intent that click started. commit clicks
 * the commit button, waits until an activity has been started and builds the finish screen from
 * it. The day, slot and patient chosen on screen are then checked field by field against
 * bookings().
 */
package com.gc.client.main.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.gc.client.Member
import com.gc.client.R
import com.gc.client.StandIn
import com.gc.client.await
import com.gc.client.click
import com.gc.client.shows
import com.gc.client.main.widget.AppointmentItemView
import com.gc.client.text
import com.gc.client.toast
import com.gc.client.type
import com.gc.client.util.ConstantHelper
import com.gc.client.util.api.TokenHelper
import com.gc.client.util.widget.LoginDialog
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class ServerAppointmentTest {
    /**
     * The application context is passed to StandIn-backed login helpers such as
     * TokenHelper.doLogout and Member.register.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.start()
        // Logging out here means each test begins with no session, even if an earlier test
        // registered and logged in.
        TokenHelper.doLogout(context)
    }

    /** The skin page's order button [button] → the service booking screen. */
    private fun serviceScreen(button: Int): ServerAppointmentActivity {
        // The skin page gets the optCode extra 1, and setup() takes it through create, start and
        // resume before the order button is clicked.
        val skin = Robolectric.buildActivity(SkinActivity::class.java, Intent().putExtra("optCode", 1)).setup().get()
        skin.click(button)
        // nextStartedActivity takes the intent the order click started, so the booking screen
        // receives the extras the skin page set; ServicePagesTest checks those extras as serverId
        // and projectId.
        return Robolectric.buildActivity(ServerAppointmentActivity::class.java, shadowOf(skin).nextStartedActivity).setup().get()
    }

    private fun commit(server: ServerAppointmentActivity): AppointmentFinishActivity {
        server.click(R.id.server_appointment_commit_text)
        // Commit may wait on a server reply before starting the next screen.
        // peekNextStartedActivity is polled without consuming the intent, and nextStartedActivity
        // then takes it for the finish screen.
        await { shadowOf(server).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(AppointmentFinishActivity::class.java, shadowOf(server).nextStartedActivity).setup().get()
    }

    @Test
    fun bookAServiceForOneselfAfterLoggingInThroughTheDialog() {
        val member = Member().register(context)
        // register leaves the member logged in, so the test logs out again and keeps the mobile
        // and password in member for the dialog.
        TokenHelper.doLogout(context)
        // The slot picked below is expected on tomorrow; the booked date and both screens' date
        // text are built from this value.
        val day = LocalDate.now().plusDays(1)
        val server = serviceScreen(R.id.skin_thermage_order_text)
        assertEquals("Thermage", server.text(R.id.server_appointment_top_project_text))
        pickDay(server.findViewById(R.id.server_appointment_calendar_view), server.findViewById(R.id.server_appointment_time_indeterminacy_view), 1)
        assertEquals("08:00-12:00", server.text(R.id.server_appointment_time_first_text))
        server.click(R.id.server_appointment_time_first_view)
        // The summary is built from day's year, monthValue and dayOfMonth. A single-digit month or
        // day therefore has no leading zero, followed by the slot and the to-be-confirmed note.
        assertEquals("${day.year}年${day.monthValue}月${day.dayOfMonth}日 08:00-12:00 (时间待确认)", server.text(R.id.server_appointment_time_text))

        // Committing while logged out opens a LoginDialog instead of booking; the cast fails if
        // the latest dialog is of any other type.
        server.click(R.id.server_appointment_commit_text)
        val dialog = ShadowDialog.getLatestDialog() as LoginDialog
        dialog.findViewById<EditText>(R.id.dialog_login_phone_edit).setText(member.mobile)
        dialog.findViewById<EditText>(R.id.dialog_login_pwd_edit).setText(member.password)
        dialog.findViewById<View>(R.id.dialog_login_login_view).performClick()
        await { dialog.findViewById<View>(R.id.dialog_login_code_view).visibility == View.VISIBLE } // a new device gets an SMS code
        // StandIn.sms supplies the code for this mobile, which the second login click submits.
        dialog.findViewById<EditText>(R.id.dialog_login_code_edit).setText(StandIn.sms(member.mobile))
        dialog.findViewById<View>(R.id.dialog_login_login_view).performClick()
        await { ConstantHelper.userInfo != null }
        // Logging in through the dialog must not book anything by itself.
        assertTrue(bookings().isEmpty())

        server.click(R.id.server_appointment_commit_text)
        // With the protocol box still unticked, commit only shows appointment_commit_err1. After
        // the tick on the next line, the same commit starts the finish screen.
        toast(R.string.appointment_commit_err1)
        server.click(R.id.server_appointment_protocol_check_view)
        val finish = commit(server)
        val booked = bookings().single()
        // single() fails unless exactly one booking exists. Fields are read by name and compared
        // in order; type is "2" here and "0" for the relative's booking in the next test.
        assertEquals(listOf("皮肤美容中心", "Thermage", "$day", "08:00-12:00", "张三", "2"),
            listOf("service_name", "service_subset_name", "date", "timeframe", "name", "type").map { booked.getString(it) })
        assertEquals("Thermage", finish.text(R.id.appointment_finish_top_project_text))
        // The finish screen joins dateMsg(day) and the slot with a newline. Its trailing note
        // reads 时间待确定, while the booking screen above reads 时间待确认.
        assertEquals(dateMsg(day) + "\n08:00-12:00(时间待确定)", finish.text(R.id.appointment_finish_top_time_text))
        assertEquals("张三", finish.text(R.id.appointment_finish_patient_name))
    }

    @Test
    fun bookAServiceOnAFastDayForARelativeAndForANewPerson() {
        Member().register(context)
        // The relative is added to this member's account before the booking screen loads, so the
        // member list has a second person to choose.
        addRelative("李四", "2", "1234567")
        // Two days ahead is the day the fast slots are expected on; pickDay is given index 2 for
        // it below.
        val day = LocalDate.now().plusDays(2)
        val server = serviceScreen(R.id.skin_unhair_order_text)
        val fast = server.findViewById<View>(R.id.server_appointment_fast_time_view)
        val calendar = server.findViewById<View>(R.id.server_appointment_calendar_view)
        val fixed = server.findViewById<View>(R.id.server_appointment_time_indeterminacy_view)
        // A fixed-slot day is picked and its slot chosen first. This lets the test check that
        // switching to the fast day drops both the fixed slot views and the chosen time text.
        pickDay(calendar, fixed, 1)
        server.click(R.id.server_appointment_time_first_view)
        pickDay(calendar, fast, 2)
        assertFalse("the other day's slots and choice are gone", fixed.isShown || server.shows(R.id.server_appointment_time_text))
        pickFirstDay(calendar, R.color.white)
        pickDay(calendar, fast, 2) // unpicked and picked again
        // Picking the same fast day again must replace its row of slots, not add a second one.
        assertEquals(1, server.findViewById<ViewGroup>(R.id.server_appointment_fast_time_container).childCount)
        assertEquals("13:30-17:00", fast.text(R.id.fast_order_content_text_second))
        fast.findViewById<View>(R.id.fast_order_check_view_second).performClick()
        assertEquals(server.getString(R.string.order_warning_text2), server.text(R.id.server_appointment_warn_text))

        // The first member row must hold a userEntity before the add click, which puts the
        // relative's name into the patient field.
        await { server.findViewById<AppointmentItemView>(R.id.server_add_appointment_member1).userEntity != null }
        server.click(R.id.server_add_appointment_member)
        assertEquals("李四", server.text(R.id.server_appointment_patient_name))
        server.click(R.id.server_appointment_protocol_check_view)
        // Clicking the already chosen fast slot again toggles it off, so the commit below is
        // refused until the next click selects it once more.
        fast.findViewById<View>(R.id.fast_order_check_view_second).performClick()
        server.click(R.id.server_appointment_commit_text)
        await { ShadowToast.getTextOfLatestToast() == "该时段不可预约" } // the slot was unpicked
        fast.findViewById<View>(R.id.fast_order_check_view_second).performClick()
        var finish = commit(server)
        val booked = bookings().single()
        // The relative's booking carries the unhair button's subset name and the afternoon slot,
        // and type is "0".
        assertEquals(listOf("M22 | 非剥脱光纤点阵激光治疗", "13:30-17:00", "李四", "0"),
            listOf("service_subset_name", "timeframe", "name", "type").map { booked.getString(it) })
        assertEquals(booked.getString("service_subset_name"), finish.text(R.id.appointment_finish_top_project_text))
        // Unlike the fixed-slot case, the fast slot is shown with a 下午 prefix and without the
        // to-be-confirmed note.
        assertEquals(dateMsg(day) + "\n下午13:30-17:00", finish.text(R.id.appointment_finish_top_time_text))
        assertEquals("李四", finish.text(R.id.appointment_finish_patient_name))

        // The add button of the second member row brings up the name, phone and id number fields
        // for a person not on the account.
        server.findViewById<View>(R.id.server_add_appointment_member2).findViewById<View>(R.id.appointment_item_add).performClick()
        server.type(R.id.server_appointment_patient_name_edit, "王五")
        server.type(R.id.server_appointment_patient_phone_edit, "13900000002")
        server.type(R.id.server_appointment_patient_id_number_edit, "110105198001010015") // wrong check digit
        server.click(R.id.server_appointment_commit_text)
        // The bad check digit stops commit with register_card_no_err. Retyping only that field
        // with the correct digit lets the next commit through.
        toast(R.string.register_card_no_err)
        server.type(R.id.server_appointment_patient_id_number_edit, "110105198001010016")
        finish = commit(server)
        // bookings() lists the newest booking first, so index 0 is the one just made for the new
        // person, with idtype "1".
        assertEquals(listOf("王五", "1"), listOf("name", "idtype").map { bookings()[0].getString(it) })
        assertEquals("王五", finish.text(R.id.appointment_finish_patient_name))
    }
}
