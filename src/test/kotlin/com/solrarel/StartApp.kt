package com.solrarel

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.solrarel.ui.launcher.LauncherActivity
import com.solrarel.ui.launcher.SetSubjectActivity
import com.solrarel.ui.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The README's start command: starts the app at its launcher under Robolectric against the stub
 * server, as a first run: prints what each screen shows while it agrees to the terms and picks
 * the first subject, then saves a picture of the main screen to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private fun show(name: String, screen: View) {
        // Waits, up to ten seconds, until what the screen shows stops changing for a second.
        var last = emptyList<CharSequence>()
        var stableSince = System.currentTimeMillis()
        runCatching {
            waitUntil {
                val now = screen.texts().map { it.text.toString() }
                if (now != last) stableSince = System.currentTimeMillis()
                last = now
                System.currentTimeMillis() - stableSince > 1_000
            }
        }
        println("== $name")
        screen.texts().forEach { if (it.text.isNotBlank()) println(it.text) }
    }

    @Test
    fun start() {
        val server = startStubServer()
        try {
            val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.let {
                show("Consent", it.window!!.decorView)
                it.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                waitUntil { shadowOf(launcher).peekNextStartedActivityForResult() != null }
            }
            shadowOf(launcher).nextStartedActivityForResult?.let { started ->
                val subject = Robolectric.buildActivity(SetSubjectActivity::class.java, started.intent).setup().get()
                show("SetSubjectActivity", subject.window.decorView)
                (subject.window.decorView.texts().first().parent as View).performClick()
                waitUntil { subject.isFinishing }
                shadowOf(launcher).receiveResult(started.intent, shadowOf(subject).resultCode, null)
            }
            waitUntil { shadowOf(launcher).peekNextStartedActivity() != null }
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
            val screen = main.window.decorView
            show(main.javaClass.simpleName, screen)
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            server.stop()
        }
    }
}
