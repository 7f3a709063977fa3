/*
 * Shows the scan layout without a title bar and closes when the back view is tapped; initValues
 * and initData run after the content is set.
 */
package com.gc.client.mine.ui

import android.os.Bundle
import android.view.View
import android.view.Window

import androidx.appcompat.app.AppCompatActivity

import com.gc.client.R
import com.gc.client.util.UIUtils

class ScanActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        UIUtils.transparencyBar(this)
        setContentView(R.layout.activity_scan)
        window.navigationBarColor = resources.getColor(R.color.common_bg)
        initValues()
        initData()
    }

    fun click(v: View) {
        when (v.id) {
            R.id.scan_back_view -> finish()
        }
    }

    private fun initData() {
    }

    private fun initValues() {

    }
}
