/*
 * Second step of registration: sends an SMS code to the phone held in registerMsg, collects the
 * code the user types and reports it to the host through callback. A code request posts guest_id
 * and mobile as RSA-encoded JSON, and a result code of 4000 switches on an image captcha whose id
 * and typed text go with later requests. A successful send starts a 60-second countdown driven by
 * mHandler and runnable, and the get-code button does nothing while it runs. The first request is
 * made automatically the first time the host un-hides the fragment.
 */
package com.gc.client.mine.ui

import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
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
import com.gc.client.util.RSAUtils
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.CommonResult
import com.gc.client.util.api.NetCallback
import com.gc.client.util.widget.LoadingDialog
import org.json.JSONObject

/**
 * 注册 - 填写验证码
 */
class RegisterCodeFragment(
    private val registerMsg: RegisterMsgEntity,
    val callback: (code: String?, direction: Int) -> Unit
) : Fragment(), View.OnClickListener {

    /** The system re-creates a fragment with no arguments after a restore; the screen adds its own. */
    constructor() : this(RegisterMsgEntity(), { _, _ -> })

    /**
     * Seconds left before another code may be requested; 0 means idle, and onClick only calls
     * getCode while it is 0.
     */
    private var timeCount = 0

    private var runnable: Runnable? = null
    /**
     * Bound to the looper of the thread that constructs the fragment; the !! throws if that thread
     * has none, and the countdown's view updates run on this looper.
     */
    private val mHandler = Handler(Looper.myLooper()!!)
    private var loadingDialog: LoadingDialog? = null

    private lateinit var codeEdit: EditText
    private lateinit var getCodeText: TextView
    private var destroyed = false  // fragment是否已销毁

    // 图片验证码
    private lateinit var photoCodeImg: ImageView
    private lateinit var photoCodeView: View
    private lateinit var photoCodeEdit: EditText
    /**
     * Null until an image captcha is fetched, and never cleared afterwards in this fragment.
     */
    private var photoCodeId: String? = null  // 图片验证码ID
    private lateinit var phoneText: TextView
    // 验证码提示
    private lateinit var codeHintText: TextView

    // view是否显示
    private var viewValid = false
    // 首次加载
    private var firstLoad = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.layout_fragment_register_step2, container, false)

        val nextText = view.findViewById<TextView>(R.id.register_code_next)
        nextText.setOnClickListener(this)

        val preText = view.findViewById<TextView>(R.id.register_code_pre)
        preText.setOnClickListener(this)

        getCodeText = view.findViewById(R.id.register_code_get)
        getCodeText.setOnClickListener(this)

        photoCodeImg = view.findViewById(R.id.register_code_photo_code_img)
        photoCodeImg.setOnClickListener(this)

        codeEdit = view.findViewById(R.id.register_phone_code_edit)
        this.photoCodeView = view.findViewById(R.id.register_code_photo_code_view)
        this.photoCodeEdit = view.findViewById(R.id.register_code_photo_code_edit)
        this.phoneText = view.findViewById(R.id.register_code_phone_text)
        codeHintText = view.findViewById(R.id.register_code_phone_hint) // 验证码提示

        activity?.let {
            loadingDialog = LoadingDialog(it)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // One tick of the countdown, which reposts itself each second while time remains. From 60
        // the button reads 59, 58 and so on, and the tick that reaches 0 restores the default text
        // and blue background, so a full countdown lasts about 60 seconds.
        runnable = Runnable {
            // After onDestroy a tick still queued on the handler returns here without touching
            // views or reposting.
            if (destroyed) return@Runnable
            timeCount -= 1
            if (timeCount <= 0) {
                getCodeText.text = "获取验证码"
                getCodeText.setBackgroundResource(R.drawable.blue_btn_selector)
                timeCount = 0
            } else {
                getCodeText.text = "(${timeCount})秒后重新获取"
                runnable?.let {
                    mHandler.postDelayed(it, 1000)
                }
            }
        }
        destroyed = false
    }

    override fun onClick(v: View?) {
        v ?: return
        when (v.id) {
            R.id.register_code_next -> {
                val code = codeEdit.text.toString()
                // Only the length is checked: fewer than six characters shows a hint, while six or
                // more is passed on unchanged.
                if (code.length < 6) {
                    Toast.makeText(activity, R.string.register_phone_code_hint, Toast.LENGTH_SHORT)
                        .show()
                    return
                }

                // Direction 0 tells the host to move forward with this code; direction 1 below
                // means go back with no code.
                callback(code, 0)
            }

            R.id.register_code_pre -> { // 上一步
                callback(null, 1)
            }

            R.id.register_code_photo_code_img -> { // 更换一张图片验证码
                getPhotoCode()
            }

            R.id.register_code_get -> {
                if (timeCount == 0) {
                    getCode()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        viewValid = true
    }

    override fun onPause() {
        super.onPause()
        viewValid = false
    }

    /**
     * The first time the fragment becomes visible this triggers the automatic code request;
     * viewValid then follows the hidden state.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {  // 页面显示时
            autoGetCode()
        }
        viewValid = !hidden
    }

    // 首次加载，自动获取一次验证码
    private fun autoGetCode() {
        // firstLoad is cleared before the request, so a failed automatic request is not repeated
        // on later shows, and the user must tap the get-code button instead.
        if (!firstLoad) return
        firstLoad = false
        phoneText.text = "手机号码：${registerMsg.phone}"
        getCode()
    }

    // 获取验证码
    private fun getCode() {
        activity?.let {
            // Without a stored guest_id no request is sent and a hint is shown.
            if (SharedPreferencesUtils.getString(it.applicationContext, "guest_id") == null) {
                Toast.makeText(activity, R.string.register_token_err, Toast.LENGTH_SHORT).show()
                return
            }
        }
        val phone = registerMsg.phone
        val photoCode = photoCodeEdit.text.toString()
        // Once an image captcha has been fetched, fewer than four typed characters blocks the
        // request with a hint.
        if (photoCodeId != null && photoCode.length < 4) {
            Toast.makeText(activity, R.string.register_photo_code_hint, Toast.LENGTH_SHORT).show()
            return
        }
        loadingDialog?.showLoadingDialog()
        activity?.let {
            val guestId =
                SharedPreferencesUtils.getString(it.applicationContext, "guest_id")
            val params = JSONObject().apply {
                this.put("guest_id", guestId)
                this.put("mobile", phone)
                if (photoCodeId != null) {  // 有图片验证码，需要传递
                    this.put("captcha_id", photoCodeId)
                    this.put("captcha_code", photoCode)
                }
            }.toString()

            // The JSON string is RSA-encoded with the activity as context, and only the encoded
            // string is handed to ApiUtils.
            val encodeParams = RSAUtils.rsaEncode(params, it)

            ApiUtils.getPhoneCodeForRegister(encodeParams, object : NetCallback<CommonResult> {
                override fun onSuccess(result: CommonResult) {
                    // Code 1 means the SMS was sent, 4000 means an image captcha is needed, and
                    // any other code shows the server's message.
                    when (result.code) {
                        1 -> {
                            loadingDialog?.dismissLoadingDialog()
                            activity?.let {
                                Toast.makeText(
                                    it,
                                    R.string.register_phone_code_success,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            codeHintText.visibility = View.VISIBLE
                            photoCodeView.visibility = View.GONE // 隐藏图片验证码布局
                            // The countdown starts only here, after a successful send, so failed
                            // requests leave the button available right away.
                            doTimeDown()
                        }

                        4000 -> { // 显示图片验证码
                            photoCodeView.visibility = View.VISIBLE
                            // This branch does not dismiss the loading dialog itself; getPhotoCode
                            // shows and then dismisses it. The user must then enter the captcha
                            // and tap get-code again.
                            getPhotoCode()
                        }

                        else -> {
                            loadingDialog?.dismissLoadingDialog()
                            activity?.let { Toast.makeText(it, result.message, Toast.LENGTH_SHORT).show() }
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

    private fun doTimeDown() {
        // The countdown starts at 60 and paints the button gray; the first tick runs one second
        // later.
        timeCount = 60
        getCodeText.text = "(${timeCount})秒后重新获取"
        getCodeText.setBackgroundResource(R.drawable.gray_btn_selector)
        runnable?.let {
            mHandler.postDelayed(it, 1000)
        }
    }

    // 获取图片验证码
    private fun getPhotoCode() {
        loadingDialog?.showLoadingDialog()
        ApiUtils.getPhotoCode(object : NetCallback<CommonResult> {
            override fun onSuccess(result: CommonResult) {
                loadingDialog?.dismissLoadingDialog()
                when (result.code) {
                    1 -> {
                        // data is read as a JSON object with string fields id and base64;
                        // JSONObject and getString throw JSONException if it is not one or if
                        // either key is missing.
                        result.data?.let {
                            val json = JSONObject(it)
                            photoCodeId = json.getString("id")
                            // The base64 field holds image bytes; BitmapFactory returns null when
                            // they cannot be decoded, and passing null leaves the image view
                            // empty.
                            Base64.decode(json.getString("base64"), Base64.DEFAULT).let { bytes ->
                                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                photoCodeImg.setImageBitmap(bitmap)
                            }
                        }
                    }

                    else -> {
                        activity?.let { Toast.makeText(it, result.message, Toast.LENGTH_SHORT).show() }
                    }
                }
            }

            override fun onFailure(msg: String) {
                loadingDialog?.dismissLoadingDialog()
                activity?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyed = true
    }

}
