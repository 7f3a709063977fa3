package com.gc.client

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

/** A finger's tap: unlike performClick, it does nothing on a view that is not clickable. */
fun View.tap() {
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
    shadowOf(Looper.getMainLooper()).idle()
}

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.text(id: Int) = window.decorView.text(id)

fun Activity.shows(id: Int) = findViewById<View>(id).isShown

fun toast(id: Int) = assertEquals(RuntimeEnvironment.getApplication().getString(id), ShadowToast.getTextOfLatestToast())

/** A private field of the app, for what the screen does not show. */
fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/** The title of the document dialog (HtmlInfoDialog) once the stand-in's document has arrived. */
fun dialogTitle(): String {
    await { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.dialog_html_info_title)?.text?.isNotEmpty() == true }
    return ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_html_info_title).text.toString()
}
