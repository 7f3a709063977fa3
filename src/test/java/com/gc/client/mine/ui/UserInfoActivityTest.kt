/*
 * Drives UserInfoActivity for a registered member: editing the name and document, changing the
 * mobile with picture captcha and SMS codes, and the change-password link. setUp starts StandIn
 * and logs out, and each test then registers and builds the screen through userInfoScreen.
 * savedUser reads the member back through LoginModelImpl, so edits are checked at the server and
 * not only on screen. The mobile test reads the captcha id through field("photoCodeId") and asks
 * StandIn for the matching captcha and SMS code.
 */
package com.gc.client.mine.ui

import android.content.Context
import com.gc.client.Member
import com.gc.client.R
import com.gc.client.StandIn
import com.gc.client.await
import com.gc.client.click
import com.gc.client.field
import com.gc.client.mine.entity.UserEntity
import com.gc.client.mine.model.LoginModelImpl
import com.gc.client.shows
import com.gc.client.text
import com.gc.client.toast
import com.gc.client.type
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UserInfoActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.start()
        TokenHelper.doLogout(context)
    }

    private fun userInfoScreen() = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()

    /** The member as the stand-in now holds it. */
    private fun savedUser(): UserEntity {
        var saved: UserEntity? = null
        // The message is ignored, and only a non-null user ends the wait.
        LoginModelImpl().getUserInfo { user, _ -> saved = user }
        await { saved != null }
        return saved!!
    }

    @Test
    fun showsTheMemberAndSavesTheEditedNameAndDocumentAtTheStandIn() {
        val member = Member().register(context)
        val info = userInfoScreen()
        // An 11-digit mobile shows 3 digits, 5 stars and 3 digits. The 18-character ID shows 110,
        // thirteen stars and 2X, keeping 3 characters at the start and 2 at the end.
        assertEquals(listOf("张三", member.mobile.take(3) + "*****" + member.mobile.takeLast(3), "身份证", "110*************2X"),
            listOf(R.id.mine_info_name_text, R.id.mine_info_phone_text, R.id.mine_info_card_type_text, R.id.mine_info_idNumber_text).map(info::text))

        info.click(R.id.mine_info_edit_view)
        assertTrue(info.shows(R.id.mine_info_update_view))
        info.type(R.id.mine_info_name_edit, "李四")
        info.type(R.id.mine_info_id_number_edit, "E1234")
        info.click(R.id.mine_info_save_text)
        // Under the current type 身份证, E1234 is refused with register_card_no_err; picking index 2
        // then switches the type to 护照.
        toast(R.string.register_card_no_err)
        info.click(R.id.mine_info_card_type_edit_text)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertEquals("护照", info.text(R.id.mine_info_card_type_edit_text))
        info.type(R.id.mine_info_id_number_edit, "E12345678")
        info.click(R.id.mine_info_save_text)
        await { info.isFinishing }
        assertEquals("用户信息修改完成", ShadowToast.getTextOfLatestToast())
        assertEquals("李四", ConstantHelper.userInfo!!.name)
        // Both the in-memory ConstantHelper.userInfo and the server copy change, and the passport
        // is saved as type code "3".
        assertEquals(listOf("李四", "3", "E12345678"), savedUser().run { listOf(name, idtypecode, idnumber) })

        val again = userInfoScreen() // the number alone changed: the passport stays a passport
        again.click(R.id.mine_info_edit_view)
        again.type(R.id.mine_info_name_edit, "李四")
        again.type(R.id.mine_info_id_number_edit, "E7654321")
        again.click(R.id.mine_info_save_text)
        await { again.isFinishing }
        assertEquals(listOf("3", "E7654321"), savedUser().run { listOf(idtypecode, idnumber) })
    }

    @Test
    fun changesTheMobileWithThePictureCaptchaAndSmsCodeThenLogsOut() {
        val member = Member().register(context)
        // The hash is read before the change because the login at the end needs it.
        val hash = SharedPreferencesUtils.getString(context, "memberHash")!!
        val newMobile = Member().mobile
        val info = userInfoScreen()
        info.click(R.id.mine_info_edit_view)
        info.click(R.id.mine_info_phone_change_view)
        assertTrue(info.shows(R.id.mine_info_change_phone_view) && !info.shows(R.id.mine_info_update_view))
        // The captcha id arrives asynchronously, so the test waits for it before asking StandIn
        // for the captcha text.
        await { info.field("photoCodeId") != null }
        info.type(R.id.mine_info_phone_edit, newMobile)
        info.type(R.id.mine_info_photo_code_edit, StandIn.captcha(info.field("photoCodeId") as String))
        info.click(R.id.mine_info_get_code_text)
        await { ShadowToast.getTextOfLatestToast() == "验证码已发送，请注意查收" }

        info.type(R.id.mine_info_code_edit, StandIn.sms(newMobile))
        info.click(R.id.mine_info_phone_save_text)
        await { info.isFinishing }
        assertEquals("手机号已修改,请重新登录", ShadowToast.getTextOfLatestToast())
        assertFalse(TokenHelper.isLogin())
        // The new mobile, the old password and the saved hash log in with code 1, so the server
        // moved the account to the new mobile.
        assertEquals(1, standInLogin(newMobile, member.password, hash).first)
    }

    @Test
    fun changePasswordOpensTheResetScreen() {
        Member().register(context)
        val info = userInfoScreen()
        info.click(R.id.mine_info_change_pwd_view)
        assertEquals(ResetPwdActivity::class.java.name, shadowOf(info).nextStartedActivity.component!!.className)
        // Opening the reset screen also finishes this one.
        assertTrue(info.isFinishing)
    }
}
