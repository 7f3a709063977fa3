/*
 * Tests member login through LoginModelImpl and TokenHelper against StandIn: login with the stored
 * hash, a wrong password, a refused call without login, and the cookie's lifetime and logout.
 * setUp starts StandIn and logs out. Each async call reports through a callback that fills a local
 * variable, and await polls it, so replies are read only after they arrive. userInfo wraps
 * getUserInfo this way and returns the user and the message as a pair.
 */
package com.gc.client.util.api

import org.robolectric.RuntimeEnvironment
import android.content.Context
import com.gc.client.Member
import com.gc.client.StandIn
import com.gc.client.await
import com.gc.client.mine.entity.UserEntity
import com.gc.client.mine.model.LoginModelImpl
import com.gc.client.mine.ui.SharedPreferencesUtils
import com.gc.client.util.ConstantHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiUtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        StandIn.start()
        TokenHelper.doLogout(context)
    }

    private fun userInfo(): Pair<UserEntity?, String?> {
        var reply: Pair<UserEntity?, String?>? = null
        LoginModelImpl().getUserInfo { user, msg -> reply = Pair(user, msg) }
        await { reply != null }
        return reply!!
    }

    @Test
    fun registeredMemberLogsInAndReadsItsInfoWithTheCookie() {
        val member = Member().register(context)
        assertEquals(member.mobile, ConstantHelper.userInfo!!.mobile)
        val hash = SharedPreferencesUtils.getString(context, "memberHash")!!
        TokenHelper.doLogout(context)

        var code: Int? = null
        LoginModelImpl().doLogin(member.mobile, member.password, hash, "") { auth, _, c ->
            code = c
            // Storing the returned memberAuth as the cookie makes the following getUserInfo call
            // go out as this member.
            TokenHelper.refreshCookie(auth!!.memberAuth, System.currentTimeMillis())
        }
        await { code != null }
        assertEquals(1, code)
        assertEquals("张三", userInfo().first!!.name)
    }

    @Test
    fun wrongPasswordGivesTheServersMessage() {
        val member = Member().register(context)
        var reply: Triple<Any?, String?, Int?>? = null
        // The hash is left empty here; the server still answers with its own message and no auth.
        LoginModelImpl().doLogin(member.mobile, "wrong-password", "", "") { auth, msg, c -> reply = Triple(auth, msg, c) }
        await { reply != null }
        assertNull(reply!!.first)
        assertEquals("手机号或密码错误", reply!!.second)
    }

    @Test
    fun memberCallWithoutLoginIsRefused() {
        val (user, msg) = userInfo()
        assertNull(user)
        assertEquals("请先登录", msg)
    }

    @Test
    fun loginLastsOneDayAndLogoutClearsIt() {
        val day = 24 * 60 * 60 * 1000L
        // refreshCookie takes the login time. A cookie from one day minus a minute ago is still
        // valid, while one from exactly a day ago is not.
        TokenHelper.refreshCookie("abc", System.currentTimeMillis() - day + 60_000)
        assertTrue(TokenHelper.isLogin())
        // The cookie is sent as gc_member_auth=<auth>.
        assertEquals("gc_member_auth=abc", TokenHelper.getCookie())
        TokenHelper.refreshCookie("abc", System.currentTimeMillis() - day)
        assertFalse(TokenHelper.isLogin())

        SharedPreferencesUtils.saveString(context, "memberAuth", "abc")
        TokenHelper.doLogout(context)
        assertEquals("", TokenHelper.getCookie())
        assertEquals("", SharedPreferencesUtils.getString(context, "memberAuth"))
        // Logout empties the cookie and the saved memberAuth and clears ConstantHelper.userInfo.
        assertNull(ConstantHelper.userInfo)
    }
}
