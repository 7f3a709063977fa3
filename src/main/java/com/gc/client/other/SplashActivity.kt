/*
 * Launch screen that waits 2 s after each resume. If the stored "accept_protocol" flag is true it
 * opens HomeActivity and finishes; otherwise it reveals the protocol panel. initData first
 * initializes UIUtils and refreshes the guest id and token. In the panel, click() tracks a
 * checkbox that must be ticked before accept stores the flag and moves on. Reject finishes the
 * activity, and the privacy and agreement links fetch their text from the server into a dialog.
 * onPause cancels the pending 2 s check, and viewValid stops network callbacks from touching the
 * screen after it is destroyed.
 */
package com.gc.client.other

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.gc.client.R
import com.gc.client.common.BaseActivity
import com.gc.client.main.ui.HomeActivity
import com.gc.client.mine.ui.SharedPreferencesUtils
import com.gc.client.util.AppConfig
import com.gc.client.util.UIUtils
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.NetCallback
import com.gc.client.util.api.TokenHelper
import com.gc.client.util.widget.HtmlInfoDialog
import com.gc.client.util.widget.LoadingDialog
import org.json.JSONObject

/**
 * 启动页面
 */
class SplashActivity : BaseActivity() {

    private lateinit var logoImg: ImageView
    private lateinit var protocolView: View
    private lateinit var checkImg: ImageView
    /**
     * Mirrors whether checkImg is shown, and gates the accept action.
     */
    private var checkState = false
    private lateinit var loadingDialog: LoadingDialog
    private lateinit var guangImg: ImageView
    private lateinit var ciImg: ImageView
    /**
     * Set only once every view and the loading dialog exist, and cleared in onDestroy. Network
     * callbacks check it before touching the UI.
     */
    private var viewValid = false

    private val mHandle = Handler(Looper.getMainLooper())
    /**
     * Guards the delayed check in case it fires after the activity stops being in front.
     */
    private var visibleFlag = false

    private lateinit var protocolLogoImg: ImageView
    private lateinit var hospitalImg: ImageView

    override fun initView() {
        logoImg = findViewById(R.id.splash_logo_img)
        protocolLogoImg = findViewById(R.id.splash_logo_Top)
        hospitalImg = findViewById(R.id.splash_hospital_img)
        protocolView = findViewById(R.id.splash_protocol_view)
        guangImg = findViewById(R.id.splash_guang_img)
        ciImg = findViewById(R.id.splash_ci_img)
        checkImg = findViewById(R.id.splash_protocol_check_img)
        loadingDialog = LoadingDialog(this)

        viewValid = true
    }

    override fun onDestroy() {
        super.onDestroy()
        viewValid = false
    }

    override fun getLayoutId() = R.layout.activity_splash

    override fun initData() {
        UIUtils.instance().init(applicationContext)
        //刷新游客id
        TokenHelper.refreshGuestId(applicationContext)
        //刷新token
        TokenHelper.doRefreshToken(applicationContext)
    }

    override fun onResume() {
        super.onResume()
        visibleFlag = true
        // Each resume schedules a fresh 2 s wait. Leaving and returning restarts the timer,
        // because onPause removes the pending post.
        mHandle.postDelayed({
            if (visibleFlag) {
                if (!SharedPreferencesUtils.getBoolean(this@SplashActivity,
                        "accept_protocol")) {
                    //显示协议文件
                    protocolView.visibility = View.VISIBLE
                    logoImg.visibility = View.GONE
                    protocolLogoImg.visibility = View.VISIBLE
                } else {
                    startActivity(Intent(this, HomeActivity::class.java))
                    finish()
                }
            }
        }, 2000)
    }

    override fun onPause() {
        super.onPause()
        visibleFlag = false
        // A null token removes every callback and message posted on this handler, including the
        // pending check.
        mHandle.removeCallbacksAndMessages(null)
    }

    /**
     * Dispatches on the view id. Ids that are not listed are ignored.
     */
    fun click(v: View) {
        when (v.id) {
            R.id.splash_protocol_check_view -> {
                if (checkState) {
                    checkImg.visibility = View.GONE
                    checkState = false
                } else {
                    checkImg.visibility = View.VISIBLE
                    checkState = true
                }
            }
            R.id.splash_protocol_accept_text -> {
                // Accept does nothing but show a toast until the checkbox is ticked. The flag is
                // saved before navigating, so later launches skip the panel.
                if (!checkState) {
                    Toast.makeText(applicationContext, R.string.toast_login_privacy_error,
                        Toast.LENGTH_SHORT).show()
                    return
                }
                SharedPreferencesUtils.saveBoolean(this, "accept_protocol", true)
                //跳转首页
                startActivity(Intent(this, HomeActivity::class.java))
                finish()
            }
            R.id.splash_protocol_reject_text -> finish()
            R.id.splash_protocol_privacy_text -> showProtocolWithId(AppConfig.PROTOCOL_ID_PRIVACY)
            R.id.splash_protocol_agreement_text -> showProtocolWithId(AppConfig.PROTOCOL_ID_AGREEMENT)
        }
    }

    /**
     * Shows the loader and requests the protocol by id. A result code of 1 means success, and its
     * data is a JSON string whose "title" and "content" feed an HTML dialog. Any other code shows
     * the server message instead.
     */
    private fun showProtocolWithId(protocolId: String) {
        loadingDialog.showLoadingDialog()
        ApiUtils.getProtocol(protocolId, object : NetCallback<CommonResult> {
            override fun onSuccess(t: CommonResult) {
                // After destroy this returns before dismissing the loader or showing anything.
                if (!viewValid) {
                    return
                }
                loadingDialog.dismissLoadingDialog()
                if (t.code == 1) {
                    t.data?.let {
                        val jsonObject = JSONObject(it)
                        // getString throws JSONException when the key is absent.
                        val title = jsonObject.getString("title")
                        val content = jsonObject.getString("content")
                        HtmlInfoDialog(this@SplashActivity, title, content, null, null, true).show()
                    }
                } else {
                    Toast.makeText(applicationContext, t.message, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(msg: String) {
                // The same destroy guard applies on failure. Otherwise the loader closes and the
                // failure message is shown as a toast.
                if (!viewValid) {
                    return
                }
                loadingDialog.dismissLoadingDialog()
                Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
            }

        })
    }
}
