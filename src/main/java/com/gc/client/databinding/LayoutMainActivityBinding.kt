package com.gc.client.databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.gc.client.R
import com.gc.client.entity.User

/**
 * The binding of layout_main_activity, written by hand as the data-binding compiler would make it
 * (it does not run in this build): it shows user.firstName and user.lastName, and observes lastName.
 */
class LayoutMainActivityBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 1) {
    private val firstNameText: TextView = root.findViewById(R.id.main_first_name)
    private val lastNameText: TextView = root.findViewById(R.id.main_last_name)
    private var dirty = false

    var user: User? = null
        set(value) {
            field = value
            invalidateAll()
        }

    init {
        setRootTag(root)
        invalidateAll()
    }

    override fun invalidateAll() {
        dirty = true
        requestRebind()
    }

    override fun hasPendingBindings() = dirty

    override fun setVariable(variableId: Int, value: Any?) = false

    override fun onFieldChange(localFieldId: Int, obj: Any?, fieldId: Int): Boolean {
        dirty = true
        return true
    }

    override fun executeBindings() {
        dirty = false
        val current = user
        updateRegistration(0, current?.lastName)
        firstNameText.text = current?.firstName
        lastNameText.text = current?.lastName?.get()
    }
}
