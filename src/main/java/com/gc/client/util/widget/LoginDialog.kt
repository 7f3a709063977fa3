/*
 * Shows a centered phone-and-password login dialog and submits its input through ApiUtils.doLogin.
 * On success it stores the returned credentials and closes; otherwise it either reveals a
 * verification-code field or shows the server's message. The loginState flag is raised by
 * showLoadingView and cleared by dismissLoadingView, and while it is raised every click handler
 * does nothing.
 */
package com.gc.client.util.widget

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.gc.client.R
import com.gc.client.mine.entity.AuthEntity
import com.gc.client.mine.ui.LoginActivity
import com.gc.client.mine.ui.ResetPwdActivity
import com.gc.client.mine.ui.SharedPreferencesUtils
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.NetCallback
import com.gc.client.util.api.TokenHelper

import org.json.JSONObject

class LoginDialog(context: Context) : Dialog(context, R.style.dialog_info) {

    companion object {
        private val TAG = "InfoDialog"
    }

    private lateinit var loginView: View
    private lateinit var registerText: TextView
    private lateinit var forgetPwdText: TextView
    private lateinit var phoneEdit: EditText
    private lateinit var pwdEdit: EditText

    private lateinit var checkView: View
    private lateinit var checkImg: ImageView

    private lateinit var loadingImg: ImageView

    private lateinit var codeView: View
    private lateinit var codeEdit: EditText

    /**
     * Becomes true after a 4401 result and is never reset, so every later attempt needs a code of
     * at least six characters.
     */
    private var needCode = false
    private var loginState = false
    private var checkState = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e(TAG, "onCreate: ")
        val view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_login, null)
        val displayMetrics = context.resources.displayMetrics
        // Screen width less 40 dp; for example 1080 px at density 3 gives 1080 - 120 = 960 px.
        val dialogWidth = (displayMetrics.widthPixels - 40 * displayMetrics.density).toInt()
        view.minimumWidth = dialogWidth
        setContentView(view)
        window?.setGravity(Gravity.CENTER)
        // Set after setContentView because a view inflated with a null parent has no layout params
        // until it is attached.
        view.layoutParams.width = dialogWidth
        loginView = view.findViewById(R.id.dialog_login_login_view)
        registerText = view.findViewById(R.id.dialog_login_register)
        forgetPwdText = view.findViewById(R.id.dialog_login_forget_pwd)
        phoneEdit = view.findViewById(R.id.dialog_login_phone_edit)
        pwdEdit = view.findViewById(R.id.dialog_login_pwd_edit)
        checkView = view.findViewById(R.id.dialog_login_check_view)
        checkImg = view.findViewById(R.id.dialog_login_check_img)
        loadingImg = view.findViewById(R.id.dialog_login_loading_img)
        codeView = view.findViewById(R.id.dialog_login_code_view)
        codeEdit = view.findViewById(R.id.dialog_login_code_edit)
        // Flips the check mark's visibility together with checkState, unless a login is running.
        checkView.setOnClickListener {
            if(loginState) {
                return@setOnClickListener
            }
            if(checkState) {
                checkImg.visibility = View.GONE
                checkState = false
            } else {
                checkImg.visibility = View.VISIBLE
                checkState = true
            }
        }
        loginView.setOnClickListener {
            if(loginState) {
                return@setOnClickListener
            }
            val phone = phoneEdit.text.toString()
            val pwd = pwdEdit.text.toString()
            // Phone must have at least 11 characters and password at least 6; only the first
            // failing check is reported.
            if(phone.length < 11) {
                Toast.makeText(context, R.string.login_err1, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if(pwd.length < 6) {
                Toast.makeText(context, R.string.login_err2, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val code = codeEdit.text.toString()
            // The code length is checked only once the server has asked for it, but codeEdit's
            // text is always sent.
            if(needCode && code.length < 6) {
                Toast.makeText(context, R.string.login_err3, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // A null stored hash becomes an empty string; after a successful login this key holds
            // the member_hash saved by loginSuccessHandle.
            val hash = SharedPreferencesUtils.getString(context, "memberHash").orEmpty()
            doLogin(phone, pwd, code, hash)
        }
        registerText.setOnClickListener {
            if(loginState) {
                return@setOnClickListener
            }
            dismiss()
            // Closes this dialog first, then opens LoginActivity with a type extra of 1.
            context.startActivity(Intent(context, LoginActivity::class.java).apply {
                putExtra("type", 1)
            })
        }
        forgetPwdText.setOnClickListener {
            if(loginState) {
                return@setOnClickListener
            }
            dismiss()
            context.startActivity(Intent(context, ResetPwdActivity::class.java))
        }
    }

    private fun doLogin(phone: String, pwd: String, code: String, hash: String) {
        // Raises loginState before the request; both callback paths lower it again, so clicks are
        // accepted only after a reply or failure.
        showLoadingView()
        ApiUtils.doLogin(phone, pwd, hash, code, object : NetCallback<CommonResult> {
            override fun onSuccess(t: CommonResult) {
                dismissLoadingView()
                // Codes 1 and 2 both count as success; data is parsed as a JSON object whose three
                // string fields fill the AuthEntity, which is stored before the toast and dismiss.
                if (t.code == 1 || t.code == 2) {
                    t.data?.let {
                        val json = JSONObject(it)
                        val response = AuthEntity().apply {
                            memberHash = json.getString("member_hash")
                            memberRefreshKey = json.getString("member_refresh_key")
                            memberAuth = json.getString("member_auth")
                        }
                        loginSuccessHandle(response)
                        Toast.makeText(context, R.string.login_success, Toast.LENGTH_SHORT).show()
                        dismiss()
                    }
                } else if (t.code == 4401) {
                    needCode = true
                    codeView.visibility = View.VISIBLE
                    Toast.makeText(context, R.string.need_phone_code, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
                }
            }

            // A request failure shows its message and keeps the dialog open with the entered
            // values.
            override fun onFailure(msg: String) {
                dismissLoadingView()
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Requires the loading image's drawable to be an AnimationDrawable, since it is cast without a
     * check.
     */
    private fun showLoadingView() {
        loadingImg.visibility = View.VISIBLE
        loginState = true
        (loadingImg.drawable as AnimationDrawable).start()
    }

    private fun dismissLoadingView() {
        loadingImg.visibility = View.GONE
        loginState = false
        (loadingImg.drawable as AnimationDrawable).stop()
    }

    /**
     * Saves the auth token, hash, refresh key and current time to shared preferences, then passes
     * the auth token and a time to TokenHelper before asking it to refresh user info.
     */
    private fun loginSuccessHandle(response: AuthEntity) {
        SharedPreferencesUtils.saveString(context, "memberAuth", response.memberAuth)
        SharedPreferencesUtils.saveString(context, "memberHash", response.memberHash)
        SharedPreferencesUtils.saveString(context, "member_refresh_key", response.memberRefreshKey)
        SharedPreferencesUtils.saveLong(context,"login_time", System.currentTimeMillis())
        TokenHelper.refreshCookie(response.memberAuth, System.currentTimeMillis())
        TokenHelper.refreshUserInfo()
    }
}
