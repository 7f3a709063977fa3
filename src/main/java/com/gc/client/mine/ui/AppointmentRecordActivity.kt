/*
 * Lists appointment records vertically and lets the user cancel one. RecordPresenterImpl is
 * registered as a lifecycle observer. It pushes lists into the adapter through showRecordList and
 * drives the loading dialog and toasts. A cancel tap on a row comes back through
 * RecordAdapterCallback and is forwarded to the presenter, with the record's id converted to a
 * string.
 */
package com.gc.client.mine.ui

import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gc.client.R
import com.gc.client.common.BaseActivity
import com.gc.client.mine.adapter.RecordAdapter
import com.gc.client.mine.contract.RecordContract
import com.gc.client.mine.entity.AppointmentEntity
import com.gc.client.mine.presenter.RecordPresenterImpl
import com.gc.client.util.widget.LoadingDialog

class AppointmentRecordActivity: BaseActivity(), RecordContract.RecordView, RecordAdapter.RecordAdapterCallback{

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RecordAdapter
    private lateinit var loadingDialog: LoadingDialog
    private lateinit var presenter: RecordPresenterImpl

    override fun getLayoutId() = R.layout.activity_appointment_record

    override fun initView() {
        recyclerView = findViewById(R.id.appointment_record_recycler_view)
        loadingDialog = LoadingDialog(this)
    }

    override fun initData() {
        val manager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        recyclerView.layoutManager = manager
        adapter = RecordAdapter(this)
        recyclerView.adapter = adapter
        // The presenter is built after the adapter is attached. Any showRecordList call it makes,
        // including one triggered when the observer is added and catches up with the current
        // lifecycle state, therefore finds adapter already assigned.
        presenter = RecordPresenterImpl(this)
        lifecycle.addObserver(presenter)
    }

    override fun showRecordList(list: List<AppointmentEntity>) {
        adapter.refreshRecords(list)
    }

    override fun showToast(msg: String) {
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showLoadingDialog() {
        loadingDialog.showLoadingDialog()
    }

    override fun dismissLoadingDialog() {
        loadingDialog.dismissLoadingDialog()
    }

    override fun onCancelClick(entity: AppointmentEntity) {
        presenter.cancelRecord(entity.id.toString())
    }
}
