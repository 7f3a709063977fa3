/*
 * Shows a centered dialog that takes a card number by typing or hands off to scanning, and reports
 * either choice through AddCardDialogCallback after it dismisses itself. onCreate sizes the
 * dialog, binds the views and wires the handlers. The commit button's background shows whether the
 * typed length is exactly 9, while committing accepts any length of 9 or more.
 */
package com.gc.client.util.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.gc.client.R

class AddCardDialog(context: Context, private val callback: AddCardDialogCallback) : Dialog(context, R.style.dialog_info) {

    companion object {
        private const val TAG = "InfoDialog"
    }

    private lateinit var edit: EditText
    private lateinit var addText: TextView
    private lateinit var scanView : View


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e(TAG, "onCreate: ")
        val root = LayoutInflater.from(context).inflate(R.layout.layout_dialog_add_card, null)
        val dm = context.resources.displayMetrics
        val sWidth = dm.widthPixels
        // Leaves 20 dp on each side; for example, 1080 px at density 3 gives 1080 - 120 = 960 px.
        val dialogWidth = (sWidth - 40 * dm.density).toInt()
        root.minimumWidth = dialogWidth
        setContentView(root)
        window?.setGravity(Gravity.CENTER)
        // The root was inflated without a parent, so it gets its layout params from
        // setContentView; the width must be set after that call.
        root.layoutParams.width = dialogWidth

        edit = root.findViewById(R.id.add_card_number_edit)
        addText = root.findViewById(R.id.add_card_commit_text)
        scanView = root.findViewById(R.id.add_card_scan)
        addText.setOnClickListener {
            val cardNumber = edit.text.toString()
            // Input shorter than 9 characters is ignored, and the dialog stays open.
            if(cardNumber.length < 9) return@setOnClickListener
            dismiss()
            callback.addWithCardNo(cardNumber)
        }

        scanView.setOnClickListener {
            dismiss()
            callback.onScanClick()
        }

        edit.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Blue appears only at exactly 9 characters; every other length shows gray.
                if(edit.text.toString().length == 9){
                    addText.setBackgroundResource(R.drawable.blue_btn_selector)
                }else{
                    addText.setBackgroundResource(R.drawable.gray_btn_selector)
                }
            }

        })
    }

    interface AddCardDialogCallback{
        fun addWithCardNo(text : String)
        fun onScanClick()
    }
}
