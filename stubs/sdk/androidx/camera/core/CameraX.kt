// Stand-in for CameraX's CameraX (androidx.camera.core, pre-1.0 API, imported as c.f.b.l0 by
// app.scan.ScanFragment). No camera is driven here: binding ties the use cases to the lifecycle,
// and when it starts each Preview hands out its (empty) output surface; no frames ever come, so an
// ImageAnalysis analyzer is never called.
package androidx.camera.core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

object CameraX {
    enum class LensFacing {
        BACK
    }

    fun bindToLifecycle(owner: LifecycleOwner, vararg useCases: UseCase) {
        owner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_START) useCases.forEach { it.onStarted() }
                if (event == Lifecycle.Event.ON_DESTROY) source.lifecycle.removeObserver(this)
            }
        })
    }
}
