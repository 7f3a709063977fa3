/*
 * Shows a title and a message passed in through Intent extras, then closes itself two seconds
 * later. startSuccessActivity writes the extras under the keys that initData reads back. A
 * viewValid flag is set in initData and cleared in onDestroy, so the delayed finish does nothing
 * once the activity is already destroyed.
 */
package com.gc.client.mine.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView

import com.gc.client.R
import com.gc.client.common.BaseActivity

class SuccessActivity: BaseActivity() {

    private lateinit var titleText: TextView

    private lateinit var contentText: TextView

    private var viewValid = false

    companion object {
        private const val TAG_TITLE = "title"
        private const val TAG_CONTENT = "content"
        fun startSuccessActivity(title: String, content: String, context: Context) {
            val intent = Intent(context, SuccessActivity::class.java)
            intent.putExtra(TAG_TITLE, title)
            intent.putExtra(TAG_CONTENT, content)
            context.startActivity(intent)
        }
    }

    /**
     * initView must run before initData, since initData writes into the views it looks up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_success)
        initView()
        initData()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_success
    }

    override fun initView() {
        titleText = findViewById(R.id.success_title)
        contentText = findViewById(R.id.success_content)
    }

    override fun initData() {
        val title = intent.getStringExtra(TAG_TITLE)
        val content = intent.getStringExtra(TAG_CONTENT)
        // A missing extra leaves the layout's own text in place.
        title?.apply {
            titleText.text = this
        }
        content?.apply {
            contentText.text = this
        }
        viewValid = true
        // Close the page automatically after two seconds unless it is already gone
        Handler(Looper.myLooper()!!).postDelayed({
            if (viewValid) {
                finish()
            }
        }, 2 * 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The posted runnable is not removed, so it still runs later but finds the flag false and
        // skips finish.
        viewValid = false
    }
}
