/*
 * Drives LoginDialog under Robolectric, opened through dialogFromSettings from a newly built
 * SettingActivity after setUp has run StandIn.start() and logged out. One test takes a mobile and
 * password login through its SMS code step and then checks the stored cookie, hash and login time.
 * The other checks the input error toasts and that the register and forgot-password links close
 * the dialog and start LoginActivity or ResetPwdActivity.
 */
package com.gc.client.util.widget

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.EditText
import com.gc.client.R
import com.gc.client.StandIn
import com.gc.client.await
import com.gc.client.click
import com.gc.client.mine.ui.LoginActivity
import com.gc.client.mine.ui.ResetPwdActivity
import com.gc.client.mine.ui.SettingActivity
import com.gc.client.mine.ui.SharedPreferencesUtils
import com.gc.client.mine.ui.loggedOutMember
import com.gc.client.toast
import com.gc.client.util.ConstantHelper
import com.gc.client.util.api.TokenHelper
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

@RunWith(RobolectricTestRunner::class)
class LoginDialogTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.start()
        // Logging out here keeps the login made by one test from carrying into the next.
        TokenHelper.doLogout(context)
    }

    /** The dialog that the settings' personal info entry shows while logged out. */
    private fun dialogFromSettings(): Pair<SettingActivity, Dialog> {
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        setting.click(R.id.setting_personal_info)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is LoginDialog && dialog.isShowing)
        return setting to dialog
    }

    private fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun logsInWithTheSmsCodeTheStandInAsksFor() {
        val member = loggedOutMember(context, keepHash = false)
        // This code is kept so that the wait further down can tell when a different code exists
        // for the mobile, and that newer code is the one typed into the dialog.
        val registerCode = StandIn.sms(member.mobile)
        val (_, dialog) = dialogFromSettings()
        dialog.type(R.id.dialog_login_phone_edit, member.mobile)
        dialog.type(R.id.dialog_login_pwd_edit, member.password)
        dialog.findViewById<View>(R.id.dialog_login_login_view).performClick()
        // The first click with a correct mobile and password does not log in yet, and the test
        // expects the code field to appear instead.
        await { dialog.findViewById<View>(R.id.dialog_login_code_view).visibility == View.VISIBLE }
        toast(R.string.need_phone_code)
        dialog.findViewById<View>(R.id.dialog_login_login_view).performClick()
        toast(R.string.login_err3)

        await { StandIn.sms(member.mobile) != registerCode }
        dialog.type(R.id.dialog_login_code_edit, StandIn.sms(member.mobile))
        dialog.findViewById<View>(R.id.dialog_login_login_view).performClick()
        await { !dialog.isShowing }
        toast(R.string.login_success)
        assertTrue(TokenHelper.isLogin())
        // The cookie must be the stored memberAuth value behind the gc_member_auth= prefix, so the
        // two have to agree.
        assertEquals("gc_member_auth=" + SharedPreferencesUtils.getString(context, "memberAuth"), TokenHelper.getCookie())
        assertTrue(SharedPreferencesUtils.getString(context, "memberHash")!!.isNotEmpty())
        assertTrue(SharedPreferencesUtils.getLong(context, "login_time") > 0)
        // The test waits for ConstantHelper.userInfo to carry this mobile instead of checking it
        // right after the dialog closes.
        await { ConstantHelper.userInfo?.mobile == member.mobile }
    }

    @Test
    fun checksTheInputAndItsLinksOpenRegisterAndResetPassword() {
        val (setting, dialog) = dialogFromSettings()
        // Ten digits, one short of the eleven in 13800138000 below, must give login_err1.
        dialog.type(R.id.dialog_login_phone_edit, "1380013800")
        dialog.findViewById<View>(R.id.dialog_login_login_view).performClick()
        toast(R.string.login_err1)
        dialog.type(R.id.dialog_login_phone_edit, "13800138000")
        // A valid mobile with a five-character password must give login_err2.
        dialog.type(R.id.dialog_login_pwd_edit, "12345")
        dialog.findViewById<View>(R.id.dialog_login_login_view).performClick()
        toast(R.string.login_err2)

        dialog.findViewById<View>(R.id.dialog_login_register).performClick()
        assertFalse(dialog.isShowing)
        val register = shadowOf(setting).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, register.component!!.className)
        // The started intent is replayed into a new LoginActivity to check that it opens on the
        // register view rather than the login view.
        val login = Robolectric.buildActivity(LoginActivity::class.java, register).setup().get()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.login_register_view).visibility)
        assertEquals(View.GONE, login.findViewById<View>(R.id.login_login_view).visibility)

        // The first dialog has closed, so a fresh SettingActivity and dialog are needed to reach
        // the forgot-password link.
        val (again, second) = dialogFromSettings()
        second.findViewById<View>(R.id.dialog_login_forget_pwd).performClick()
        assertFalse(second.isShowing)
        assertEquals(ResetPwdActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }
}
