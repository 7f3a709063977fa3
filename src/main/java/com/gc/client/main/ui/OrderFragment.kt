/*
 * Shows a panel of order options and reports which one was tapped. Every option view shares this
 * fragment as its click listener, and onClick turns the tapped view's id into an integer type.
 * That type goes to the callback given in the constructor, which decides what happens next.
 */
package com.gc.client.main.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.gc.client.R

class OrderFragment(private val callback: OrderFragmentCallback) : Fragment(), View.OnClickListener {
    private lateinit var phoneView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = LayoutInflater.from(activity).inflate(R.layout.layout_fragment_order, container, false)
        phoneView = view.findViewById(R.id.order_phone_call)
        phoneView.setOnClickListener(this)
        // The root view also gets the listener, but onClick has no branch for its id, so tapping
        // it reports nothing.
        view.findViewById<View>(R.id.order_root_view).setOnClickListener(this)
        view.findViewById<View>(R.id.order_self_help).setOnClickListener(this)
        view.findViewById<View>(R.id.order_skin_project1).setOnClickListener(this)
        view.findViewById<View>(R.id.order_skin_project2).setOnClickListener(this)
        view.findViewById<View>(R.id.order_skin_project3).setOnClickListener(this)
        return view
    }

    override fun onClick(v: View?) {
        // Codes are self help 0, phone call 1, and the three skin projects 2, 3 and 4; any other
        // id, or a null view, matches no branch and makes no call.
        when(v?.id) {
            R.id.order_self_help -> {
                callback.onOrderDismissRequire(0)
            }

            R.id.order_phone_call -> {
                callback.onOrderDismissRequire(1)
            }

            R.id.order_skin_project1 -> {
                callback.onOrderDismissRequire(2)
            }

            R.id.order_skin_project2 -> {
                callback.onOrderDismissRequire(3)
            }

            R.id.order_skin_project3 -> {
                callback.onOrderDismissRequire(4)
            }
        }
    }

    interface OrderFragmentCallback {
        fun onOrderDismissRequire(type: Int)
    }
}
