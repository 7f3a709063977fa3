/*
 * Lists the user's collected doctors and lets the user open a doctor's schedule, read the
 * appointment protocol and submit an order. Row actions arrive through DepartmentItemCallback.
 * Schedule and protocol requests are routed to CollectListPresenterImpl, which is registered as a
 * lifecycle observer; orders are handled here. The presenter answers through
 * CollectListContract.CollectListView, filling the adapter and showing the loading dialog, toasts
 * and the protocol dialog.
 */
package com.gc.client.mine.ui

import android.content.Intent
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gc.client.R
import com.gc.client.common.BaseActivity
import com.gc.client.entity.ScheduleEntity
import com.gc.client.main.adapter.DepartmentAdapter
import com.gc.client.main.entity.DoctorEntity
import com.gc.client.main.entity.OrderInfoEntity
import com.gc.client.main.ui.AddAppointmentActivity
import com.gc.client.mine.contract.CollectListContract
import com.gc.client.mine.presenter.CollectListPresenterImpl
import com.gc.client.util.ConstantHelper
import com.gc.client.util.api.TokenHelper
import com.gc.client.util.widget.HtmlInfoDialog
import com.gc.client.util.widget.LoadingDialog
import com.gc.client.util.widget.LoginDialog

class CollectListActivity : BaseActivity(), DepartmentAdapter.DepartmentItemCallback,
    CollectListContract.CollectListView {

    companion object{
        private const val TAG = "CollectListActivity"
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: DepartmentAdapter
    private lateinit var loadingDialog: LoadingDialog
    private lateinit var presenter: CollectListPresenterImpl

    override fun getLayoutId() = R.layout.activity_collect_list

    override fun initView() {
        recyclerView = findViewById(R.id.collect_list_recycler_view)
        loadingDialog = LoadingDialog(this)
        val manager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        recyclerView.layoutManager = manager
        // The adapter is created in initView rather than initData. It must already exist before
        // the presenter built in initData calls showDoctorList or showDoctorSchedule.
        adapter = DepartmentAdapter(this, null, true, this)
        recyclerView.adapter = adapter
    }

    override fun initData() {
        presenter = CollectListPresenterImpl(this)
        lifecycle.addObserver(presenter)
    }

    override fun onScheduleClick(doctorId: String) {
        // The result comes back through showDoctorSchedule, which passes the id and both schedule
        // lists to the adapter.
        presenter.getDoctorSchedule(doctorId)
    }

    override fun onCommitOrder(info: OrderInfoEntity) {
        // The order is stored globally before the login check. It is therefore already set when
        // AddAppointmentActivity starts, and it stays in place when only the login dialog is
        // shown.
        ConstantHelper.orderInfo = info
        if (TokenHelper.isLogin()){
            startActivity(Intent(this, AddAppointmentActivity::class.java))
        }else{
            LoginDialog(this).show()
        }
    }

    override fun appointmentProtocolClick() {
        presenter.getProtocol()
    }

    override fun showToast(msg: String) {
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showDoctorList(list: List<DoctorEntity>) {
        adapter.refreshDoctorList(list)
    }

    override fun showDoctorSchedule(id: String, list: List<ScheduleEntity>, fastList: List<ScheduleEntity>) {
        adapter.showDoctorSchedule(id, list, fastList)
    }

    override fun showLoadingDialog() {
        loadingDialog.showLoadingDialog()
    }

    override fun dismissLoadingDialog() {
        loadingDialog.dismissLoadingDialog()
    }

    override fun showProtocol(title: String, content: String) {
        HtmlInfoDialog(this, title, content, null, null, true).show()
    }
}
