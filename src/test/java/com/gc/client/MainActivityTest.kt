/*
 * Robolectric tests of MainActivity. One test checks that the data binding shows the user's names
 * and follows a change to lastName. The other checks that DefaultPreview composes the greeting
 * "Hello Android!". Each check runs the main looper through await until the expected text appears.
 */
package com.gc.client

import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own activity, taken
     * through setup to the resumed state.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun bindingShowsTheUserAndFollowsTheLastName() {
        // Bindings are applied on a later frame, not at setup, so the test runs the looper until
        // the text appears.
        await { activity.findViewById<TextView>(R.id.main_last_name).text == "LastName" }
        assertEquals("FirstName", activity.findViewById<TextView>(R.id.main_first_name).text)
        // The button is expected to set lastName to "Test", which the binding observes through
        // updateRegistration.
        activity.findViewById<TextView>(R.id.main_change_button).performClick()
        await { activity.findViewById<TextView>(R.id.main_last_name).text == "Test" }
    }

    @Test
    fun previewGreetsAndroid() {
        val view = ComposeView(activity).apply { setContent { DefaultPreview() } }
        activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // ComposeView adds its own child only once composition starts.
        await { view.childCount > 0 }
        // Collects the Text semantics of a node and of all its descendants, depth first.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + node.children.flatMap(::texts)
        // The child is the Compose root, and ViewRootForTest exposes its semantics tree.
        await { texts((view.getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode).contains("Hello Android!") }
    }
}
