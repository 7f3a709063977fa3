/*
 * Bottom-anchored, full-width dialog that shows a phone number and, on confirmation, opens the
 * dialer with it.
 */
package com.gc.client.util.widget

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView

import com.gc.client.R

class PhoneCallDialog(context: Context, val phone: String) : Dialog(context, R.style.dialog_info) {
    companion object {
        private val TAG = "InfoDialog"
    }

    private lateinit var cancelText: TextView
    private lateinit var ensureText: TextView
    private lateinit var phoneText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e(TAG, "onCreate: ")
        val view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_phone_call, null)
        val displayMetrics = context.resources.displayMetrics
        // Minimum width is the whole screen width, unlike the 40 dp inset used by LoginDialog.
        view.minimumWidth = displayMetrics.widthPixels
        setContentView(view)
        window?.setGravity(Gravity.BOTTOM)
        // Window enter and exit animations come from the AnimBottom style.
        window?.setWindowAnimations(R.style.AnimBottom)
        phoneText = view.findViewById(R.id.phone_call_phone)
        ensureText = view.findViewById(R.id.phone_call_ensure)
        cancelText = view.findViewById(R.id.phone_call_cancel)
        // Dismisses before starting the activity; ACTION_DIAL only puts the number into the dialer
        // and does not place the call, so no call permission is needed.
        ensureText.setOnClickListener {
            dismiss()
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:$phone")
            context.startActivity(intent)
        }
        cancelText.setOnClickListener {
            dismiss()
        }
        // The number is shown exactly as passed to the constructor.
        phoneText.text = phone
    }
}
