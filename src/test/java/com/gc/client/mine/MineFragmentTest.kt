/*
 * Robolectric tests for the mine tab of HomeActivity, logged out and logged in. mineTab builds the
 * home screen, switches to the tab and waits for a visible MineFragment before returning its view.
 * opens clicks one entry and returns the class name of the activity that click started. Logged
 * out, the entries that need an account all lead to LoginActivity, while settings, feedback and
 * messages open directly. Logged in, every entry opens its own screen, and logout only takes
 * effect through the confirm dialog's positive button.
 */
package com.gc.client.mine

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.gc.client.Member
import com.gc.client.R
import com.gc.client.StandIn
import com.gc.client.await
import com.gc.client.click
import com.gc.client.main.ui.HomeActivity
import com.gc.client.mine.ui.AppointmentRecordActivity
import com.gc.client.mine.ui.CardActivity
import com.gc.client.mine.ui.CollectListActivity
import com.gc.client.mine.ui.FeedbackActivity
import com.gc.client.mine.ui.LoginActivity
import com.gc.client.mine.ui.MemberActivity
import com.gc.client.mine.ui.MessageActivity
import com.gc.client.mine.ui.ReportActivity
import com.gc.client.mine.ui.SettingActivity
import com.gc.client.mine.ui.UserInfoActivity
import com.gc.client.toast
import com.gc.client.util.api.TokenHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MineFragmentTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.start()
        // Each test starts with no session; the logged-in test registers a member before building
        // the home screen.
        TokenHelper.doLogout(context)
    }

    /** Home, switched to the mine tab. */
    private fun mineTab(): Pair<HomeActivity, View> {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.click(R.id.home_mine_view)
        // The fragment is shown only after the tab click, so requireView() below is only called
        // once a visible MineFragment exists.
        await { home.supportFragmentManager.fragments.any { it is MineFragment && it.isVisible } }
        return home to home.supportFragmentManager.fragments.first { it is MineFragment }.requireView()
    }

    private fun opens(home: HomeActivity, mine: View, id: Int) =
        mine.findViewById<View>(id).performClick().let { shadowOf(home).nextStartedActivity.component!!.className }

    @Test
    fun loggedOutShowsTheLoginEntryAndGatedEntriesOpenLogin() {
        val (home, mine) = mineTab()
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.mine_login_view).visibility)
        assertEquals(View.GONE, mine.findViewById<View>(R.id.mine_user_info_view).visibility)
        // The member entry is hidden while logged out, but performClick still reaches it, and the
        // loop below expects it to open login.
        assertEquals(View.GONE, mine.findViewById<View>(R.id.mine_item_member).visibility)
        assertEquals(LoginActivity::class.java.name, opens(home, mine, R.id.mine_login_view))
        for (gated in listOf(R.id.mine_info_view, R.id.mine_item_record, R.id.mine_item_medical_card, R.id.mine_item_report,
                R.id.mine_item_collect, R.id.mine_item_member))
            assertEquals(LoginActivity::class.java.name, opens(home, mine, gated))
        assertEquals(SettingActivity::class.java.name, opens(home, mine, R.id.mine_item_setting))
        assertEquals(FeedbackActivity::class.java.name, opens(home, mine, R.id.mine_item_feedback))
        assertEquals(MessageActivity::class.java.name, opens(home, mine, R.id.mine_system_msg))
    }

    @Test
    fun loggedInShowsTheNameOpensEachEntryAndLogsOutAfterConfirming() {
        Member().register(context)
        val (home, mine) = mineTab()
        assertEquals(View.GONE, mine.findViewById<View>(R.id.mine_login_view).visibility)
        // The name shown is the one Member().register gave the account.
        assertEquals("张三", mine.findViewById<TextView>(R.id.mine_name).text.toString())
        mapOf(R.id.mine_info_view to UserInfoActivity::class, R.id.mine_item_record to AppointmentRecordActivity::class,
            R.id.mine_item_medical_card to CardActivity::class, R.id.mine_item_msg to MessageActivity::class,
            R.id.mine_item_report to ReportActivity::class, R.id.mine_item_collect to CollectListActivity::class,
            R.id.mine_item_member to MemberActivity::class, R.id.mine_item_setting to SettingActivity::class,
            R.id.mine_item_feedback to FeedbackActivity::class
        ).forEach { (id, screen) -> assertEquals(screen.java.name, opens(home, mine, id)) }

        mine.findViewById<View>(R.id.mine_logout_view).performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("是否退出登录?", shadowOf(confirm).message.toString())
        // The negative button must keep the session. The main looper is idled so any work the
        // dialog posted runs before isLogin is read.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, TokenHelper.isLogin())
        mine.findViewById<View>(R.id.mine_logout_view).performClick()
        // After the positive button and an idle, the session is gone, the logout toast shows, the
        // login entry returns and gated entries such as the record item are hidden again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(TokenHelper.isLogin())
        toast(R.string.logout_hint)
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.mine_login_view).visibility)
        assertEquals(View.GONE, mine.findViewById<View>(R.id.mine_item_record).visibility)
    }
}
