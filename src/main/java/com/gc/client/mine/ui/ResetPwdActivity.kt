/*
 * Walks the user through a three-step password reset: name and phone, then the new password typed
 * twice, then the SMS code. click routes each button to a step change or a request, and showStep1
 * to showStep3 switch the three panels and the step indicator together. getPhoneCode asks the
 * server to send a code and moves to step 3 on reply 4401. resetPwd sends the phone, name, code
 * and password; on code 1 it logs out, opens the success screen and closes. Network callbacks
 * check viewValid, so they do nothing once onDestroy has run.
 */
package com.gc.client.mine.ui

import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.gc.client.R
import com.gc.client.common.BaseActivity
import com.gc.client.mine.widget.RegisterStepView
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.NetCallback
import com.gc.client.util.api.TokenHelper
import com.gc.client.util.widget.LoadingDialog

/**
 * 重置密码或者找回密码流程的页面，用户可根据用户名和手机号重置密码
 */
class ResetPwdActivity : BaseActivity() {
    private lateinit var nameEdit: EditText
    private lateinit var phoneEdit: EditText
    private lateinit var codeEdit: EditText
    private lateinit var pwdEdit: EditText
    private lateinit var pwdEnsureEdit: EditText
    private lateinit var stepView: RegisterStepView
    private lateinit var stepView1: View
    private lateinit var stepView2: View
    private lateinit var stepView3: View
    private lateinit var loadingDialog: LoadingDialog
    /**
     * This is true from initView until onDestroy; each callback returns early when it is false,
     * leaving the loading dialog untouched.
     */
    private var viewValid: Boolean = false
    /**
     * Holds the time in milliseconds of the last tap that started a code request; 0 means none
     * yet, so the first tap always passes the one-minute check.
     */
    private var preGetCodeTime = 0L

    override fun initView() {
        viewValid = true
        nameEdit = findViewById(R.id.reset_pwd_name_edit)
        phoneEdit = findViewById(R.id.reset_pwd_phone_edit)
        codeEdit = findViewById(R.id.reset_pwd_code_edit)
        pwdEdit = findViewById(R.id.reset_pwd_pwd_edit)
        pwdEnsureEdit = findViewById(R.id.reset_pwd_pwd_ensure_edit)
        stepView = findViewById(R.id.reset_pwd_step_view)
        stepView1 = findViewById(R.id.reset_pwd_step_view1)
        stepView2 = findViewById(R.id.reset_pwd_step_view2)
        stepView3 = findViewById(R.id.reset_pwd_step_view3)
        loadingDialog = LoadingDialog(this)
        stepView.setTitle2("重置密码")
    }

    override fun initData() {
    }

    override fun getLayoutId(): Int = R.layout.activity_reset_pwd

    /**
     * Handles the step buttons by view id; ids not listed here are ignored.
     */
    fun click(v: View) {
        when (v.id) {
            R.id.reset_pwd_step1_next -> {
                val name = nameEdit.text.toString().trim()
                val phone = phoneEdit.text.toString().trim()
                // Only lengths are checked: after trimming, the name needs at least 2 characters
                // and the phone at least 11.
                if (name.length < 2 || phone.length < 11) {
                    Toast.makeText(applicationContext, R.string.reset_pwd_err1,
                            Toast.LENGTH_SHORT).show()
                    return
                }
                showStep2()
            }
            R.id.reset_pwd_step2_next -> {
                val pwd = pwdEdit.text.toString().trim()
                val ensurePwd = pwdEnsureEdit.text.toString().trim()
                // Applies the same password rules as resetPwd, checked here first so that no code
                // is requested for a password that would be rejected.
                if (pwd.length < 6 || ensurePwd.length < 6) {
                    Toast.makeText(this, R.string.pwd_too_short_hint, Toast.LENGTH_SHORT).show()
                    return
                }
                if (pwd != ensurePwd) {
                    Toast.makeText(this, R.string.pwd_no_accordance_hint, Toast.LENGTH_SHORT).show()
                    return
                }
                val currentTime = System.currentTimeMillis()
                // Example: a request at time T followed by another tap at T+30000 ms gives 30000,
                // which is not over 60000, so no new code is sent and step 3 opens directly; at
                // T+61000 a new request goes out. The time is stored before the request, so it
                // counts from the tap whatever the reply.
                if (currentTime - preGetCodeTime > 1000 * 60) {//1分钟内不能重复发送验证码
                    preGetCodeTime = currentTime
                    getPhoneCode()
                } else showStep3()
            }
            R.id.reset_pwd_step3_next -> resetPwd()
            R.id.reset_pwd_step2_pre -> showStep1()
            R.id.reset_pwd_step3_pre -> showStep2()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewValid = false
    }

    private fun showStep1() {
        stepView.changeStep(1)
        stepView1.visibility = View.VISIBLE
        stepView2.visibility = View.GONE
        stepView3.visibility = View.GONE
    }

    private fun showStep2() {
        stepView.changeStep(2)
        stepView1.visibility = View.GONE
        stepView2.visibility = View.VISIBLE
        stepView3.visibility = View.GONE
    }

    private fun showStep3() {
        stepView.changeStep(3)
        stepView1.visibility = View.GONE
        stepView2.visibility = View.GONE
        stepView3.visibility = View.VISIBLE
    }

    /**
     * 获取验证码
     */
    private fun getPhoneCode() {
        val name = nameEdit.text.toString().trim()
        val phone = phoneEdit.text.toString().trim()
        // The fields are checked again here so that this method does not rely on step 1 having
        // passed.
        if (name.length < 2 || phone.length < 11) {
            Toast.makeText(applicationContext, R.string.reset_pwd_err1, Toast.LENGTH_SHORT).show()
            return
        }
        loadingDialog.showLoadingDialog()
        // The dialog stays up until one of the callbacks dismisses it.
        ApiUtils.resetPwdGetCode(phone, name, object : NetCallback<CommonResult> {
            override fun onSuccess(t: CommonResult) {
                if (!viewValid) return
                loadingDialog.dismissLoadingDialog()
                // Any reply code other than 4401 shows the server message and stays on step 2.
                val code = t.code
                // 4401: 验证码已发送
                if (code == 4401) {
                    Toast.makeText(applicationContext, R.string.reset_pwd_code_hint,
                            Toast.LENGTH_SHORT).show()
                    showStep3()
                } else Toast.makeText(applicationContext, t.message, Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(msg: String) {
                if (!viewValid) return
                loadingDialog.dismissLoadingDialog()
                Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * 重置密码
     */
    private fun resetPwd() {
        // The fields are checked again at submission because they stay editable across steps.
        val pwd = pwdEdit.text.toString().trim()
        val ensurePwd = pwdEnsureEdit.text.toString().trim()
        if (pwd.length < 6 || ensurePwd.length < 6) {
            Toast.makeText(this, R.string.pwd_too_short_hint, Toast.LENGTH_SHORT).show()
            return
        }
        if (pwd != ensurePwd) {
            Toast.makeText(this, R.string.pwd_no_accordance_hint, Toast.LENGTH_SHORT).show()
            return
        }
        val name = nameEdit.text.toString().trim()
        val phone = phoneEdit.text.toString().trim()
        // The code is sent as typed after trimming; an empty code is not blocked here.
        val code = codeEdit.text.toString().trim()
        loadingDialog.showLoadingDialog()
        ApiUtils.resetPwd(phone, name, code, pwd, object : NetCallback<CommonResult> {
            override fun onSuccess(t: CommonResult) {
                if (!viewValid) return
                loadingDialog.dismissLoadingDialog()
                // Only code 1 counts as success: the stored login is cleared through
                // TokenHelper.doLogout before the success screen opens, and then this activity
                // finishes.
                if (t.code == 1) {
                    TokenHelper.doLogout(applicationContext)
                    SuccessActivity.startSuccessActivity("重置成功", "新密码已重置成功，请使用新密码登录\n" +
                            "页面会自动跳转至登录页", this@ResetPwdActivity)
                    finish()
                } else Toast.makeText(applicationContext, t.message, Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(msg: String) {
                if (!viewValid) return
                loadingDialog.dismissLoadingDialog()
                Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
