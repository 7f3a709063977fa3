@file:JvmName("MainActivityKt")

package com.gc.client

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.gc.client.ui.theme.GCClientTheme

@Composable
fun Greeting(name: String) {
    Text(text = "Hello $name!")
}

/**
 * Rendered only by the IDE preview tooling, showing "Hello Android!" inside the app theme.
 */
@Preview(showBackground = true)
@Composable
fun DefaultPreview() {
    GCClientTheme {
        Greeting("Android")
    }
}
