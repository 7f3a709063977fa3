/*
 * Sends the trimmed text from the feedback field to the server through ApiUtils.commitFeedback,
 * but only for a logged-in user; otherwise it opens the login dialog. The visible flag is set in
 * onResume and cleared in onPause. The network callback reads it, so a reply that arrives while
 * the screen is paused shows nothing and does not close the activity.
 */
package com.gc.client.mine.ui

import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.gc.client.R
import com.gc.client.common.BaseActivity
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.NetCallback
import com.gc.client.util.api.TokenHelper
import com.gc.client.util.widget.LoginDialog

class FeedbackActivity: BaseActivity() {

    private lateinit var edit: EditText
    /**
     * True only between onResume and onPause. Both callback branches check it before touching the
     * UI.
     */
    private var visible = false

    override fun initView() {
        edit = findViewById(R.id.feedback_content_edit)
    }

    override fun initData() {
    }

    override fun onResume() {
        super.onResume()
        visible = true
    }

    override fun onPause() {
        super.onPause()
        visible = false
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_feedback
    }

    /**
     * The View parameter is unused and fits the signature of a layout onClick handler. Blank or
     * whitespace-only text returns without any message.
     */
    fun doCommit(v:View){
        if(!TokenHelper.isLogin()){
            LoginDialog(this).show()
            return
        }
        var s = edit.text.toString().trim()
        if(s.isEmpty()){
            return
        }
        ApiUtils.commitFeedback(
            s,
            object :NetCallback<CommonResult>{
                override fun onSuccess(data: CommonResult) {
                    if(visible){
                        // A code of 1 means the feedback was accepted, so the screen confirms and
                        // closes. Any other code shows the server's message and keeps the typed
                        // text for another try.
                        if(data.code==1){
                            Toast.makeText(applicationContext, R.string.feedback_success, Toast.LENGTH_SHORT).show()
                            this@FeedbackActivity.finish()
                        }else{
                            Toast.makeText(applicationContext, data.message, Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                override fun onFailure(msg: String) {
                    if(visible){
                        Toast.makeText(applicationContext,msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )
    }
}
