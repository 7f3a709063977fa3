/*
 * Collects a password twice on one registration step and reports the outcome to the owning screen
 * through callback. onCreateView inflates the layout, wires both buttons to this fragment and
 * keeps the two inputs. onClick then validates the input and calls callback with either the
 * password and dir 0 for forward, or null and dir 1 for back.
 */
package com.gc.client.mine.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.gc.client.R

/**
 * 设置登录密码
 */
class RegisterPwdFragment(val callback: ((pwd: String?, dir: Int) -> Unit)) : Fragment(), View.OnClickListener {
    /** The system re-creates a fragment with no arguments after a restore; the screen adds its own. */
    constructor() : this({ _, _ -> })

    /**
     * Both inputs are set in onCreateView, which must run before onClick reads them.
     */
    private lateinit var pwdEdit: EditText
    private lateinit var pwdEnsureEdit: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = LayoutInflater.from(context)
                .inflate(R.layout.layout_fragment_register_step3, container, false)
        view.findViewById<TextView>(R.id.register_pwd_next).setOnClickListener(this)
        view.findViewById<TextView>(R.id.register_pwd_pre).setOnClickListener(this)
        pwdEdit = view.findViewById(R.id.register_pwd_edit)
        pwdEnsureEdit = view.findViewById(R.id.register_pwd_ensure_edit)
        return view
    }

    override fun onClick(v: View?) {
        v?.apply {
            when (id) {
                R.id.register_pwd_next -> {
                    // The text is not trimmed, so spaces count toward the six-character minimum
                    // and toward the match; "abc   " passes the length check.
                    val pwd = pwdEdit.text.toString()
                    val ensurePwd = pwdEnsureEdit.text.toString()
                    if (pwd.length < 6 || ensurePwd.length < 6) {
                        Toast.makeText(activity, R.string.pwd_too_short_hint, Toast.LENGTH_SHORT).show()
                        return
                    }
                    if (pwd != ensurePwd) {
                        Toast.makeText(activity, R.string.pwd_no_accordance_hint, Toast.LENGTH_SHORT).show()
                        return
                    }
                    callback.invoke(pwd, 0)
                }
                // Going back sends no password, so the receiver gets null with dir 1.
                R.id.register_pwd_pre -> callback.invoke(null, 1)
            }
        }
    }
}
