/*
 * Robolectric tests for LoginActivity's password login, its register mode and ResetPwdActivity,
 * all checked against StandIn. loggedOutMember registers a member and logs out, optionally writing
 * memberHash back so the device counts as known. standInLogin calls LoginModelImpl.doLogin
 * directly and returns StandIn's reply code and message; both helpers are internal so other tests
 * in the module can use them. Whether memberHash survives decides the login path: a kept hash logs
 * straight in, while a missing one leads to the SMS code step. Registration and reset each run as
 * on-screen steps: the tests type into a step, check the toast for bad input, and move on once the
 * next step shows.
 */
package com.gc.client.mine.ui

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.gc.client.Member
import com.gc.client.R
import com.gc.client.StandIn
import com.gc.client.await
import com.gc.client.click
import com.gc.client.field
import com.gc.client.mine.model.LoginModelImpl
import com.gc.client.shows
import com.gc.client.text
import com.gc.client.toast
import com.gc.client.type
import com.gc.client.util.ConstantHelper
import com.gc.client.util.api.TokenHelper
import java.time.Duration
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A registered member, logged out; the stand-in still knows this device when [keepHash]. */
internal fun loggedOutMember(context: Context, keepHash: Boolean): Member {
    val member = Member().register(context)
    // The hash is read before doLogout so it can be written back afterwards when keepHash is set.
    // This keeps the device known without keeping the session.
    val hash = SharedPreferencesUtils.getString(context, "memberHash")!!
    TokenHelper.doLogout(context)
    if (keepHash) SharedPreferencesUtils.saveString(context, "memberHash", hash)
    return member
}

/** The reply code and message of the stand-in to a password login from the device [hash]. */
internal fun standInLogin(mobile: String, password: String, hash: String): Pair<Int, String?> {
    var reply: Pair<Int, String?>? = null
    // The callback stores only the code, forced non-null, and the message. await holds the caller
    // until that pair has been stored.
    LoginModelImpl().doLogin(mobile, password, hash, "") { _, msg, code -> reply = code!! to msg }
    await { reply != null }
    return reply!!
}

/** Log in, register and reset the password. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.start()
        TokenHelper.doLogout(context)
    }

    /**
     * Both fields are filled right after setup, so each test starts its first click from a filled
     * form.
     */
    private fun loginScreen(phone: String, pwd: String) = Robolectric.buildActivity(LoginActivity::class.java).setup().get().apply {
        type(R.id.login_phone_edit, phone)
        type(R.id.login_pwd_edit, pwd)
    }

    /**
     * Runs the main looper's posted work up to the given span of virtual time. ZERO runs only what
     * is due now, while the three- and 61-second calls below let timers fire.
     */
    private fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)

    @Test
    fun knownDeviceLogsInSavesTheKeysAndLoadsTheUser() {
        val member = loggedOutMember(context, keepHash = true)
        val login = loginScreen(member.mobile, member.password)
        login.click(R.id.login_login_btn)
        // A known device needs no SMS. Login finishes the screen and stores a refresh key, a login
        // time within the last minute, and a cookie made of gc_member_auth= plus the stored
        // memberAuth.
        await { login.isFinishing }
        assertTrue(TokenHelper.isLogin())
        assertTrue(SharedPreferencesUtils.getString(context, "member_refresh_key")!!.isNotEmpty())
        assertTrue(System.currentTimeMillis() - SharedPreferencesUtils.getLong(context, "login_time") < 60_000)
        assertEquals("gc_member_auth=" + SharedPreferencesUtils.getString(context, "memberAuth"), TokenHelper.getCookie())
        assertEquals(member.mobile, ConstantHelper.userInfo!!.mobile)
    }

    @Test
    fun newDeviceLogsInWithTheSmsCode() {
        val member = loggedOutMember(context, keepHash = false)
        val registerCode = StandIn.sms(member.mobile)
        val login = loginScreen(member.mobile, member.password)
        login.click(R.id.login_login_btn)
        // Without the hash, the screen switches to step 3 for an SMS code. The registration code
        // is kept so the test waits until StandIn has sent a newer one.
        await { login.shows(R.id.login_login_view_step3) }
        assertFalse(login.shows(R.id.login_login_view_step1))
        await { StandIn.sms(member.mobile) != registerCode }
        login.type(R.id.login_step3_code_edit, StandIn.sms(member.mobile))
        login.click(R.id.login_login_btn_step3)
        await { login.isFinishing }
        assertEquals(member.mobile, ConstantHelper.userInfo!!.mobile)
        // After the SMS login, the newly stored hash gets reply code 1 from StandIn, the same code
        // the other tests expect from a successful login.
        assertEquals(1, standInLogin(member.mobile, member.password, SharedPreferencesUtils.getString(context, "memberHash")!!).first)
    }

    @Test
    fun shortInputSendsNothingAndAWrongPasswordShowsTheServersMessage() {
        val member = loggedOutMember(context, keepHash = true)
        // Neither a mobile one digit short nor a five-character password produces a dialog or
        // toast.
        val login = loginScreen(member.mobile.substring(1), member.password)
        login.click(R.id.login_login_btn)
        login.type(R.id.login_phone_edit, member.mobile)
        login.type(R.id.login_pwd_edit, "12345")
        login.click(R.id.login_login_btn)
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(0, ShadowToast.shownToastCount())

        login.type(R.id.login_pwd_edit, "wrong-password")
        login.click(R.id.login_login_btn)
        // The toast carries StandIn's own message, and the screen stays open without a session.
        await { ShadowToast.getTextOfLatestToast() == "手机号或密码错误" }
        assertFalse(login.isFinishing || TokenHelper.isLogin())
    }

    /** The register mode of the login screen (rebuilt once by the system when [restored]), with the guest id that the splash screen gets. */
    private fun registerScreen(restored: Boolean = false): ActivityController<LoginActivity> {
        TokenHelper.refreshGuestId(context)
        await { SharedPreferencesUtils.getString(context, "guest_id") != null }
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        if (restored) screen.recreate()
        val login = screen.get()
        // login_right_text switches to register mode, whose first step shows register_step1_next.
        login.click(R.id.login_right_text)
        assertTrue(login.shows(R.id.register_step1_next))
        return screen
    }

    /** Fills the first two register steps for [phone], which sends the code request. */
    private fun LoginActivity.toTheCodeStep(phone: String) {
        // Uses Member.ID_NUMBER as the id and ticks the info box, then enters a nine-character
        // password twice, so neither step is refused; the last click starts the code step.
        type(R.id.register_name_edit, "王五"); type(R.id.register_id_edit, Member.ID_NUMBER)
        type(R.id.register_phone_edit, phone); click(R.id.register_info_check_view)
        click(R.id.register_step1_next)
        type(R.id.register_pwd_edit, "secret123"); type(R.id.register_pwd_ensure_edit, "secret123")
        click(R.id.register_pwd_next)
    }

    private fun LoginActivity.finishRegister(code: String) {
        type(R.id.register_phone_code_edit, code)
        click(R.id.register_code_next)
        // The success screen is built from the intent that register started. After three seconds
        // of idle time it must have closed on its own, with the new member logged in.
        await { isFinishing }
        val success = Robolectric.buildActivity(SuccessActivity::class.java, shadowOf(this).nextStartedActivity).setup().get()
        assertEquals("注册成功", success.text(R.id.success_title))
        idle(Duration.ofSeconds(3))
        assertTrue(success.isFinishing)
        assertTrue(TokenHelper.isLogin())
        assertEquals("王五", ConstantHelper.userInfo!!.name)
    }

    @Test
    fun registerChecksEachStepThenTheSmsCodeRegistersAndLogsIn() {
        val phone = Member().mobile
        val login = registerScreen().get()
        login.type(R.id.register_name_edit, "王五")
        // Item 2 of the card type dialog sets the text to 护照; item 0 switches back before the id
        // number is typed.
        login.click(R.id.register_card_text)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertEquals("护照", login.text(R.id.register_card_text))
        login.click(R.id.register_card_text)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // Replacing the last digit of ID_NUMBER with 1 gives a failing check digit. That error
        // only shows once the protocol box has been ticked, because the protocol toast comes
        // first.
        login.type(R.id.register_id_edit, Member.ID_NUMBER.dropLast(1) + "1")
        login.type(R.id.register_phone_edit, phone)
        login.click(R.id.register_step1_next)
        toast(R.string.register_protocol_err)
        login.click(R.id.register_info_check_view)
        login.click(R.id.register_step1_next)
        toast(R.string.register_card_no_err)
        login.type(R.id.register_id_edit, Member.ID_NUMBER)
        login.click(R.id.register_step1_next)
        // idle() lets the step change run before the step views are compared.
        idle()
        assertTrue(login.shows(R.id.register_pwd_next) && !login.shows(R.id.register_step1_next))

        // Five characters are refused as too short, and a mismatched confirmation is refused
        // separately; only the matching secret123 pair moves on.
        login.type(R.id.register_pwd_edit, "12345"); login.type(R.id.register_pwd_ensure_edit, "12345")
        login.click(R.id.register_pwd_next)
        toast(R.string.pwd_too_short_hint)
        login.type(R.id.register_pwd_edit, "secret123"); login.type(R.id.register_pwd_ensure_edit, "secret124")
        login.click(R.id.register_pwd_next)
        toast(R.string.pwd_no_accordance_hint)
        login.type(R.id.register_pwd_ensure_edit, "secret123")
        login.click(R.id.register_pwd_next)
        idle()
        // The code step shows the typed phone number. Once StandIn answers, the hint appears and
        // register_phone_code_success is toasted.
        assertEquals("手机号码：$phone", login.text(R.id.register_code_phone_text))
        await { login.shows(R.id.register_code_phone_hint) }
        toast(R.string.register_phone_code_success)

        // A five-digit code is refused with register_phone_code_hint, and the screen stays on the
        // code step.
        login.type(R.id.register_phone_code_edit, "12345")
        login.click(R.id.register_code_next)
        toast(R.string.register_phone_code_hint)
        login.finishRegister(StandIn.sms(phone))
        // The password chosen during registration works for a direct StandIn login with the saved
        // hash.
        assertEquals(1, standInLogin(phone, "secret123", SharedPreferencesUtils.getString(context, "memberHash")!!).first)
    }

    @Test
    fun aResentCodeNeedsThePictureCaptchaWhenTheStandInAnswers4000() {
        val phone = Member().mobile
        val login = registerScreen().get()
        login.toTheCodeStep(phone)
        await { login.shows(R.id.register_code_phone_hint) }
        val first = StandIn.sms(phone)
        // After 61 seconds of virtual time, the resend button reads 获取验证码 again and can be
        // clicked.
        idle(Duration.ofSeconds(61))
        assertEquals("获取验证码", login.text(R.id.register_code_get))

        // The resend shows the picture captcha view. Its id comes from RegisterCodeFragment's
        // photoCodeId through field, and StandIn.captcha supplies the text to type for it.
        login.click(R.id.register_code_get)
        await { login.shows(R.id.register_code_photo_code_view) }
        val codeStep = login.supportFragmentManager.fragments.first { it is RegisterCodeFragment }
        await { codeStep.field("photoCodeId") != null }
        login.type(R.id.register_code_photo_code_edit, StandIn.captcha(codeStep.field("photoCodeId") as String))
        login.click(R.id.register_code_get)
        await { !login.shows(R.id.register_code_photo_code_view) }
        // The captcha view must hide, and StandIn must send a code different from the first one,
        // before registration finishes.
        await { StandIn.sms(phone) != first }
        login.finishRegister(StandIn.sms(phone))
    }

    @Test
    fun theRegisterStepsLeadOnAfterTheSystemRebuildsTheScreen() {
        val phone = Member().mobile
        // The activity is rebuilt before the register link is clicked, and the steps must still
        // reach the code hint afterwards.
        val login = registerScreen(restored = true).get()
        login.toTheCodeStep(phone)
        await { login.shows(R.id.register_code_phone_hint) }
    }

    /** The reset screen as the login screen's forgot-password link opens it. */
    private fun resetScreen(): ResetPwdActivity {
        // The reset screen is built from the intent that the login screen's forgot link started.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.click(R.id.login_forget_pwd)
        return Robolectric.buildActivity(ResetPwdActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
    }

    @Test
    fun resetPasswordInThreeStepsLogsOutAndTheNewPasswordLogsIn() {
        // The member stays logged in here. The hash and the registration code are kept to compare
        // with later values.
        val member = Member().register(context)
        val hash = SharedPreferencesUtils.getString(context, "memberHash")!!
        val registerCode = StandIn.sms(member.mobile)
        val reset = resetScreen()
        // A one-character name is refused at step 1 with reset_pwd_err1. In the last test, a full
        // but wrong name passes step 1 and is only refused at step 2.
        reset.type(R.id.reset_pwd_name_edit, "张")
        reset.type(R.id.reset_pwd_phone_edit, member.mobile)
        reset.click(R.id.reset_pwd_step1_next)
        toast(R.string.reset_pwd_err1)
        reset.type(R.id.reset_pwd_name_edit, "张三")
        reset.click(R.id.reset_pwd_step1_next)
        assertTrue(reset.shows(R.id.reset_pwd_step_view2))

        reset.type(R.id.reset_pwd_pwd_edit, "newpass1")
        reset.type(R.id.reset_pwd_pwd_ensure_edit, "newpass2")
        reset.click(R.id.reset_pwd_step2_next)
        toast(R.string.pwd_no_accordance_hint)
        reset.type(R.id.reset_pwd_pwd_ensure_edit, "newpass1")
        reset.click(R.id.reset_pwd_step2_next)
        // Matching passwords lead to step 3 once the code has been requested, which
        // reset_pwd_code_hint announces.
        await { reset.shows(R.id.reset_pwd_step_view3) }
        toast(R.string.reset_pwd_code_hint)

        // A wrong code gets StandIn's message and leaves the screen open.
        reset.type(R.id.reset_pwd_code_edit, "000000")
        reset.click(R.id.reset_pwd_step3_next)
        await { ShadowToast.getTextOfLatestToast() == "短信验证码错误或已过期" }
        assertFalse(reset.isFinishing)
        await { StandIn.sms(member.mobile) != registerCode }
        reset.type(R.id.reset_pwd_code_edit, StandIn.sms(member.mobile))
        reset.click(R.id.reset_pwd_step3_next)
        await { reset.isFinishing }
        // A successful reset ends the session. StandIn then accepts the new password with the old
        // hash (code 1) and answers the old password with 手机号或密码错误.
        assertFalse(TokenHelper.isLogin())
        val success = Robolectric.buildActivity(SuccessActivity::class.java, shadowOf(reset).nextStartedActivity).setup().get()
        assertEquals("重置成功", success.text(R.id.success_title))
        assertEquals(1, standInLogin(member.mobile, "newpass1", hash).first)
        assertEquals("手机号或密码错误", standInLogin(member.mobile, member.password, hash).second)
    }

    @Test
    fun resetWithANameThatDoesNotMatchThePhoneStaysOnTheSecondStep() {
        val member = loggedOutMember(context, keepHash = false)
        val reset = resetScreen()
        reset.type(R.id.reset_pwd_name_edit, "李四")
        reset.type(R.id.reset_pwd_phone_edit, member.mobile)
        reset.click(R.id.reset_pwd_step1_next)
        reset.type(R.id.reset_pwd_pwd_edit, "newpass1")
        reset.type(R.id.reset_pwd_pwd_ensure_edit, "newpass1")
        reset.click(R.id.reset_pwd_step2_next)
        // The name mismatch only shows when step 2 is submitted, and the screen stays on step 2;
        // the previous button then returns to step 1.
        await { ShadowToast.getTextOfLatestToast() == "手机号与姓名不匹配" }
        assertTrue(reset.shows(R.id.reset_pwd_step_view2) && !reset.shows(R.id.reset_pwd_step_view3))
        reset.click(R.id.reset_pwd_step2_pre)
        assertTrue(reset.shows(R.id.reset_pwd_step_view1))
    }
}
