/*
 * Tests the subject picker on its own against a stub server. Picking a subject must store it, tell
 * the server and return OK. Going back must return CANCELED and store nothing. open waits until
 * the server's subject list is on screen before either test acts.
 */
package com.solrarel.ui.launcher

import android.app.Activity
import android.view.View
import app.api.data
import app.network.user.UserApi
import com.solrarel.AppNetwork
import com.solrarel.UserSession
import com.solrarel.startStubServer
import com.solrarel.texts
import com.solrarel.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetSubjectActivityTest {
    private val server = startStubServer()

    @After
    fun stop() = server.stop()

    private fun open(): Activity {
        val activity = Robolectric.buildActivity(SetSubjectActivity::class.java).setup().get()
        // The list comes from the server, so the picker is usable only once 英语 is shown.
        waitUntil { activity.window.decorView.texts().any { it.text == "英语" } }
        return activity
    }

    @Test
    fun tappingASubjectSavesItTellsTheServerAndReturnsOk() {
        // Logs the seed user in through the API, so the picker's request to the server is made
        // with a token.
        UserSession.saveToken(runBlocking { UserApi.login("13800000000", "123456").data() })
        val activity = open()

        (activity.window.decorView.texts().first { it.text == "英语" }.parent as View).performClick()
        waitUntil { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("英语", AppNetwork.getTypeName())
        val id = AppNetwork.getTypeId()
        // The id stored locally must equal the course type the server now returns for this user.
        assertEquals(id, runBlocking { UserApi.getCourseTypes().data() }.courseTypeId)
    }

    @Test
    fun backReturnsNoChoice() {
        val activity = open()
        activity.onBackPressed()

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // A type id of 0 means no subject was stored.
        assertEquals(0, AppNetwork.getTypeId())
    }
}
