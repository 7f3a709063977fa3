/*
 * Hosts a two-tab shell, home and mine, kept in one container and switched by show/hide, plus an
 * order overlay that the add button slides in and out of a second container. The overlay reports
 * back through onOrderDismissRequire with a type; the activity closes the overlay and, 200 ms
 * later, opens the matching screen or dialog. On each resume, at most once per two minutes, it
 * fetches guest data and stores it in shared preferences. If the server's minimum version exceeds
 * the app's version code, it fetches upgrade text and shows a dialog. viewValid, set by
 * onResume/onPause, gates both network callbacks.
 */
package com.gc.client.main.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.gc.client.R
import com.gc.client.mine.MineFragment
import com.gc.client.mine.ui.SharedPreferencesUtils
import com.gc.client.util.ConstantHelper
import com.gc.client.util.UIUtils
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.NetCallback
import com.gc.client.util.api.TokenHelper
import com.gc.client.util.widget.PhoneCallDialog
import com.gc.client.util.widget.UpgradeDialog
import org.json.JSONObject

class HomeActivity: AppCompatActivity(), OrderFragment.OrderFragmentCallback {

    private lateinit var orderImg: ImageView  //加号图标
    private lateinit var homeNavView: View  //首页按钮
    private lateinit var mineNavView: View  //我的按钮
    private lateinit var homeLineView: View  //分割线
    private lateinit var mainImg: ImageView //首页图片
    private lateinit var mainText: TextView  //首页文字
    private lateinit var mineImg: ImageView  //我的图片
    private lateinit var mineText: TextView  //我的文字

    private lateinit var homeFragment: Fragment  //首页容器
    private lateinit var mineFragment: Fragment  //我的容器
    private lateinit var orderFragment: OrderFragment  //呼约容器

    /**
     * Mirrors which tab is visible, so repeated taps on the current tab start no transaction.
     */
    private var showMineFlag: Boolean = false  //是否显示了"我的"
    /**
     * Flipped only by showOrderView/dismissOrderView, so refreshOrderStatus alternates between
     * them.
     */
    private var showOrderFlag: Boolean = false  //订单界面是否打开

    /**
     * Starts at 0, so the first back press always shows the toast instead of finishing.
     */
    private var preBackTime: Long = 0
    /**
     * Starts at 0, so the first onResume always checks.
     */
    private var preCheckTime: Long = 0  //上次检查升级的时间
    /**
     * True only between onResume and onPause; the network callbacks read it before showing a
     * dialog.
     */
    private var viewValid: Boolean = false  //当前界面有效

    /**
     * Bound to the looper of the thread constructing the activity, the main thread, so posted
     * runnables can start activities and show dialogs.
     */
    private val mHandle: Handler = Handler(Looper.myLooper()!!)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        UIUtils.transparencyBar(this)
        setContentView(R.layout.activity_home)
        window.navigationBarColor = resources.getColor(R.color.common_bg)
        initValues()
        initData()
    }

    private fun initValues() {
        orderImg = findViewById(R.id.home_add_order_img)
        homeNavView = findViewById(R.id.home_main_view)
        mineNavView = findViewById(R.id.home_mine_view)
        homeLineView = findViewById(R.id.home_line_view)
        mainImg = findViewById(R.id.home_main_img)
        mainText = findViewById(R.id.home_main_text)
        mineImg = findViewById(R.id.home_mine_img)
        mineText = findViewById(R.id.home_mine_text)

        mineFragment = MineFragment()
        homeFragment = HomeFragment()
        // The activity itself is the fragment's callback target.
        orderFragment = OrderFragment(this)

        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // Home replaces the container, then mine is added and hidden, so both stay attached and
        // switching tabs only toggles visibility.
        transaction.replace(R.id.home_fragment_container, homeFragment)
        transaction.add(R.id.home_fragment_container, mineFragment)
        transaction.hide(mineFragment)
        transaction.commit()
    }

    private fun initData() {
        //更新用户信息和收集信息
        TokenHelper.refreshUserInfo()
        TokenHelper.refreshCollectInfo()
    }

    fun click(v: View) {
        when (v.id) {
            R.id.home_main_view -> {
                if (showMineFlag) {
                    showHome()
                    showMineFlag = false
                }
            }
            R.id.home_mine_view -> {
                if (!showMineFlag) {
                    showMine()
                    showMineFlag = true
                }
            }
            // The add button toggles the order overlay.
            R.id.home_add_order_img -> {
                refreshOrderStatus()
            }
        }
    }

    /**
     * Mirror of showMine: swaps fragment visibility and the blue/gray text and icon states.
     */
    private fun showHome() {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.show(homeFragment)
        transaction.hide(mineFragment)
        transaction.commit()
        mineText.setTextColor(resources.getColor(R.color.common_gray))
        mainText.setTextColor(resources.getColor(R.color.text_blue))
        mainImg.setImageResource(R.drawable.ic_home_main_colored)
        mineImg.setImageResource(R.drawable.ic_home_mine_gray)
    }

    private fun showMine() {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.show(mineFragment)
        transaction.hide(homeFragment)
        transaction.commit()
        mineText.setTextColor(resources.getColor(R.color.text_blue))
        mainText.setTextColor(resources.getColor(R.color.common_gray))
        mainImg.setImageResource(R.drawable.ic_home_main_gray)
        mineImg.setImageResource(R.drawable.ic_home_mine_colored)
    }

    private fun refreshOrderStatus() {
        // The flag decides the direction, so each tap reverses the previous one.
        if (showOrderFlag) {  //订单页面已显现,需要隐藏
            dismissOrderView()
        }else {  //订单页面不可见,需要显示
            showOrderView()
        }
    }

    private fun showOrderView() {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // The same enter/exit pair is set on show and dismiss, so replace plays the enter
        // animation and remove plays the exit animation.
        fragmentTransaction.setCustomAnimations(R.anim.order_fragment_in, R.anim.order_fragment_out)
        fragmentTransaction.replace(R.id.home_order_container, orderFragment)
        fragmentTransaction.commit()
        val outAnim = AnimationUtils.loadAnimation(this, R.anim.home_nav_item_out)
        // fillAfter keeps the final frame drawn after the animation ends; the one Animation object
        // drives both nav items.
        outAnim.fillAfter = true
        homeNavView.startAnimation(outAnim)
        mineNavView.startAnimation(outAnim)
        val orderOutAnim = AnimationUtils.loadAnimation(this, R.anim.home_add_order_out)
        orderOutAnim.fillAfter = true
        orderImg.startAnimation(orderOutAnim)
        // The divider is hidden while the overlay is open and restored in dismissOrderView.
        homeLineView.visibility = View.GONE
        showOrderFlag = true
    }

    private fun dismissOrderView() {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(R.anim.order_fragment_in, R.anim.order_fragment_out)
        fragmentTransaction.remove(orderFragment)
        fragmentTransaction.commit()
        val inAnim = AnimationUtils.loadAnimation(this, R.anim.home_nav_item_in)
        inAnim.fillAfter = true
        homeNavView.startAnimation(inAnim)
        mineNavView.startAnimation(inAnim)
        val orderInAnim = AnimationUtils.loadAnimation(this, R.anim.home_add_order_in)
        orderInAnim.fillAfter = true
        orderImg.startAnimation(orderInAnim)
        homeLineView.visibility = View.VISIBLE
        showOrderFlag = false
    }

    /**
     * 打开指定功能页面
     */
    private fun startTargetActivity(type: Int) {
        // The 200 ms delay runs after dismissOrderView has begun the overlay exit. Type 0 opens
        // the expert screen with 1; 1 shows the call dialog; 2, 3 and 4 open SkinActivity with 1,
        // 2 and 3; any other type does nothing.
        mHandle.postDelayed(Runnable {
            when (type) {
                0 -> {  //呼约名医

                    ExpertActivity.startExpertActivity(1, this)
                }
                3 -> {  //名医挂号
                    SkinActivity.startSkinActivity(2, this)
                }
                2 -> {  //肿瘤专病
                    SkinActivity.startSkinActivity(1, this)
                }
                1 -> {  //电话呼叫
                    val call = PhoneCallDialog(this, "010-00000000")
                    call.show()
                }
                4 -> {
                    SkinActivity.startSkinActivity(3, this)
                }
            }
        }, 200)
    }

    //订单界面回调,type:打开的界面类型
    override fun onOrderDismissRequire(type: Int) {
        // The overlay is closed first, and then the target opens from the delayed post.
        dismissOrderView()
        startTargetActivity(type)
    }

    override fun onBackPressed() {
        // A second press within 2000 ms finishes. For example, with presses at 10000 then 11500,
        // the first toasts and the second finishes, but a press at 12500 after 10000 would toast
        // again.
        val curTime = System.currentTimeMillis()  //防止快速双击
        if (curTime - preBackTime >2000) {
            Toast.makeText(applicationContext, R.string.back_repeat, Toast.LENGTH_SHORT).show()
            preBackTime = curTime
        }else {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Set before upgradeCheck so that callbacks arriving while resumed may show the dialog.
        viewValid = true
        upgradeCheck()
    }

    override fun onPause() {
        super.onPause()
        viewValid = false
    }

    /**
     * 两分钟更新一次,获取apk最低版本要求号
     */
    private fun upgradeCheck() {
        val currentTime = System.currentTimeMillis()
        // The window is 120000 ms: a last check at 100000 and now at 200000 gives 100000, which is
        // too soon.
        if (currentTime - preCheckTime < 1000*60*2) {
            return
        }
        // Recorded before the request, so a failed request also waits two minutes.
        preCheckTime = currentTime
        ApiUtils.getGuestId(object : NetCallback<CommonResult> {
            override fun onSuccess(t: CommonResult) {
                // Code 1 means success; guest_id and minimum_version must be present, since
                // org.json's getters throw when a key is missing.
                if (t.code == 1) {
                    t.data?.let {
                        val json = JSONObject(it)
                        val guestId = json.getString("guest_id")
                        val minimumVersion = json.getInt("minimum_version")
                        Log.e("TAG", "onSuccess: minimumVersion = $minimumVersion" )
                        SharedPreferencesUtils.saveString(this@HomeActivity, "guest_id", guestId)
                        SharedPreferencesUtils.saveInt(this@HomeActivity, "min_version", minimumVersion)
                        // Stores when the guest id was fetched, alongside it.
                        SharedPreferencesUtils.saveLong(this@HomeActivity, "guest_id_time", System.currentTimeMillis())

                        // latest_apk_url is read and required only when an upgrade is needed.
                        if (minimumVersion > ConstantHelper.VERSION_CODE) {
                            val downloadUrl = json.getString("latest_apk_url")
                            getUpgradeMsg(downloadUrl)
                        }
                    }
                }
            }

            // Failures are dropped; the next attempt comes on a resume after the two-minute
            // window.
            override fun onFailure(msg: String) {
                //忽略
            }
        })
    }

    private fun getUpgradeMsg(apkUrl: String) {
        // Checked before the request and again in the callback, because the activity may pause
        // while the request is in flight.
        if (!viewValid) {
            return
        }
        ApiUtils.getUpgradeMsg(object : NetCallback<CommonResult>{
            override fun onSuccess(t: CommonResult) {
                if (t.code == 1) {
                    t.data?.let {
                        val json = JSONObject(it)
                        // If either field is missing, no dialog is shown, silently.
                        if (json.has("title") && json.has("content")) {
                            val title = json.getString("title")
                            val msg = json.getString("content")
                            if (viewValid) {
                                UpgradeDialog(this@HomeActivity, title, msg, apkUrl).show()
                            }
                        }
                    }
                }
            }
            override fun onFailure(msg: String) {
                //忽略
            }
        })
    }
}
