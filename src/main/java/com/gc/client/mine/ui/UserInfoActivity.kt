/*
 * Shows the signed-in user's stored profile and lets them edit name and ID, or change their phone
 * number, as a view for UserInfoPresenterImpl. Three panels (display, edit, change-phone) share
 * one screen and are swapped by visibility in click. Entries are checked locally before any
 * presenter call, and the presenter answers through the view callbacks at the end. initView must
 * run before initData, which fills the bound views and creates the presenter that click relies on.
 */
package com.gc.client.mine.ui

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.gc.client.R
import com.gc.client.common.BaseActivity
import com.gc.client.mine.contract.UserInfoContract
import com.gc.client.mine.entity.UserEntity
import com.gc.client.mine.presenter.UserInfoPresenterImpl
import com.gc.client.util.CommonUtils
import com.gc.client.util.ConstantHelper
import com.gc.client.util.widget.LoadingDialog

class UserInfoActivity : BaseActivity(), UserInfoContract.UserInfoView {
    private lateinit var nameText: TextView
    private lateinit var phoneText: TextView
    private lateinit var cardTypeText: TextView
    private lateinit var idNumberText: TextView
    private lateinit var nameEdit: EditText
    private lateinit var idNumberEdit: EditText
    private lateinit var cardTypeEditText: TextView
    private lateinit var phoneEditText: TextView
    private lateinit var infoView: View
    private lateinit var editView: View
    private lateinit var changePhoneView: View
    private lateinit var oldPhoneText: TextView
    private lateinit var newPhoneEdit: EditText
    private lateinit var photoCodeEdit: EditText
    private lateinit var photoCodeImg: ImageView
    private lateinit var phoneCodeEdit: EditText
    /**
     * The stored user's type, or "1", the first picker entry, so validation and the update request
     * get a type even if the picker is never opened.
     */
    private var cardType = UserEntity.CARD_ID
    /**
     * Id of the captcha image currently shown. It is null until showPhotoCode first runs, and
     * getPhoneCode refuses to request an SMS code while it is null.
     */
    private var photoCodeId: String? = null
    private lateinit var presenter: UserInfoPresenterImpl
    private lateinit var loadingDialog: LoadingDialog

    /**
     * Binds every lateinit view. Reading any of them before this runs throws
     * UninitializedPropertyAccessException.
     */
    override fun initView() {
        nameText = findViewById(R.id.mine_info_name_text)
        phoneText = findViewById(R.id.mine_info_phone_text)
        cardTypeText = findViewById(R.id.mine_info_card_type_text)
        idNumberText = findViewById(R.id.mine_info_idNumber_text)
        nameEdit = findViewById(R.id.mine_info_name_edit)
        idNumberEdit = findViewById(R.id.mine_info_id_number_edit)
        cardTypeEditText = findViewById(R.id.mine_info_card_type_edit_text)
        phoneEditText = findViewById(R.id.mine_info_edit_phone_text)
        infoView = findViewById(R.id.mine_info_display_view)
        editView = findViewById(R.id.mine_info_update_view)
        changePhoneView = findViewById(R.id.mine_info_change_phone_view)
        oldPhoneText = findViewById(R.id.mine_info_phone_old_text)
        newPhoneEdit = findViewById(R.id.mine_info_phone_edit)
        photoCodeEdit = findViewById(R.id.mine_info_photo_code_edit)
        photoCodeImg = findViewById(R.id.mine_info_photo_code_img)
        phoneCodeEdit = findViewById(R.id.mine_info_code_edit)
        loadingDialog = LoadingDialog(this)
    }

    /**
     * If no user is stored, the views keep their layout text and cardType keeps its default. The
     * edit fields get the current values only as hints, so they start empty and must be retyped.
     */
    override fun initData() {
        ConstantHelper.userInfo?.let {
            nameText.text = it.name
            phoneText.text = it.mobileHidden
            phoneEditText.text = it.mobileHidden
            oldPhoneText.text = it.mobileHidden
            cardTypeText.text = it.cardType
            idNumberText.text = it.idNumberHidden
            cardTypeEditText.text = it.cardType
            cardType = it.idtypecode
            nameEdit.hint = it.name
            idNumberEdit.hint = it.idNumberHidden
        }
        // The presenter exists only from here on. A click that reaches it earlier would hit an
        // uninitialized lateinit.
        presenter = UserInfoPresenterImpl(this, applicationContext)
        // Registering the presenter as a lifecycle observer lets it follow this activity's
        // lifecycle events.
        lifecycle.addObserver(presenter)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_user_info
    }

    /**
     * Dispatches by view id and ignores any other id. The branches hide one panel and show
     * another, so each move leaves one of the three panels visible.
     */
    fun click(v: View) {
        when (v.id) {
            R.id.mine_info_edit_view -> {
                infoView.visibility = View.GONE
                editView.visibility = View.VISIBLE
            }
            R.id.mine_info_card_type_edit_text -> {
                selectCardType()
            }
            R.id.mine_info_save_text -> {
                doChangeUserInfo()
            }
            R.id.mine_info_cancel_text -> {
                infoView.visibility = View.VISIBLE
                editView.visibility = View.GONE
            }
            R.id.mine_info_phone_cancel_text -> {
                changePhoneView.visibility = View.GONE
                editView.visibility = View.VISIBLE
            }
            // Each time the change-phone panel opens, a new captcha is requested, replacing
            // photoCodeId when it arrives.
            R.id.mine_info_phone_change_view -> {
                changePhoneView.visibility = View.VISIBLE
                editView.visibility = View.GONE
                presenter.getPhotoCode()
            }
            R.id.mine_info_photo_code_img -> {
                presenter.getPhotoCode()
            }
            R.id.mine_info_get_code_text -> {
                getPhoneCode()
            }
            R.id.mine_info_phone_save_text -> {
                doChangeMobile()
            }
            R.id.mine_info_change_pwd_view -> {
                startActivity(Intent(this@UserInfoActivity, ResetPwdActivity::class.java))
                // Finishing here means backing out of the reset screen does not return to this
                // one.
                finish()
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure. For example, an ID of "1234" fails the
     * length check before cardNoCheck runs. A valid ID with the name "A" shows the name error.
     * cardType is whatever the picker or the stored user last set.
     */
    private fun doChangeUserInfo() {
        val name = nameEdit.text.toString()
        val idNumber = idNumberEdit.text.toString()
        if (idNumber.length < 5) {
            Toast.makeText(applicationContext, R.string.register_card_no_err, Toast.LENGTH_SHORT)
                .show()
            return
        }
        if (!CommonUtils.cardNoCheck(idNumber, cardType)) {
            Toast.makeText(applicationContext, R.string.register_card_no_err, Toast.LENGTH_SHORT)
                .show()
            return
        }
        if (name.length < 2) {
            Toast.makeText(applicationContext, R.string.user_info_input_err, Toast.LENGTH_SHORT)
                .show()
            return
        }
        presenter.updateUserInfo(name, cardType, idNumber)
    }

    /**
     * Only minimum lengths are checked: a 10-character number is rejected, while longer input
     * passes unchanged. The captcha is not checked here, because it was used only to request the
     * SMS code.
     */
    private fun doChangeMobile() {
        val newPhone = newPhoneEdit.text.toString()
        if (newPhone.length < 11) {
            Toast.makeText(applicationContext, R.string.register_phone_err, Toast.LENGTH_SHORT)
                .show()
            return
        }

        val phoneCode = phoneCodeEdit.text.toString()
        if (phoneCode.length < 6) {
            Toast.makeText(applicationContext, R.string.phone_code_err, Toast.LENGTH_SHORT).show()
            return
        }
        presenter.changePhone(phoneCode, newPhone)
    }

    /**
     * The checks run in this order: phone length, captcha loaded, then at least four typed captcha
     * characters. The captcha id and typed text are sent together so they can be checked as a
     * pair.
     */
    private fun getPhoneCode() {
        val phone = newPhoneEdit.text.toString()
        if (phone.length < 11) {
            Toast.makeText(applicationContext, R.string.register_phone_err, Toast.LENGTH_SHORT)
                .show()
            return
        }

        if (photoCodeId == null) {
            Toast.makeText(applicationContext, R.string.photo_code_err, Toast.LENGTH_SHORT).show()
            return
        }

        val code = photoCodeEdit.text.toString()
        if (code.length < 4) {
            Toast.makeText(applicationContext, R.string.register_photo_code_hint, Toast.LENGTH_SHORT)
                .show()
            return
        }
        // The let reads the nullable field again and passes a non-null id to the presenter.
        photoCodeId?.let {
            presenter.getPhoneCode(phone, it, code)
        }
    }

    /**
     * Picker positions 0, 1 and 2 map to CARD_ID, CARD_OFFICER and CARD_PASSPORT. The label shown
     * is then taken from UserEntity.getCardType, not from the picker's own text.
     */
    private fun selectCardType() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("请选择证件类型")
        val items = arrayOf("身份证", "军官证", "护照")
        builder.setItems(items) { _, which ->
            when (which) {
                0 -> {
                    cardType = UserEntity.CARD_ID
                }
                1 -> {
                    cardType = UserEntity.CARD_OFFICER
                }
                2 -> {
                    cardType = UserEntity.CARD_PASSPORT
                }
            }
            cardTypeEditText.text = UserEntity.getCardType(cardType)
        }
        builder.show()
    }

    /**
     * Loading-dialog callbacks are delegated to the LoadingDialog made in initView.
     */
    override fun showLoadingDialog() {
        loadingDialog.showLoadingDialog()
    }

    override fun dismissLoadingDialog() {
        loadingDialog.dismissLoadingDialog()
    }

    /**
     * imgStr is Base64 image data. BitmapFactory returns null for bytes it cannot decode, which
     * leaves the image view empty while the new id is still stored.
     */
    override fun showPhotoCode(id: String, imgStr: String) {
        photoCodeId = id
        val b = Base64.decode(imgStr, Base64.DEFAULT)
        val img = BitmapFactory.decodeByteArray(b, 0, b.size)
        photoCodeImg.setImageBitmap(img)
    }

    override fun showToast(msg: String) {
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * This view callback closes the screen.
     */
    override fun doExit() {
        finish()
    }
}
