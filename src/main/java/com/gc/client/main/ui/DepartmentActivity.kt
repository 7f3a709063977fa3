/*
 * Shows one department's detail screen as a vertical list. A presenter reports department info,
 * doctors, schedules and protocol text through the view callbacks, and those callbacks pass each
 * result to the adapter or a dialog. The department id and name arrive as intent extras. The
 * presenter is created only when an id is present, and it is registered as a lifecycle observer.
 * Taps in the list come back as item callbacks: some ask the presenter for data, and an order
 * commit stores the order and opens either the appointment screen or a login dialog.
 */
package com.gc.client.main.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gc.client.R
import com.gc.client.entity.ScheduleEntity
import com.gc.client.main.adapter.DepartmentAdapter
import com.gc.client.main.contract.DepartmentContract
import com.gc.client.main.entity.DepartmentDetailEntity
import com.gc.client.main.entity.DoctorEntity
import com.gc.client.main.entity.OrderInfoEntity
import com.gc.client.main.presenter.DepartmentPresenterImpl
import com.gc.client.util.ConstantHelper
import com.gc.client.util.UIUtils
import com.gc.client.util.api.TokenHelper
import com.gc.client.util.widget.HtmlInfoDialog
import com.gc.client.util.widget.LoadingDialog
import com.gc.client.util.widget.LoginDialog

class DepartmentActivity : AppCompatActivity(), DepartmentContract.DepartmentView, DepartmentAdapter.DepartmentItemCallback {

    companion object {
        private const val TAG = "DepartmentActivity"
        private const val ID_TAG = "id"
        private const val DEPARTMENT_NAME_TAG = "name"

        /**
         * Puts both extras under the keys that initView and initData read back, so a screen opened
         * this way always carries an id.
         */
        fun startActivity(id: String, name: String, context: Context) {
            val intent = Intent(context, DepartmentActivity::class.java)
            intent.putExtra(ID_TAG, id)
            intent.putExtra(DEPARTMENT_NAME_TAG, name)
            context.startActivity(intent)
        }
    }

    private lateinit var topView: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var presenter: DepartmentPresenterImpl
    private lateinit var loadingDialog: LoadingDialog

    /**
     * Held so onCommitOrder can attach it to the order; it stays null until showDepartmentDetail
     * has run.
     */
    private var departmentEntity: DepartmentDetailEntity? = null
    private lateinit var adapter: DepartmentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UIUtils.transparencyBar(this)
        setContentView(getLayoutId())
        this.window.navigationBarColor = this.resources.getColor(R.color.common_bg)

        // initView must run first, because the presenter's callbacks use adapter and
        // loadingDialog, which initView creates.
        initView()
        initData()
    }

    private fun initView() {
        topView = this.findViewById(R.id.department_detail_top_view)
        recyclerView = this.findViewById(R.id.department_detail_recycler_view)
        val manager = LinearLayoutManager(this)
        manager.orientation = RecyclerView.VERTICAL
        recyclerView.layoutManager = manager
        // The name extra may be null when the activity is started without startActivity above.
        adapter = DepartmentAdapter(this, intent.getStringExtra(DEPARTMENT_NAME_TAG), false, this)
        recyclerView.adapter = adapter
        loadingDialog = LoadingDialog(this)
    }

    private fun initData() {
        val id = intent.getStringExtra(ID_TAG)
        // Without an id no presenter is set, so the item callbacks that call presenter rely on the
        // id extra having been passed.
        if (id != null) {
            presenter = DepartmentPresenterImpl(id, this)
            // As an observer, the presenter receives this activity's lifecycle events; what it
            // loads on them is up to the presenter.
            lifecycle.addObserver(presenter)
        }
    }

    override fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showDepartmentDetail(entity: DepartmentDetailEntity) {
        // Stored before the refresh so a later order commit can carry the department.
        this.departmentEntity = entity
        adapter.refreshDepartmentMsg(entity)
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
        HtmlInfoDialog(this, title, content, isText = true).show()
    }

    override fun onScheduleClick(doctorId: String) {
        presenter.getDoctorSchedule(doctorId)
    }

    override fun onCommitOrder(info: OrderInfoEntity) {
        // The order goes to the next screen through the shared ConstantHelper.orderInfo, not
        // through the intent. departmentEntity is still null here if the detail has not arrived
        // yet.
        info.departmentEntity = departmentEntity
        ConstantHelper.orderInfo = info
        if (TokenHelper.isLogin()) {
            startActivity(Intent(this, AddAppointmentActivity::class.java))
        } else {
            LoginDialog(this).show()
        }
    }

    override fun appointmentProtocolClick() {
        presenter.getProtocol()
    }

    /**
     * Has the public (View) shape that Android needs for an XML onClick handler; only the back
     * view is handled, and it closes the screen.
     */
    fun click(v: View) {
        when (v.id) {
            R.id.department_back_view -> {
                finish()
            }
        }
    }

    private fun getLayoutId(): Int {
        return R.layout.activity_department_detail
    }
}
