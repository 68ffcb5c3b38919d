/*
 * Tests the first-run path through the launcher against a stub server. Consent comes first, then
 * the subject picker is opened for a result, and then the main screen. The subject result is
 * handed back to the launcher by hand, and every start is read from the launcher's shadow. The
 * first test also walks all five main tabs. It then checks that a second launch skips the consent
 * dialog and goes straight to the main screen. Refusing consent must close the launcher without
 * starting anything.
 */
package com.solrarel.ui.launcher

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.solrarel.R
import com.solrarel.startStubServer
import com.solrarel.texts
import com.solrarel.ui.main.MainActivity
import com.solrarel.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    private val server = startStubServer()

    @After
    fun stop() = server.stop()

    /**
     * The cast fails if the latest dialog is not an AlertDialog.
     */
    private fun consent(which: Int) =
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()

    @Test
    fun firstRunAsksConsentThenSubjectThenOpensMainWithItsTabs() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        consent(DialogInterface.BUTTON_POSITIVE)
        // The picker is started after the consent click is handled, so the test polls until a
        // start for result is queued.
        waitUntil { shadowOf(launcher).peekNextStartedActivityForResult() != null }
        val subjectIntent = shadowOf(launcher).nextStartedActivityForResult.intent
        val subject = Robolectric.buildActivity(SetSubjectActivity::class.java, subjectIntent).setup().get()
        // Subjects arrive from the server, so the test waits until 物理 is shown. It then clicks
        // that text's parent, its row.
        waitUntil { subject.window.decorView.texts().any { it.text == "物理" } }
        (subject.window.decorView.texts().first { it.text == "物理" }.parent as View).performClick()
        waitUntil { subject.isFinishing }
        // Only the result code is passed back. The launcher must react by starting MainActivity
        // and finishing.
        shadowOf(launcher).receiveResult(subjectIntent, shadowOf(subject).resultCode, null)
        waitUntil { shadowOf(launcher).peekNextStartedActivity() != null }
        val mainIntent = shadowOf(launcher).nextStartedActivity
        assertEquals(MainActivity::class.java.name, mainIntent.component!!.className)
        assertTrue(launcher.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup().get()
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(0, pager.currentItem)
        val tabs = main.findViewById<ViewGroup>(R.id.bottomTabView)
        // For each of the five tab views, a click must move the pager to that index. The test then
        // waits until that page is resumed and has a view.
        for (i in 0 until 5) {
            tabs.getChildAt(i).performClick()
            waitUntil { pager.currentItem == i }
            val page = (pager.adapter as FragmentPagerAdapter).getItem(i)
            waitUntil { page.isResumed && page.view != null }
        }

        // A second start goes straight to the main screen.
        val consentDialog = ShadowDialog.getLatestDialog()
        val again = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // No new dialog appears, so consent was stored by the first run.
        assertSame(consentDialog, ShadowDialog.getLatestDialog())
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun denyingConsentClosesTheApp() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // The negative button must finish the launcher. The null check shows nothing was started.
        consent(DialogInterface.BUTTON_NEGATIVE)
        waitUntil { launcher.isFinishing }
        assertNull(shadowOf(launcher).nextStartedActivity)
    }
}
