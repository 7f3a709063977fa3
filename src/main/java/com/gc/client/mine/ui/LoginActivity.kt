/*
 * Hosts both a phone/password login panel and a three-step registration flow, and shows one at a
 * time. The showLoginView flag records which panel is visible, and the right-hand text toggles
 * between them. The three registration steps are fragments stacked in one container. Their
 * callbacks copy entered values into the shared msgInfo record, move between steps and finally
 * pass msgInfo to the presenter. The presenter, created in initData after initView has built the
 * views, reports back through the LoginView methods: toasts, the loading dialog, switching login
 * to its code stage, and success handlers that finish this activity.
 */
package com.gc.client.mine.ui

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.gc.client.R
import com.gc.client.common.BaseActivity
import com.gc.client.mine.contract.LoginContract
import com.gc.client.mine.entity.RegisterMsgEntity
import com.gc.client.mine.presenter.LoginPresenterImpl
import com.gc.client.mine.widget.RegisterStepView
import com.gc.client.util.widget.LoadingDialog

class LoginActivity : BaseActivity() ,LoginContract.LoginView{

    private lateinit var loginView : View
    private lateinit var registerView: View
    private lateinit var registerStepView: RegisterStepView
    private lateinit var stepContainerView: View
    private lateinit var step1View : View
    private lateinit var step3View : View
    private lateinit var leftText : TextView
    private lateinit var rightText: TextView
    private lateinit var descText : TextView
    private lateinit var phoneEdit:EditText
    private lateinit var pwdEdit: EditText
    private lateinit var codeEdit: EditText
    /**
     * True while the login panel is shown. The right-hand text click reads it to decide which
     * panel to switch to.
     */
    private var showLoginView = true
    /**
     * Created in initData and registered as a lifecycle observer. The code-step callback calls it,
     * so it must exist before the user can reach the last registration step.
     */
    private lateinit var presenter: LoginPresenterImpl
    private lateinit var loadingDialog: LoadingDialog

    private lateinit var registerInfoFragment: RegisterInfoFragment
    private lateinit var registerPwdFragment: RegisterPwdFragment
    private lateinit var registerCodeFragment: RegisterCodeFragment
    /**
     * One registration record shared by all steps. Step one fills name, phone, id type and id,
     * step two the password, and step three the phone code. The same instance is given to the code
     * fragment, so that fragment sees the fields that earlier steps filled in.
     */
    private val msgInfo = RegisterMsgEntity()

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    override fun initView() {
        leftText = findViewById(R.id.login_left_text)
        rightText = findViewById(R.id.login_right_text)
        descText = findViewById(R.id.login_desc)
        loginView = findViewById(R.id.login_login_view)
        registerView = findViewById(R.id.login_register_view)
        stepContainerView = findViewById(R.id.register_step_container)
        registerStepView = findViewById(R.id.register_step_view)
        phoneEdit = findViewById(R.id.login_phone_edit)
        pwdEdit = findViewById(R.id.login_pwd_edit)
        codeEdit = findViewById(R.id.login_step3_code_edit)
        registerStepView = findViewById(R.id.register_step_view)
        step1View = findViewById(R.id.login_login_view_step1)
        step3View = findViewById(R.id.login_login_view_step3)
        loadingDialog = LoadingDialog(this)
        registerInfoFragment = RegisterInfoFragment {
            msgInfo.name = it.name
            msgInfo.phone = it.phone
            msgInfo.idType = it.idType
            msgInfo.id = it.id
            Log.e("TAG", "initView:phone1 = ${msgInfo.phone} phone2 = ${it.phone} " )
            showSetPwdFragment()
        }
        // Action 0 means next: it stores the password when it is non-null and moves to the code
        // step. With a null password it still advances and keeps the earlier value. Any other
        // action goes back to the info step.
        registerPwdFragment = RegisterPwdFragment{ pwd, action ->
            if (action == 0){
                pwd?.let {
                    msgInfo.pwd = it
                }
                showGetCodeFragment()
            } else {
                showRegisterInfoFragment()
            }
        }
        // Action 0 with a non-null code stores the code and submits the registration. Action 0
        // with a null code does nothing. Any other action returns to the password step.
        registerCodeFragment = RegisterCodeFragment(msgInfo){ code, action ->
            if (action == 0) {
                code?.run {
                    msgInfo.phoneCode = this
                    presenter.doRegister(msgInfo)
                }
            } else {
                showSetPwdFragment()
            }
        }
        // All three fragments are added once and afterwards only shown or hidden, so entered text
        // survives moving between steps. Only the info step starts visible. Steps that the system
        // brought back after a restore are replaced.
        supportFragmentManager.beginTransaction()
            .apply { supportFragmentManager.fragments.forEach { remove(it) } }
            .add(R.id.register_step_container, registerInfoFragment)
            .add(R.id.register_step_container, registerPwdFragment)
            .add(R.id.register_step_container, registerCodeFragment)
            .hide(registerPwdFragment)
            .hide(registerCodeFragment)
            .commit()
    }

    override fun initData() {
        presenter = LoginPresenterImpl(this, applicationContext)
        lifecycle.addObserver(presenter)
        // An extra "type" equal to 1 opens the screen on registration. A missing extra or any
        // other value keeps the login panel.
        val actionType = intent.getIntExtra("type", 0)
        if (actionType == 1) {
            showRegisterView()
        }
    }

    private fun showRegisterInfoFragment() {
        // The step numbers passed to changeStep are 1, 2 and 3 for the info, password and code
        // steps.
        registerStepView.changeStep(1)
        supportFragmentManager
            .beginTransaction()
            .hide(registerPwdFragment)
            .show(registerInfoFragment)
            .commit()
    }

    private fun showGetCodeFragment() {
        registerStepView.changeStep(3)
        supportFragmentManager
            .beginTransaction()
            .hide(registerPwdFragment)
            .show(registerCodeFragment)
            .commit()
    }

    private fun showSetPwdFragment(){
        registerStepView.changeStep(2)
        supportFragmentManager
            .beginTransaction()
            .hide(registerInfoFragment)
            .show(registerPwdFragment)
            .hide(registerCodeFragment)
            .commit()
    }

    /**
     * One click handler shared by several views, chosen by view id. Ids not listed here are
     * ignored.
     */
    fun click(v:View){
        when(v.id){
            R.id.login_right_text->{
                if(showLoginView){
                    showRegisterView()
                }else{
                    showLoginView()
                }
            }
            R.id.login_login_btn->{
                doLogin()
            }
            R.id.login_forget_pwd->{
                val intent = Intent(this, ResetPwdActivity::class.java)
                startActivity(intent)
            }
            R.id.login_login_btn_step3 -> {
                doLoginWithCode()
            }
        }
    }

    /**
     * Returning to login also resets it to its first stage, with the password form visible and the
     * code form hidden.
     */
    private fun showLoginView(){
        showLoginView = true
        leftText.setText(R.string.login)
        rightText.setText(R.string.register)
        descText.setText(R.string.login_desc)
        loginView.visibility = View.VISIBLE
        registerView.visibility = View.GONE
        step1View.visibility = View.VISIBLE
        step3View.visibility = View.GONE
    }

    /**
     * The step1 and step3 sub-views are left as they were. Only showLoginView resets them.
     */
    private fun showRegisterView(){
        showLoginView = false
        leftText.setText(R.string.register)
        rightText.setText(R.string.login)
        descText.setText(R.string.register_desc)
        loginView.visibility = View.GONE
        registerView.visibility = View.VISIBLE
    }

    private fun doLogin(){
        val phone = phoneEdit.text.toString()
        val pwd = pwdEdit.text.toString()
        // These checks fail silently: a phone shorter than 11 characters or a password shorter
        // than 6 returns with no message. Only length is checked, not the content. The stored
        // memberHash and an empty code are then passed to the presenter.
        if(phone.length<11){return}
        if(pwd.length<6){return}
        val memberHash = SharedPreferencesUtils.getString(this, "memberHash")
        presenter.doLogin(phone, pwd, memberHash, "")
    }

    /**
     * Second login stage. It applies the same phone and password checks, and also needs a code of
     * at least 4 characters, which replaces the empty code that doLogin sends.
     */
    private fun doLoginWithCode(){
        val phone = phoneEdit.text.toString()
        val pwd = pwdEdit.text.toString()
        if(phone.length<11){return}
        if(pwd.length<6){return}
        val loginCode = codeEdit.text.toString()
        if(loginCode.length<4){
            Toast.makeText(applicationContext,R.string.register_card_id, Toast.LENGTH_SHORT).show()
            return
        }
        val memberHash = SharedPreferencesUtils.getString(this, "memberHash")
        presenter.doLogin(phone, pwd, memberHash, loginCode)
    }

    override fun showToast(msg: String) {
        Toast.makeText(applicationContext, msg,Toast.LENGTH_SHORT).show()
    }

    override fun showLoadingDialog() {
        loadingDialog.showLoadingDialog()
    }

    override fun dismissLoadingDialog() {
        loadingDialog.dismissLoadingDialog()
    }

    /**
     * Opens the success screen with a fixed title and message, then closes this activity so it
     * does not stay on the back stack.
     */
    override fun registerSuccessHandle() {
        SuccessActivity.startSuccessActivity(
            "注册成功",
            "您已注册成功，页面会自动跳转",
            this
        )
        finish()
    }

    /**
     * Login success only closes this screen and does not start any other screen.
     */
    override fun loginSuccessHandle() {
        finish()
    }

    /**
     * The presenter calls this to move the login panel to its code stage. The step3 button then
     * runs doLoginWithCode.
     */
    override fun showLoginStep3View() {
        step1View.visibility = View.GONE
        step3View.visibility = View.VISIBLE
    }

}
