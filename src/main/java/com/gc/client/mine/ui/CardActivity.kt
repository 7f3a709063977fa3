/*
 * Shows a member list in which a card can be bound to each member, either by typing a card number
 * or by scanning one. A typed number goes straight to CardPresenterImpl.bindCard. A scan first
 * stores the chosen member in userInfo and starts CaptureActivity with request code 101;
 * onActivityResult then pairs the scanned text with that stored member. The presenter reports
 * lists, toasts and loading state back through CardContract.CardView.
 */
package com.gc.client.mine.ui

import android.content.Intent
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gc.client.R
import com.gc.client.common.BaseActivity
import com.gc.client.entity.CardEntity
import com.gc.client.mine.adapter.CardAdapter
import com.gc.client.mine.contract.CardContract
import com.gc.client.mine.entity.UserEntity
import com.gc.client.mine.presenter.CardPresenterImpl
import com.gc.client.mine.widget.camera.CaptureActivity
import com.gc.client.util.widget.LoadingDialog

class CardActivity: BaseActivity(), CardContract.CardView, CardAdapter.CardAdapterCallback{

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: CardAdapter
    private lateinit var loadingDialog: LoadingDialog
    private lateinit var presenter: CardPresenterImpl

    /**
     * Holds the member picked for the current scan between onScanClick and onActivityResult. It
     * may be null and is passed on to bindCard unchanged.
     */
    private var userInfo: UserEntity? = null

    override fun getLayoutId() = R.layout.activity_card

    override fun initView() {
        recyclerView = findViewById(R.id.card_recycler_view)
        loadingDialog = LoadingDialog(this)
    }

    override fun initData() {
        val manager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        recyclerView.layoutManager = manager
        adapter = CardAdapter(this)
        recyclerView.adapter = adapter
        presenter = CardPresenterImpl(this)
        lifecycle.addObserver(presenter)
    }

    override fun showMemberList(list: List<UserEntity>) {
        adapter.refreshMemberList(list)
    }

    override fun showCardList(list: List<CardEntity>) {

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

    override fun addWithCardNo(text: String, userInfo: UserEntity?) {
        presenter.bindCard(text, userInfo)
    }

    override fun onScanClick(userInfo: UserEntity?) {
        this.userInfo = userInfo
        // onActivityResult matches this same code, 101, to recognise the scan's result.
        startActivityForResult(Intent(this, CaptureActivity::class.java), 101)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked, so any result for 101 that carries an Intent is processed.
        if (requestCode == 101 && data != null){
            data.getStringExtra("codedContent")?.apply{
                // Because apply is inline, this return leaves onActivityResult itself, so an empty
                // scan does nothing.
                if (length <= 0) return
                // A value passes only when it is exactly 9 characters long and contains at least
                // one digit anywhere. For example, "A1B2C3D4E" is bound, while "12345678" (8
                // characters) shows the invalid-card toast.
                if (this.length == 9 && this.contains("[0-9]".toRegex())){
                    presenter.bindCard(this, userInfo)
                }else{
                    Toast.makeText(applicationContext, R.string.invalid_card_no, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
