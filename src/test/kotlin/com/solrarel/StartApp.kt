package com.solrarel

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.solrarel.ui.launcher.SetSubjectActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: runs the app's launcher screen under Robolectric against the stub
 * server, prints the text the screen shows and saves a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = startStubServer()
        try {
            val activity: Activity = Robolectric.buildActivity(SetSubjectActivity::class.java).setup().get()
            val screen = activity.window.decorView
            runCatching { waitUntil { screen.texts().size > 1 } }
            println("== ${activity.javaClass.simpleName}")
            screen.texts().forEach { println(it.text) }
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            server.stop()
        }
    }
}
