/*
 * Gives each subclass one start-up sequence in onCreate: hide the title bar, make the status bar
 * transparent through UIUtils, set the layout from getLayoutId, colour the navigation bar, then
 * call initView and initData in that order.
 */
package com.gc.client.common

import android.os.Bundle
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import com.gc.client.R
import com.gc.client.util.UIUtils

/**
 * Activity 基类：设置布局，然后依次调用 initView 与 initData
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is requested before setContentView because window features must be requested before
        // the content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        UIUtils.transparencyBar(this)
        setContentView(getLayoutId())
        window.navigationBarColor = resources.getColor(R.color.common_bg)
        initView()
        initData()
    }

    abstract fun getLayoutId(): Int

    abstract fun initView()

    abstract fun initData()
}
