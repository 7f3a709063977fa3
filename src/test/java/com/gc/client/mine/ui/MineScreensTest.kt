/*
 * Exercises the remaining mine-tab screens under Robolectric. Each test builds one activity with
 * open, clicks through it and checks the resulting toast, dialog, started activity or server
 * state. setUp starts StandIn and logs out, so a test that needs a member registers one first. The
 * feedback tests swap the session cookie with TokenHelper.refreshCookie to see how the screen
 * handles a refused request, and send finds the submit button by its label through withText.
 */
package com.gc.client.mine.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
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
import com.gc.client.dialogTitle
import com.gc.client.main.ui.AddAppointmentActivity
import com.gc.client.shows
import com.gc.client.text
import com.gc.client.toast
import com.gc.client.type
import com.gc.client.util.ConstantHelper
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.TokenHelper
import com.gc.client.util.widget.LoginDialog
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The other screens of the mine tab: collected doctors, feedback, settings, messages and reports. */
@RunWith(RobolectricTestRunner::class)
class MineScreensTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.start()
        TokenHelper.doLogout(context)
    }

    /**
     * setup() runs the activity through create, start and resume and makes it visible before get()
     * returns it.
     */
    private fun <T : Activity> open(screen: Class<T>): T = Robolectric.buildActivity(screen).setup().get()

    @Test
    fun collectedDoctorsShowTheirScheduleAndBook() {
        Member().register(context)
        var collected = false
        // Doctor 102 is collected through ApiUtils first so the collect list has an entry to show.
        ApiUtils.collectDoctor("102", callback { collected = it.code == 1 })
        await { collected }
        val collect = open(CollectListActivity::class.java)
        // The ?. chain tolerates the row not existing yet while the list loads.
        await { collect.findViewById<TextView>(R.id.department_item_doctor_name)?.text?.toString() == "李文华" }

        collect.click(R.id.department_item_doctor_info_view)
        await { collect.shows(R.id.department_item_schedule_view) }
        collect.click(R.id.department_item_order_fast_text)
        // The date and time containers both use the id fast_order_check_view_first, so each
        // container is searched on its own and its first slot is picked.
        for (slots in listOf(R.id.department_item_fast_date_container, R.id.department_item_fast_time_container))
            collect.findViewById<ViewGroup>(slots).findViewById<View>(R.id.fast_order_check_view_first).performClick()
        collect.click(R.id.department_item_order_commit)
        assertEquals(AddAppointmentActivity::class.java.name, shadowOf(collect).nextStartedActivity.component!!.className)
        // Picking the first date and time slots hands type 0 and timeframe 08:00-12:00 over in
        // ConstantHelper.orderInfo as AddAppointmentActivity starts.
        assertEquals(listOf("102", 0, "08:00-12:00"), ConstantHelper.orderInfo!!.run { listOf(doctorId, type, timeframe) })

        collect.click(R.id.department_item_order_question)
        await { dialogTitle() == "预约时间说明" }
    }

    /**
     * Depth-first search for the first TextView whose text equals the argument; a ViewGroup
     * returns its first matching descendant, and any other view returns null.
     */
    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    private fun FeedbackActivity.send(text: String) {
        type(R.id.feedback_content_edit, text)
        // The button is found by its label 提交 rather than an id, and !! fails the test if no such
        // view exists.
        window.decorView.withText("提交")!!.performClick()
    }

    @Test
    fun feedbackWhileLoggedOutShowsTheLoginDialog() {
        val feedback = open(FeedbackActivity::class.java)
        feedback.send("挂号很方便")
        // Sending while logged out shows LoginDialog and keeps the screen open.
        assertTrue(ShadowDialog.getLatestDialog() is LoginDialog)
        assertFalse(feedback.isFinishing)
    }

    @Test
    fun feedbackReachesTheStandInThenTheScreenCloses() {
        Member().register(context)
        val feedback = open(FeedbackActivity::class.java)
        // Whitespace-only content shows neither a dialog nor a toast.
        feedback.send("   ")
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(0, ShadowToast.shownToastCount())
        // The real auth is kept so it can be restored after the unknown session is refused with
        // 请先登录 and the screen stays open.
        val auth = SharedPreferencesUtils.getString(context, "memberAuth")!!
        TokenHelper.refreshCookie("unknown-session", System.currentTimeMillis())
        feedback.send("挂号很方便")
        await { ShadowToast.getTextOfLatestToast() == "请先登录" }
        assertFalse(feedback.isFinishing)
        // Restoring the saved auth lets the third send succeed, which finishes the screen.
        TokenHelper.refreshCookie(auth, System.currentTimeMillis())
        feedback.send("挂号很方便")
        await { feedback.isFinishing }
        toast(R.string.feedback_success)
    }

    @Test
    fun settingsOpenPersonalInfoAndTheDocumentsThenLogOut() {
        Member().register(context)
        val setting = open(SettingActivity::class.java)
        setting.click(R.id.setting_personal_info)
        assertEquals(UserInfoActivity::class.java.name, shadowOf(setting).nextStartedActivity.component!!.className)
        // Each document link opens a dialog with that title, which is dismissed before the next
        // link is clicked.
        for ((id, title) in listOf(R.id.setting_agreement_text to "使用条款", R.id.setting_privacy_text to "隐私政策")) {
            setting.click(id)
            await { dialogTitle() == title }
            ShadowDialog.getLatestDialog().dismiss()
        }

        setting.click(R.id.setting_item_logout)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets any work queued on it run before the login state and
        // finishing are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(TokenHelper.isLogin())
        toast(R.string.logout_hint)
        assertTrue(setting.isFinishing)
    }

    @Test
    fun messagesAndReportsOpenWithTheirHeaders() {
        // Each list holds a single TextView child here, carrying its empty message, so the helper
        // waits for childCount 1 and pairs that text with the top bar title.
        fun header(screen: Class<out Activity>, list: Int): List<String> {
            val activity = open(screen)
            val recycler = activity.findViewById<RecyclerView>(list)
            await { recycler.childCount == 1 }
            return listOf(activity.text(R.id.topViewTitle), (recycler.getChildAt(0) as TextView).text.toString())
        }
        assertEquals(listOf("消息中心", "暂无消息"), header(MessageActivity::class.java, R.id.message_recycler_view))
        assertEquals(listOf("检查报告", "暂无检查报告"), header(ReportActivity::class.java, R.id.report_recycler_view))
    }
}
