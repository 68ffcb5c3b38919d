// Stand-in for CameraX's CameraX (androidx.camera.core, pre-1.0 API, used by
// app.scan.ScanFragment). No camera is driven here: binding ties the use cases to the lifecycle,
// and when it starts each Preview hands out its (empty) output surface. The device side is
// [see]: what is held before the camera reaches each started ImageAnalysis as a frame.
package androidx.camera.core

import android.graphics.Bitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

object CameraX {
    enum class LensFacing {
        BACK
    }

    private val started = LinkedHashSet<UseCase>()

    fun bindToLifecycle(owner: LifecycleOwner, vararg useCases: UseCase) {
        owner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_START) useCases.forEach { started += it; it.onStarted() }
                if (event == Lifecycle.Event.ON_STOP) started -= useCases.toSet()
                if (event == Lifecycle.Event.ON_DESTROY) source.lifecycle.removeObserver(this)
            }
        })
    }

    /** Device side: the camera sees [picture]; each started ImageAnalysis gets it as one YUV_420_888 frame. */
    fun see(picture: Bitmap) = started.filterIsInstance<ImageAnalysis>().forEach { it.deliver(YuvFrame(picture)) }
}
