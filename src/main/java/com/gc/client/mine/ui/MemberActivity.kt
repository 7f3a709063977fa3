/*
 * Shows the user's member list in a vertical RecyclerView and acts as the view for
 * MemberPresenterImpl. The presenter pushes lists, toasts, loading state and protocol text into
 * the activity, and the adapter's add-member and protocol callbacks are forwarded back to the
 * presenter. The presenter is registered as a lifecycle observer, so it receives this activity's
 * lifecycle events.
 */
package com.gc.client.mine.ui

import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gc.client.R
import com.gc.client.common.BaseActivity
import com.gc.client.mine.adapter.MemberAdapter
import com.gc.client.mine.contract.MemberContract
import com.gc.client.mine.entity.UserEntity
import com.gc.client.mine.presenter.MemberPresenterImpl
import com.gc.client.util.widget.HtmlInfoDialog
import com.gc.client.util.widget.LoadingDialog

class MemberActivity : BaseActivity(), MemberContract.MemberView, MemberAdapter.MemberAddCallback {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: MemberAdapter
    private lateinit var loadingDialog: LoadingDialog

    private lateinit var presenter: MemberPresenterImpl

    override fun getLayoutId(): Int {
        return R.layout.activity_member
    }

    override fun initView() {
        recyclerView = findViewById(R.id.member_recycler_view)
        val lm = LinearLayoutManager(this)
        lm.orientation = RecyclerView.VERTICAL
        recyclerView.layoutManager = lm
        adapter = MemberAdapter(this)
        recyclerView.adapter = adapter

        loadingDialog = LoadingDialog(this)
    }

    override fun initData() {
        // The presenter is lateinit and is only created here, so adapter callbacks that reach
        // onAddMemberClick or showMemberProtocol must not fire before initData has run.
        presenter = MemberPresenterImpl(this, applicationContext)
        lifecycle.addObserver(presenter)
    }

    override fun showMemberList(list: List<UserEntity>) {
        adapter.refreshMemberList(list)
    }

    override fun showToast(msg: String) {
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    override fun clearMemberInfo() {
        adapter.clearMemberInfo()
    }

    override fun showLoadingDialog() {
        loadingDialog.showLoadingDialog()
    }

    override fun dismissLoadingDialog() {
        loadingDialog.dismissLoadingDialog()
    }

    override fun showProtocol(title: String, content: String) {
        HtmlInfoDialog(this, title, content, isText = true)
            .show()
    }

    override fun onAddMemberClick(
        name: String,
        mobile: String,
        cardType: String,
        idNumber: String
    ) {
        // The callback's fields are passed reordered as name, ID number, card type, mobile; keep
        // this order in step with addMember's parameter list when either signature changes.
        presenter.addMember(name, idNumber, cardType, mobile)
    }

    override fun showMemberProtocol() {
        presenter.getProtocol()
    }

}
