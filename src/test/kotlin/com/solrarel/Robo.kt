package com.solrarel

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.http.ApiClients
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** Starts a fresh stub server and points the app's server setting at it. */
fun startStubServer(): StubServer =
    StubServer().start().also { System.setProperty(ApiClients.SERVER_PROPERTY, it.url) }

/** A session kept from an earlier login of a seed user, as a later start of the app finds it. */
fun StubServer.keepSession(phone: String = "13800000000") = read {
    val user = userByPhone(phone)!!
    UserSession.saveToken(login(user))
    UserSession.savePhone(phone)
    UserSession.saveUserId(user.id)
}

/** Runs the main looper until [done] holds, while the stub server answers on its own threads. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The shown TextViews under [view], in order. */
fun View.texts(): List<TextView> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(this)
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** Builds and shows the activity that [from] started last, which must be a [type]. */
fun <T : Activity> startedBy(from: Activity, type: Class<T>): T {
    val intent = shadowOf(from).nextStartedActivity
    check(intent.component?.className == type.name) { "started ${intent.component}" }
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Clicks the shown text [text] under this view, or the nearest view above it that takes clicks (its row). */
fun View.tap(text: String) {
    var view: View = texts().first { it.text.toString() == text }
    while (!view.hasOnClickListeners()) view = view.parent as View
    view.performClick()
}
