/*
 * A Robolectric test that creates three bookings through ApiUtils, then opens the appointment
 * record list from the mine tab and checks its rows and the cancel flow. The bookings are made one
 * at a time, each awaited through the done counter, so their order is fixed. row() measures and
 * lays out the RecyclerView at a fixed size before taking a child view. The result of a cancel is
 * checked both on screen and in the status of StandIn's bookings.
 */
package com.gc.client.mine.ui

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.gc.client.Member
import com.gc.client.R
import com.gc.client.StandIn
import com.gc.client.await
import com.gc.client.callback
import com.gc.client.click
import com.gc.client.main.entity.OrderInfoEntity
import com.gc.client.main.ui.HomeActivity
import com.gc.client.main.ui.bookings
import com.gc.client.main.ui.dateMsg
import com.gc.client.text
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.TokenHelper
import java.time.LocalDate
import org.junit.Assert.assertEquals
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
class AppointmentRecordTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.start()
        TokenHelper.doLogout(context)
    }

    /**
     * Builds an order for the day offset days from today. The service booking below passes an
     * empty doctor id.
     */
    private fun order(doctor: String, offset: Long, timeframe: Int) = OrderInfoEntity().apply {
        val day = LocalDate.now().plusDays(offset)
        doctorId = doctor; year = day.year; month = day.monthValue; this.day = day.dayOfMonth; timeframeId = timeframe
    }

    @Test
    fun recordsFromTheMineTabNewestFirstAndCancelled() {
        Member().register(context)
        // Each call waits for its callback before the next is sent. StandIn therefore receives, in
        // order: tomorrow with doctor 101, tomorrow's service booking, then doctor 102 three days
        // ahead.
        var done = 0
        ApiUtils.addAppointmentApp(order("101", 1, 1), callback { done++ })
        await { done == 1 }
        ApiUtils.addServerAppointment("3", "1", order("", 1, 2), callback { done++ })
        await { done == 2 }
        ApiUtils.addAppointmentApp(order("102", 3, 1), callback { done++ })
        await { done == 3 }

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.click(R.id.home_mine_view)
        home.click(R.id.mine_item_record)
        val records = Robolectric.buildActivity(AppointmentRecordActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val list = records.findViewById<RecyclerView>(R.id.appointment_record_recycler_view)
        // The adapter reports one more item than there are bookings, and the checks below use rows
        // 1 to 3.
        await { list.adapter!!.itemCount == 4 }
        // Measures with unspecified specs and lays the list out 1000 wide and 8000 high, so every
        // row is placed before the i-th child is read.
        fun row(i: Int): View = list.run { measure(0, 0); layout(0, 0, 1000, 8000); getChildAt(i) }

        // Rows run newest booking first: row 1 is doctor 102, row 2 the service booking, and row 3
        // doctor 101.
        assertEquals(listOf("心血管内科/李文华", "副主任医师"), listOf(row(1).text(R.id.record_item_doctor_msg), row(1).text(R.id.record_item_doctor_title)))
        // The expected date is dateMsg's text with 星期天 replaced by 星期日, which only changes
        // anything when the day falls on a Sunday.
        assertEquals(dateMsg(LocalDate.now().plusDays(3)).replace("星期天", "星期日"), row(1).text(R.id.record_item_info_date))
        assertEquals(listOf("皮肤美容中心", "Thermage"), listOf(row(2).text(R.id.record_item_doctor_msg), row(2).text(R.id.record_item_doctor_title)))
        assertEquals(listOf("心血管内科/陈建国", "主任医师"), listOf(row(3).text(R.id.record_item_doctor_msg), row(3).text(R.id.record_item_doctor_title)))
        // Only the first row starts expanded; tapping the mini text of row 3 opens its full
        // patient info.
        assertEquals(View.VISIBLE, row(1).findViewById<View>(R.id.record_patient_info_full_view).visibility)
        assertEquals(View.GONE, row(3).findViewById<View>(R.id.record_patient_info_full_view).visibility)
        row(3).findViewById<View>(R.id.record_patient_info_mini_text).performClick()
        assertEquals(View.VISIBLE, row(3).findViewById<View>(R.id.record_patient_info_full_view).visibility)
        assertEquals("张三", row(3).text(R.id.record_patient_name))

        // Dismissing the confirm dialog with cancel must leave every stored status at 0.
        row(1).findViewById<View>(R.id.record_patient_cancel_view).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_info_cancel).performClick()
        assertEquals(listOf(0, 0, 0), bookings().map { it.getInt("status") })
        row(1).findViewById<View>(R.id.record_patient_cancel_view).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_info_ensure).performClick()
        // Confirming cancels the newest booking. Its row shows record_state_canceled, the cancel
        // button hides, and the first of StandIn's bookings now has status 3.
        await { row(1).text(R.id.record_item_state_text) == records.getString(R.string.record_state_canceled) }
        assertEquals("预约已取消", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, row(1).findViewById<View>(R.id.record_patient_cancel_view).visibility)
        assertEquals(listOf(3, 0, 0), bookings().map { it.getInt("status") })
    }
}
