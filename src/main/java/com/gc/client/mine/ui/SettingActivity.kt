/*
 * Runs the settings screen: click dispatches on the clicked view's id to open personal info, fetch
 * and show the agreement or privacy text, or log out after confirmation. Personal info goes
 * through loginCheck, so it opens only for a logged-in user. The protocol items load text over the
 * network through ApiUtils while a loading dialog is shown. viewValid is set in initView and
 * cleared in onDestroy, and both network callbacks check it so replies that arrive late touch no
 * dialogs.
 */
package com.gc.client.mine.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Toast

import com.gc.client.R
import com.gc.client.common.BaseActivity
import com.gc.client.util.AppConfig
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.NetCallback
import com.gc.client.util.api.TokenHelper
import com.gc.client.util.widget.HtmlInfoDialog
import com.gc.client.util.widget.LoadingDialog
import com.gc.client.util.widget.LoginDialog

import org.json.JSONObject

class SettingActivity: BaseActivity() {

    private lateinit var logoutView: View

    private lateinit var loadingDialog: LoadingDialog

    /**
     * True only between initView and onDestroy; callbacks in showProtocolWithId read it to tell
     * whether the screen still exists.
     */
    private var viewValid = false

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    override fun initView() {
        logoutView = findViewById(R.id.setting_item_logout)
        loadingDialog = LoadingDialog(this)
        TokenHelper.isLogin()
        viewValid = true
    }

    override fun onDestroy() {
        super.onDestroy()
        viewValid = false
    }

    override fun initData() {
    }

    /**
     * Ids not matched by any branch are ignored.
     */
    fun click(v: View) {
        when(v.id) {
            R.id.setting_personal_info -> loginCheck {
                startActivity(Intent(this, UserInfoActivity::class.java))
            }
            R.id.setting_agreement_text -> showProtocolWithId(AppConfig.PROTOCOL_ID_AGREEMENT)
            R.id.setting_privacy_text -> showProtocolWithId(AppConfig.PROTOCOL_ID_PRIVACY)
            // Cancel only closes the dialog; confirm clears the login through TokenHelper, shows a
            // toast and closes this screen.
            R.id.setting_item_logout -> {
                AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("是否退出登录?")
                    .setNegativeButton("取消",null)
                    .setPositiveButton("确定",{_,_->
                        TokenHelper.doLogout(applicationContext)
                        Toast.makeText(applicationContext, R.string.logout_hint, Toast.LENGTH_SHORT).show()
                        finish()
                    })
                    .create().show()
            }
        }
    }

    /**
     * Runs block right away when logged in; otherwise it shows LoginDialog and drops block, so the
     * action does not run after a later login.
     */
    private fun loginCheck(block:() -> Unit) {
        if (TokenHelper.isLogin()) {
            block.invoke()
            return
        }
        LoginDialog(this).show()
    }

    private fun showProtocolWithId(id: String) {
        // Shown before the request starts; each callback dismisses it unless the activity was
        // destroyed first.
        loadingDialog.showLoadingDialog()
        ApiUtils.getProtocol(id, object: NetCallback<CommonResult> {
            override fun onSuccess(t: CommonResult) {
                if (!viewValid) {
                    return
                }
                loadingDialog.dismissLoadingDialog()
                // Only code 1 counts as success; any other code shows the server's message as a
                // toast.
                if (t.code == 1) {
                    // When data is null the loading dialog is closed but nothing is shown;
                    // getString throws JSONException if title or content is absent.
                    t.data?.apply {
                        val json = JSONObject(this)
                        val title = json.getString("title")
                        val content = json.getString("content")
                        HtmlInfoDialog(this@SettingActivity, title, content, isText = true).show()
                    }
                } else {
                    Toast.makeText(applicationContext, t.message, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(msg: String) {
                if (!viewValid) {
                    return
                }
                loadingDialog.dismissLoadingDialog()
                Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
