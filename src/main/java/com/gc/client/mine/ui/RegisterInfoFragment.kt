/*
 * Collects the first registration step: the person's name, an identity document number with its
 * chosen type, and a phone number, behind a terms checkbox that must be ticked. When the local
 * checks pass, the fields go to the constructor callback as a RegisterMsgEntity. onCreateView
 * binds the views and listeners, and onViewCreated then adds the loading dialog and the clickable
 * terms line, so every click handler relies on both having run. Tapping the captcha image loads a
 * base64 image from ApiUtils. Tapping a link in the terms line loads that protocol and shows it in
 * an HtmlInfoDialog, but only while viewValid, which onResume and onPause switch on and off.
 */
package com.gc.client.mine.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.gc.client.R
import com.gc.client.mine.entity.RegisterMsgEntity
import com.gc.client.mine.entity.UserEntity
import com.gc.client.util.AppConfig
import com.gc.client.util.CommonUtils
import com.gc.client.util.RSAUtils
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.NetCallback
import com.gc.client.util.widget.HtmlInfoDialog
import com.gc.client.util.widget.LoadingDialog

import org.json.JSONObject

/**
 * The callback is called from doNext with the collected fields once every local check passes.
 * Beyond that call, the fragment takes no step of its own to move the flow on.
 */
class RegisterInfoFragment(
    val callback: (RegisterMsgEntity) -> Unit
) : Fragment(), View.OnClickListener {

    /** The system re-creates a fragment with no arguments after a restore; the screen adds its own. */
    constructor() : this({})

    /**
     * These lateinit views are assigned in onCreateView. Reading any of them before then throws
     * UninitializedPropertyAccessException, so no handler may run before the view exists.
     */
    private lateinit var nameEdit: EditText
    private lateinit var checkImg: View
    private lateinit var idEdit: EditText
    private lateinit var phoneEdit: EditText
    private lateinit var codeEdit: EditText
    private lateinit var codeImg: ImageView
    private lateinit var photoCodeView: View
    private lateinit var cardTypeText: TextView
    private lateinit var protocolText: TextView

    /**
     * Holds the id from the latest captcha image that getPhotoCode decoded. It stays null until
     * one has been fetched.
     */
    private var photoCodeId: String? = null


    /**
     * Starts as false, so a protocol response that arrives before the first onResume is also
     * ignored.
     */
    private var viewValid = false

    /**
     * Stays null if no activity was attached in onViewCreated. Every use goes through a safe call,
     * so in that case no spinner appears.
     */
    private var loadingDialog: LoadingDialog? = null

    private var preClickTime: Long = 0

    /**
     * The default matches the first entry of the selectCardType list. doNext passes this value to
     * CommonUtils.cardNoCheck and also stores it as idType.
     */
    private var cardType: String = UserEntity.CARD_ID
    /**
     * Mirrors whether checkImg is visible. Because it starts as false, the next button shows the
     * protocol error until the box is ticked.
     */
    private var checkState = false

    /**
     * Inflates with attachToRoot set to false, which lets the fragment manager attach the view
     * itself. The listeners for the next button, checkbox, card type label and captcha image are
     * all wired here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = LayoutInflater.from(context).inflate(R.layout.layout_fragment_register_step1, container, false)
        rootView.findViewById<TextView>(R.id.register_step1_next).setOnClickListener(this)
        rootView.findViewById<View>(R.id.register_info_check_view).setOnClickListener(this)
        nameEdit = rootView.findViewById(R.id.register_name_edit)
        checkImg = rootView.findViewById(R.id.register_info_check_img)
        idEdit = rootView.findViewById(R.id.register_id_edit)
        phoneEdit = rootView.findViewById(R.id.register_phone_edit)
        codeEdit = rootView.findViewById(R.id.register_photo_code_edit)
        codeImg = rootView.findViewById(R.id.register_photo_code_img)
        photoCodeView = rootView.findViewById(R.id.register_photo_code_view)
        cardTypeText = rootView.findViewById(R.id.register_card_text)
        protocolText = rootView.findViewById(R.id.register_protocol_text)
        cardTypeText.setOnClickListener(this)
        codeImg.setOnClickListener(this)
        return rootView
    }

    /**
     * The loading dialog and the terms span both need an attached activity, so they are set up
     * here rather than in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.also {
            loadingDialog = LoadingDialog(it)
        }
        protocolText.text = getClickableSpan()
        // Without LinkMovementMethod the TextView never sends touches to the ClickableSpans, and
        // the two links would do nothing.
        protocolText.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onClick(v: View?) {
        if (v == null) return
        when (v.id) {
            // Each tap flips checkState and the tick image together, so the two never drift apart.
            R.id.register_info_check_view -> {
                if (checkState) {
                    checkState = false
                    checkImg.visibility = View.GONE
                } else {
                    checkState = true
                    checkImg.visibility = View.VISIBLE
                }
            }
            // Tapping next with the box unticked only shows a toast. No field is validated in that
            // case.
            R.id.register_step1_next -> {
                if (checkState) {
                    doNext()
                } else {
                    activity?.also {
                        Toast.makeText(activity, R.string.register_protocol_err, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // The spinner is shown before the request starts, and getPhotoCode dismisses it in
            // both onSuccess and onFailure.
            R.id.register_photo_code_img -> {
                loadingDialog?.showLoadingDialog()
                getPhotoCode()
            }
            R.id.register_card_text -> {
                selectCardType()

            }
        }
    }

    private fun selectCardType() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("请选择证件类型")
        val items = arrayOf<CharSequence>("身份证", "军官证", "护照")
        // The index of the picked item selects the constant. For example, tapping the third entry
        // gives which = 2, so cardType becomes CARD_PASSPORT, and the label is refreshed with the
        // text that UserEntity.getCardType returns.
        builder.setItems(items) { _, which ->

            when (which) {
                0 -> cardType = UserEntity.CARD_ID
                1 -> cardType = UserEntity.CARD_OFFICER
                2 -> cardType = UserEntity.CARD_PASSPORT
            }
            cardTypeText.text = UserEntity.getCardType(cardType)
        }
        builder.show()
    }

    /**
     * Checks run in order and stop at the first failure. For example, the phone string
     * "1380013800" has 10 characters, fails the check of fewer than 11 and shows
     * register_phone_err. A name shorter than 2 characters returns without showing any toast.
     */
    private fun doNext() {
        val name = nameEdit.text.toString()
        if (name.length < 2) {
            return
        }
        val cardNo = idEdit.text.toString()
        // The length floor of 5 runs first. CommonUtils.cardNoCheck then validates the number
        // against the selected cardType, so changing the type can change the outcome for the same
        // number.
        if (cardNo.length < 5) {
            Toast.makeText(activity, R.string.register_card_no_err, Toast.LENGTH_SHORT).show()
            return
        }
        if (!CommonUtils.cardNoCheck(cardNo, cardType)) {
            Toast.makeText(activity, R.string.register_card_no_err, Toast.LENGTH_SHORT).show()
            return
        }
        val phone = phoneEdit.text.toString()
        if (phone.length < 11) {
            Toast.makeText(activity, R.string.register_phone_err, Toast.LENGTH_SHORT).show()
            return
        }
        // Only these four fields are filled. The callback receives a new entity on each successful
        // tap, so two taps produce two separate objects.
        val registerMsg = RegisterMsgEntity()
        registerMsg.name = name
        registerMsg.id = cardNo
        registerMsg.phone = phone
        registerMsg.idType = cardType
        callback(registerMsg)
    }

    private fun getCode() {
        activity?.also {
            val id = SharedPreferencesUtils.getString(it.applicationContext, "guest_id")
            if (id == null) {
                Toast.makeText(activity, R.string.register_token_err, Toast.LENGTH_SHORT).show()
                return
            }
        }

        val name = nameEdit.text.toString()
        if (name.length < 2) {
            return
        }
        val cardNo = idEdit.text.toString()
        if (cardNo.length < 5) {
            Toast.makeText(activity, R.string.register_card_no_err, Toast.LENGTH_SHORT).show()
            return
        }

        if (!CommonUtils.cardNoCheck(cardNo, cardType)) {
            Toast.makeText(activity, R.string.register_card_no_err, Toast.LENGTH_SHORT).show()
            return
        }
        val phone = phoneEdit.text.toString()
        if (phone.length < 11) {
            Toast.makeText(activity, R.string.register_phone_err, Toast.LENGTH_SHORT).show()
            return
        }
        val photoCode = codeEdit.text.toString()
        if (photoCodeId != null && photoCode.length < 4) {
            Toast.makeText(activity, R.string.register_photo_code_hint, Toast.LENGTH_SHORT).show()
            return
        }
        loadingDialog?.showLoadingDialog()

        activity?.also {
            val id = SharedPreferencesUtils.getString(it.applicationContext, "guest_id")
            val objJson = JSONObject()
            objJson.put("guest_id", id)
            objJson.put("mobile", phone)
            if (photoCodeId != null) {
                objJson.put("captcha_id", photoCodeId)
                objJson.put("captcha_code", photoCode)
            }
            val objStr = objJson.toString()
            Log.e(TAG, "getCode: request prepared")
            val objEncrypt = RSAUtils.rsaEncode(objStr, it)
            ApiUtils.getPhoneCodeForRegister(objEncrypt, object : NetCallback<CommonResult> {
                override fun onSuccess(data: CommonResult) {
                    if (data.code == 1) {
                        loadingDialog?.dismissLoadingDialog()
                        activity?.let { Toast.makeText(it, R.string.register_phone_code_success, Toast.LENGTH_SHORT).show() }
                        val registerMsg = RegisterMsgEntity()
                        registerMsg.name = name
                        registerMsg.id = cardNo
                        registerMsg.phone = phone
                        registerMsg.idType = cardType
                        callback(registerMsg)
                    } else {
                        if (data.code == 4000) {
                            photoCodeView.visibility = View.VISIBLE
                            getPhotoCode()
                        } else {
                            loadingDialog?.dismissLoadingDialog()
                            activity?.let { Toast.makeText(it, data.message, Toast.LENGTH_SHORT).show() }
                        }
                    }
                }

                override fun onFailure(msg: String) {
                    loadingDialog?.dismissLoadingDialog()
                    activity?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
                }
            })
        }
    }

    /**
     * Fetches a captcha image whose data field is a JSON string holding "id" and "base64". The
     * spinner is dismissed before the code is checked, so it closes on every outcome.
     */
    private fun getPhotoCode() {
        ApiUtils.getPhotoCode(object : NetCallback<CommonResult> {
            override fun onSuccess(data: CommonResult) {
                loadingDialog?.dismissLoadingDialog()
                if (data.code == 1) {
                    // A null data field leaves the current image and photoCodeId unchanged.
                    // getString throws JSONException if a key is missing, and nothing here catches
                    // it.
                    data.data?.also {
                        val codeObj = JSONObject(it)
                        photoCodeId = codeObj.getString("id")
                        val base64 = codeObj.getString("base64")
                        // BitmapFactory.decodeByteArray returns null for bytes it cannot decode,
                        // and setImageBitmap(null) then clears the image.
                        val bytes = Base64.decode(base64, Base64.DEFAULT)
                        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        codeImg.setImageBitmap(bitmap)
                    }
                } else {
                    activity?.let { Toast.makeText(it, data.message, Toast.LENGTH_SHORT).show() }
                }
            }

            override fun onFailure(msg: String) {
                loadingDialog?.dismissLoadingDialog()
                activity?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * The span ranges are character offsets into the literal, with the end offset exclusive. In
     * "我已阅读并同意《使用条款》和《隐私政策》", offsets 8 to 12 cover the four characters between the first pair of
     * book-title marks, and offsets 15 to 19 cover the four between the second pair, so the marks
     * themselves stay unclickable.
     */
    private fun getClickableSpan(): SpannableString {
        val spanStr = SpannableString("我已阅读并同意《使用条款》和《隐私政策》")
        // With no activity attached, the string comes back with no spans, and the terms line shows
        // as plain text.
        activity?.also {
            val clickable: ClickableSpan = Clickable(it, View.OnClickListener {
                showProtocolWithId(AppConfig.PROTOCOL_ID_AGREEMENT)
            })
            spanStr.setSpan(clickable,
                8,
                12,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        activity?.also {
            val clickable: ClickableSpan = Clickable(it, View.OnClickListener {
                showProtocolWithId(AppConfig.PROTOCOL_ID_PRIVACY)
            })
            spanStr.setSpan(clickable,
                15,
                19,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spanStr
    }

    private fun showProtocol(title: String, htmlName: String) {
        val curTime = System.currentTimeMillis()
        if (curTime - preClickTime < 2000) {
            return
        }
        preClickTime = curTime
        activity?.also {
            HtmlInfoDialog(it, title, htmlName).show()
        }
    }

    /**
     * Loads a protocol by id. The response's data field is a JSON string with "title" and
     * "content", and the content is passed with isText = true.
     */
    private fun showProtocolWithId(id: String) {
        loadingDialog?.showLoadingDialog()
        ApiUtils.getProtocol(id, object : NetCallback<CommonResult> {
            override fun onSuccess(data: CommonResult) {
                // viewValid is true only between onResume and onPause. A response that arrives
                // while paused only takes the loading dialog down, so no dialog or toast is raised
                // for a fragment that is not in front.
                loadingDialog?.dismissLoadingDialog()
                if (!viewValid) return
                if (data.code == 1) {
                    data.data?.also {
                        val dataObj = JSONObject(it)
                        val title = dataObj.getString("title")
                        val content = dataObj.getString("content")
                        activity?.also { ac ->
                            HtmlInfoDialog(ac, title, content, isText = true).show()
                        }
                    }
                } else {
                    activity?.also { ac ->
                        Toast.makeText(ac, data.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onFailure(msg: String) {
                loadingDialog?.dismissLoadingDialog()
                if (!viewValid) return
                activity?.also { ac ->
                    Toast.makeText(ac, msg, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Adapts a View.OnClickListener to a ClickableSpan. The context is kept but never read inside
     * this class.
     */
    class Clickable(
        val context: Context,
        private val mListener: View.OnClickListener
    ) : ClickableSpan(), View.OnClickListener {

        override fun onClick(v: View) {
            mListener.onClick(v)
        }

        /**
         * Does not call super, so the paint keeps the TextView's own colour instead of the link
         * colour, and only the underline marks the span.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = true
        }
    }

    /**
     * Opens the window in which showProtocolWithId may raise a dialog or toast.
     */
    override fun onResume() {
        super.onResume()
        viewValid = true
    }

    /**
     * Closes that window, so responses that arrive after this point only dismiss the spinner.
     */
    override fun onPause() {
        super.onPause()
        viewValid = false
    }

    companion object {
        private const val TAG = "RegisterInfoFragment"
    }
}
