/*
 * Checks the promotions screen as reached from the main screen. SignedInBackend serves a signed-in
 * account with one added promotion, and fromMainScreen supplies the intent that the IvActivity
 * button sends. Clicking the promotion's row must copy its prefix plus the account's userCommand
 * to the clipboard and show a MaterialDialog whose tv_pay_finish button starts an ACTION_VIEW
 * intent for the promotion's link. The backend is stopped in finally, so a failed assertion
 * doesn't leave it running.
 */
package com.galdalio.clash.act

import android.content.ClipboardManager
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.galdalio.clash.R
import com.galdalio.clash.act.SignedInBackend.Companion.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The promotions screen as the main screen opens it; a promotion's link copied and opened. */
@RunWith(RobolectricTestRunner::class)
class ActivityActivityTest {

    @Test
    fun promotionListedAndLinkCopied() {
        val backend = SignedInBackend("88002468")
        try {
            backend.server.addPromotion("Invite friends", "Share your link", "https://invite.example/join", "Join me: ", null)
            val act = Robolectric.buildActivity(ActivityActivity::class.java,
                backend.fromMainScreen(R.id.IvActivity)).setup().get()
            val list = act.findViewById<RecyclerView>(R.id.rv_expenses_record)
            // The list fills only after the server answers, so await polls the child rows until
            // one carries the promotion's title.
            val row = await {
                (0 until list.childCount).map { list.getChildAt(it) }
                    .firstOrNull { it.findViewById<TextView>(R.id.tv_act_title)?.text == "Invite friends" }
            }

            row.performClick()
            val clipboard = backend.app.getSystemService(ClipboardManager::class.java)
            // The expected clip is built from the server's own record of the user, so it doesn't
            // depend on how the command is generated.
            val command = backend.server.user("88002468").userCommand
            assertEquals("Join me: $command", clipboard.primaryClip!!.getItemAt(0).text.toString())

            val dialog = await { ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().lastOrNull { it.isShowing } }
            dialog.findViewById<TextView>(R.id.tv_pay_finish).performClick()
            val opened = shadowOf(act).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://invite.example/join", opened.dataString)
        } finally {
            backend.stop()
        }
    }
}
