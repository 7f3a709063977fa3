/*
 * Shows the account page as a fragment that acts as its own click listener and switches parts of
 * the page on whether TokenHelper reports a logged-in user. onCreateView binds the views that
 * refreshLoginState later shows or hides, so refreshLoginState can only run after onCreateView has
 * filled them. onResume and onHiddenChanged call refreshLoginState each time the page becomes
 * visible again. onClick maps each tapped view id to an activity to start, and most entries go
 * through loginCheck, which sends a logged-out user to LoginActivity instead. Logging out goes
 * through a confirmation dialog and then refreshes the page in place.
 */
package com.gc.client.mine

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.gc.client.R
import com.gc.client.mine.ui.AppointmentRecordActivity
import com.gc.client.mine.ui.CardActivity
import com.gc.client.mine.ui.CollectListActivity
import com.gc.client.mine.ui.FeedbackActivity
import com.gc.client.mine.ui.LoginActivity
import com.gc.client.mine.ui.MemberActivity
import com.gc.client.mine.ui.MessageActivity
import com.gc.client.mine.ui.ReportActivity
import com.gc.client.mine.ui.SettingActivity
import com.gc.client.mine.ui.UserInfoActivity
import com.gc.client.util.ConstantHelper
import com.gc.client.util.api.TokenHelper

/**
 * Because the fragment implements View.OnClickListener itself, the twelve views registered in
 * onCreateView all share the single onClick below, which tells them apart by id.
 */
class MineFragment : Fragment(), View.OnClickListener {

    /**
     * These lateinit references are assigned only in onCreateView; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var avatar: ImageView
    private lateinit var userInfoView: View
    private lateinit var loginInfoView: View
    private lateinit var recordView: View
    private lateinit var cardView: View
    private lateinit var reportView: View
    private lateinit var collectView: View
    private lateinit var memberView: View
    private lateinit var nameText: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        val contentView =
            LayoutInflater.from(context)
                .inflate(R.layout.layout_fragment_mine, container, false)
        avatar = contentView.findViewById(R.id.mine_avatar)
        userInfoView = contentView.findViewById(R.id.mine_user_info_view)
        loginInfoView = contentView.findViewById(R.id.mine_login_view)
        recordView = contentView.findViewById(R.id.mine_item_record)
        cardView = contentView.findViewById(R.id.mine_item_medical_card)
        reportView = contentView.findViewById(R.id.mine_item_report)
        collectView = contentView.findViewById(R.id.mine_item_collect)
        memberView = contentView.findViewById(R.id.mine_item_member)
        nameText = contentView.findViewById(R.id.mine_name)
        // Each id registered here needs a matching branch in onClick; a registered id with no
        // branch would do nothing when tapped.
        contentView.findViewById<View>(R.id.mine_info_view).setOnClickListener(this)
        contentView.findViewById<View>(R.id.mine_system_msg).setOnClickListener(this)
        contentView.findViewById<View>(R.id.mine_item_record).setOnClickListener(this)
        contentView.findViewById<View>(R.id.mine_item_medical_card).setOnClickListener(this)
        contentView.findViewById<View>(R.id.mine_item_msg).setOnClickListener(this)
        contentView.findViewById<View>(R.id.mine_item_report).setOnClickListener(this)
        contentView.findViewById<View>(R.id.mine_item_collect).setOnClickListener(this)
        contentView.findViewById<View>(R.id.mine_item_member).setOnClickListener(this)
        contentView.findViewById<View>(R.id.mine_item_feedback).setOnClickListener(this)
        contentView.findViewById<View>(R.id.mine_item_setting).setOnClickListener(this)
        contentView.findViewById<View>(R.id.mine_login_view).setOnClickListener(this)
        contentView.findViewById<View>(R.id.mine_logout_view).setOnClickListener(this)
        return contentView
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onClick(v: View?) {
        v?.let {
            when (it.id) {
                // Both message entries open the same MessageActivity, and neither needs a login.
                R.id.mine_system_msg,
                R.id.mine_item_msg -> {
                    startActivity(
                        Intent(
                            activity,
                            MessageActivity::class.java
                        )
                    )
                }
                // This entry, and the card, report, collect, info and member entries, run inside
                // loginCheck, so a logged-out tap opens LoginActivity instead of the target
                // screen.
                R.id.mine_item_record -> {
                    loginCheck {
                        startActivity(
                            Intent(
                                activity,
                                AppointmentRecordActivity::class.java
                            )
                        )
                    }
                }
                R.id.mine_item_medical_card -> {
                    loginCheck {
                        startActivity(
                            Intent(
                                activity,
                                CardActivity::class.java
                            )
                        )
                    }
                }
                R.id.mine_item_report -> {
                    loginCheck {
                        startActivity(
                            Intent(
                                activity,
                                ReportActivity::class.java
                            )
                        )
                    }
                }
                R.id.mine_item_collect -> {
                    loginCheck {
                        startActivity(
                            Intent(
                                activity,
                                CollectListActivity::class.java
                            )
                        )
                    }
                }
                R.id.mine_info_view -> {
                    loginCheck {
                        startActivity(
                            Intent(
                                activity,
                                UserInfoActivity::class.java
                            )
                        )
                    }
                }
                // Settings and feedback open without checking login, matching their rows, which
                // refreshLoginState never hides.
                R.id.mine_item_setting -> {
                    startActivity(Intent(activity, SettingActivity::class.java))
                }
                R.id.mine_item_feedback -> {
                    startActivity(Intent(activity, FeedbackActivity::class.java))
                }
                R.id.mine_item_member -> {
                    loginCheck {
                        startActivity(
                            Intent(
                                activity,
                                MemberActivity::class.java
                            )
                        )
                    }
                }
                // This row is only visible while logged out, because refreshLoginState hides it
                // once a login is detected.
                R.id.mine_login_view -> {
                    startActivity(Intent(activity, LoginActivity::class.java))
                }
                // On confirm, the handler logs out through TokenHelper with the application
                // context, shows a toast, then calls refreshLoginState directly. A dialog does not
                // pause the fragment, so onResume will not fire and the page would otherwise keep
                // the logged-in layout. If the fragment is no longer attached, activity is null
                // and nothing happens.
                R.id.mine_logout_view -> {
                    val dialog = AlertDialog.Builder(activity)
                    dialog.setTitle("提示")
                        .setMessage("是否退出登录?")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定") { dialog, which ->
                            activity?.let { a ->
                                TokenHelper.doLogout(a.applicationContext)
                                Toast.makeText(
                                    a.applicationContext,
                                    R.string.logout_hint,
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                                refreshLoginState()
                            }
                        }
                        .create()
                        .show()
                }
            }
        }
    }

    /**
     * Runs block only when TokenHelper.isLogin() is true. Otherwise it opens LoginActivity and
     * drops the block, so after logging in the user has to tap the entry again.
     */
    private fun loginCheck(block: () -> Unit) {
        if (TokenHelper.isLogin()) {
            block()
        } else {
            startActivity(Intent(activity, LoginActivity::class.java))
        }
    }

    companion object {
        private const val TAG = "MineFragment"
    }

    /**
     * 根据登录状态展示不同界面
     */
    override fun onResume() {
        super.onResume()
        refreshLoginState()
    }

    /**
     * When the fragment is hidden and shown inside the same activity, onResume does not run, so
     * this keeps the page in step with a login or logout that happened while it was hidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refreshLoginState()
    }

    /**
     * Example: once logged in, the user info area and the record, card, report, collect and member
     * rows become visible and the login prompt becomes GONE. Once logged out, the opposite holds.
     * The message, feedback, setting and logout views are left as they are in both states.
     */
    private fun refreshLoginState() {
        if (TokenHelper.isLogin()) {
            userInfoView.visibility = View.VISIBLE
            loginInfoView.visibility = View.GONE
            // If userInfo is null, nameText keeps whatever it showed before, either the layout's
            // text or an earlier user's name.
            ConstantHelper.userInfo?.apply {
                nameText.text = this.name
            }
            recordView.visibility = View.VISIBLE
            cardView.visibility = View.VISIBLE
            reportView.visibility = View.VISIBLE
            collectView.visibility = View.VISIBLE
            memberView.visibility = View.VISIBLE
        } else {
            // nameText is not cleared on this path; it only changes the next time a logged-in
            // refresh finds a non-null userInfo.
            userInfoView.visibility = View.GONE
            loginInfoView.visibility = View.VISIBLE
            recordView.visibility = View.GONE
            cardView.visibility = View.GONE
            reportView.visibility = View.GONE
            collectView.visibility = View.GONE
            memberView.visibility = View.GONE
        }
    }
}
