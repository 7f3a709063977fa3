/*
 * Shows a data-binding layout backed by a User built in onCreate, and changeFirstName updates that
 * user's observable last name so bound views refresh. The Compose Greeting and its preview are
 * separate from the activity.
 */
package com.gc.client

import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import androidx.databinding.DataBindingUtil
import com.gc.client.databinding.LayoutMainActivityBinding
import com.gc.client.entity.User
import com.gc.client.ui.theme.GCClientTheme

class MainActivity : ComponentActivity() {

    lateinit var user: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = DataBindingUtil.setContentView<LayoutMainActivityBinding>(this, R.layout.layout_main_activity)

        // Both names are set before binding.user is assigned, so the first bind already reads
        // them.
        user = User(21)
        user.firstName = "FirstName"
        user.lastName.set("LastName")

        binding.user = user

    }

    fun changeFirstName(v: View) {
        user.lastName.set("Test")
    }
}

@Composable
fun Greeting(name: String) {
    Text(text = "Hello $name!")
}

@Preview(showBackground = true)
@Composable
fun DefaultPreview() {
    GCClientTheme {
        Greeting("Android")
    }
}
