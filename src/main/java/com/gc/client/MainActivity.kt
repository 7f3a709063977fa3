package com.gc.client

import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.databinding.DataBindingUtil
import com.gc.client.databinding.LayoutMainActivityBinding
import com.gc.client.entity.User

class MainActivity : ComponentActivity() {

    /**
     * Set in onCreate; calling changeFirstName before onCreate has run would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var user: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = DataBindingUtil.setContentView<LayoutMainActivityBinding>(this, R.layout.layout_main_activity)

        user = User(21)
        // firstName is a plain property, so it must be assigned before binding.user for the first
        // bind to show it.
        user.firstName = "FirstName"
        // lastName is an ObservableField, so set calls made after binding update the view.
        user.lastName.set("LastName")

        binding.user = user

    }

    fun changeFirstName(v: View) {
        user.lastName.set("Test")
    }
}
