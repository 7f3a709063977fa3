/*
 * Shows a mostly static screen whose top background, description image and logo are sized in
 * proportion to the screen width. onCreate sets up a title-less window with a transparent bar,
 * looks up the three images and rewrites their layout params before the first layout pass.
 * Clicking the back view finishes the activity.
 */
package com.gc.client.main.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.gc.client.R
import com.gc.client.util.UIUtils

class HealthActivity: AppCompatActivity() {

    private lateinit var bgImg: ImageView  //顶部背景
    private lateinit var healthDescImg: ImageView
    private lateinit var healthLogoImg: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        UIUtils.transparencyBar(this)
        setContentView(R.layout.activity_health)
        window.navigationBarColor = resources.getColor(R.color.common_bg)
        initValues()
        initData()
    }

    private fun initValues() {
        bgImg = findViewById(R.id.health_top_bg_img)
        healthDescImg = findViewById(R.id.health_hospital_desc_img)
        healthLogoImg = findViewById(R.id.health_server_logo_img)
        adjustViewSize()
    }

    /**
     * 根据设备分辨率对顶部图片的尺寸进行修改,背景图实际尺寸是750*449
     */
    private fun adjustViewSize() {
        val screenWidth = resources.displayMetrics.widthPixels*1f
        // Keeps the 750:449 aspect ratio at full width: for example, 1080 px gives 1080*449/750 =
        // 646.56, which is truncated to 646.
        val bgHeight = (screenWidth *449/750)
        changeTopViewSize(bgImg, screenWidth.toInt(), bgHeight.toInt())

        //医院说明: 图片实际尺寸411 * 424
        val descImgWidth = screenWidth *0.548f
        // The width is 54.8% of the screen and the height follows 411:424: for example, 1080 px
        // gives 591.84 × 610.56, which becomes 591 × 610.
        val descImgHeight = descImgWidth*424/411
        changeTopViewSize(healthDescImg, descImgWidth.toInt(), descImgHeight.toInt())

        //服务说明: 图片实际尺寸65*80
        val logoImgWidth = screenWidth *0.086666666f
        // For example, 1080 px gives a width of 93.6 and a height of 93.6*80/65 = 115.2, which
        // become 93 × 115.
        val logoImgHeight = logoImgWidth*80/65
        changeTopViewSize(healthLogoImg, logoImgWidth.toInt(), logoImgHeight.toInt())

    }

    private fun changeTopViewSize(view: View, w: Int, h: Int) {
        // Mutates the view's existing params in place, so it needs inflated views that already
        // have params, and it relies on running from onCreate, before the first layout.
        val layoutParam = view.layoutParams
        layoutParam.width = w
        layoutParam.height = h
    }

    /**
     * Only the back view reacts; any other id is ignored.
     */
    fun click(v: View) {
        if (v.id == R.id.expert_back_view) {
            finish()
        }
    }

    private fun initData() {

    }
}
