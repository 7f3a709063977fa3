/*
 * Drives the member list and card screens under Robolectric against StandIn, and checks both what
 * the screens show and what the server ends up holding. Each test starts StandIn, logs out in
 * setUp and then registers a fresh member. addRelative and boundCards call ApiUtils directly and
 * block with await until their callback fires, so a screen is opened only after the data it loads
 * exists. The card tests share two helpers: cardScreenWithRelativePicked leaves CardActivity with
 * the single relative selected, and addCardDialog opens the add-card dialog once camera permission
 * is granted.
 */
package com.gc.client.mine.ui

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gc.client.Member
import com.gc.client.R
import com.gc.client.StandIn
import com.gc.client.await
import com.gc.client.callback
import com.gc.client.click
import com.gc.client.dialogTitle
import com.gc.client.mine.entity.UserEntity
import com.gc.client.mine.widget.camera.CaptureActivity
import com.gc.client.shows
import com.gc.client.text
import com.gc.client.toast
import com.gc.client.type
import com.gc.client.util.api.ApiUtils
import com.gc.client.util.api.TokenHelper
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The relatives (members) of an account, and the medical card bound for one of them. */
@RunWith(RobolectricTestRunner::class)
class MemberCardTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.start()
        // Logging out first keeps a session from an earlier test out of this one; each test
        // registers its own member afterwards.
        TokenHelper.doLogout(context)
    }

    /** Adds a relative of the logged-in member at the stand-in. */
    private fun addRelative(name: String, passport: String) {
        var done = false
        // The mobile comes from a new Member instance. Type code "3" is the one
        // UserInfoActivityTest saves after picking 护照 (passport) at index 2 of the type list.
        val user = UserEntity().apply { this.name = name; mobile = Member().mobile; idtypecode = "3"; idnumber = passport }
        // done flips only inside the callback, and await polls it, so the helper returns after the
        // server has answered; the assertion inside fails the test unless code is 1.
        ApiUtils.addMember(user, callback { assertEquals(it.message, 1, it.code); done = true })
        await { done }
    }

    @Test
    fun listsTheRelativesAddsTheFifthAfterConfirmingThenHidesTheForm() {
        Member().register(context)
        // Adding four relatives gives itemCount 6 and the fifth gives 7, so each relative adds
        // exactly one item and position 6 is the last one.
        for (i in 1..4) addRelative("亲属$i", "E000000$i")
        val members = Robolectric.buildActivity(MemberActivity::class.java).setup().get()
        val list = members.findViewById<RecyclerView>(R.id.member_recycler_view)
        // The count alone is not enough, because the row views must also be bound before their
        // text can be read.
        await { list.adapter!!.itemCount == 6 && members.findViewById<View>(R.id.member_item_patient_name) != null }
        assertEquals("亲属1", members.text(R.id.member_item_patient_name))
        assertEquals(context.getString(R.string.member_add_hint), members.text(R.id.member_header_title_text))

        members.type(R.id.member_header_name_edit, "王五")
        members.type(R.id.member_header_phone_edit, Member().mobile)
        members.type(R.id.member_header_id_edit, "E12345")
        // With the default document type still selected, E12345 is refused with
        // register_card_no_err.
        members.click(R.id.member_header_add)
        toast(R.string.register_card_no_err)
        members.click(R.id.member_header_card_text)
        // Index 2 picks the passport type; E12345 then passes, just as type 3 accepts E1234 in
        // UtilsTest.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        members.click(R.id.member_header_add)
        // The add goes through a confirmation dialog whose content names the chosen type, and only
        // its ensure button goes on to add the relative.
        val confirm = ShadowDialog.getLatestDialog()
        assertEquals(context.getString(R.string.member_add_ensure), confirm.findViewById<TextView>(R.id.dialog_info_title).text.toString())
        assertTrue(confirm.findViewById<TextView>(R.id.dialog_info_content).text.contains("护照"))
        confirm.findViewById<View>(R.id.dialog_info_ensure).performClick()
        await { list.adapter!!.itemCount == 7 }
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast())
        // After the fifth relative the header switches to member_full_hint and the input form is
        // hidden, so adding stops at five relatives.
        await { members.text(R.id.member_header_title_text) == context.getString(R.string.member_full_hint) }
        assertEquals(View.GONE, members.findViewById<View>(R.id.member_header_input_view).visibility)

        // Scrolling to position 6 gets the last item bound so its bottom info view can be found
        // and clicked.
        list.scrollToPosition(6)
        await { members.findViewById<View>(R.id.member_bottom_info_view) != null }
        members.click(R.id.member_bottom_info_view)
        assertEquals("就诊人说明", dialogTitle())
    }

    /** The card screen of a member with one relative, the relative picked. */
    private fun cardScreenWithRelativePicked(): CardActivity {
        Member().register(context)
        addRelative("李四", "E7654321")
        val card = Robolectric.buildActivity(CardActivity::class.java).setup().get()
        // The member check view only exists once the member list has loaded from the server.
        await { card.findViewById<View>(R.id.card_member_check_view) != null }
        card.click(R.id.card_header_arrow)
        assertTrue(card.shows(R.id.card_header_member_view))
        // Only one relative exists, and the card later bound under 李四 shows that this first check
        // view is that relative.
        card.click(R.id.card_member_check_view)
        return card
    }

    /**
     * The caller must grant camera permission first; without it the click only requests the
     * permission and no dialog appears, as the first card test checks.
     */
    private fun CardActivity.addCardDialog(): Dialog {
        click(R.id.card_header_next_text)
        return ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    }

    /** The cards bound at the stand-in, as number/name of the member. */
    private fun boundCards(): String {
        var cards: String? = null
        ApiUtils.getCardList(callback { cards = it.data })
        await { cards != null }
        // Each card becomes "cardno/name" and joinToString's default ", " joins them, so one card
        // bound for 李四 reads "A12345678/李四".
        return JSONArray(cards).let { a -> (0 until a.length()).joinToString { a.getJSONObject(it).run { getString("cardno") + "/" + getString("name") } } }
    }

    @Test
    fun cardAsksForTheCameraThenBindsATypedNumberForThePickedMember() {
        val card = cardScreenWithRelativePicked()
        card.click(R.id.card_header_next_text)
        // Without permission, the click requests only CAMERA and opens no dialog.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(card).lastRequestedPermission.requestedPermissions.toList())
        assertNull(ShadowDialog.getLatestDialog())

        shadowOf(card.application).grantPermissions(Manifest.permission.CAMERA)
        val dialog = card.addCardDialog()
        dialog.findViewById<EditText>(R.id.add_card_number_edit).setText("A1234567")
        dialog.findViewById<View>(R.id.add_card_commit_text).performClick()
        // A1234567 (8 characters) leaves the dialog open, while A12345678 (9 characters) goes
        // through on the next commit.
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.add_card_number_edit).setText("A12345678")
        dialog.findViewById<View>(R.id.add_card_commit_text).performClick()
        await { ShadowToast.getTextOfLatestToast() == "添加成功" }
        assertEquals("A12345678/李四", boundCards())
    }

    @Test
    fun aScannedCardCodeBindsTheSameWay() {
        val card = cardScreenWithRelativePicked()
        shadowOf(card.application).grantPermissions(Manifest.permission.CAMERA)
        // Each scan opens a new add-card dialog and starts CaptureActivity for a result. It then
        // hands the code back in the codedContent extra of a RESULT_OK result.
        fun scan(code: String) {
            card.addCardDialog().findViewById<View>(R.id.add_card_scan).performClick()
            val capture = shadowOf(card).nextStartedActivityForResult
            assertEquals(CaptureActivity::class.java.name, capture.intent.component!!.className)
            shadowOf(card).receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra("codedContent", code))
        }
        scan("ABCDEFGHI")
        // ABCDEFGHI is as long as the accepted B87654321, so this refusal does not come from
        // length alone.
        toast(R.string.invalid_card_no)
        scan("B87654321")
        await { ShadowToast.getTextOfLatestToast() == "添加成功" }
        assertEquals("B87654321/李四", boundCards())
    }
}
