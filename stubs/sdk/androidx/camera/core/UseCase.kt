// Stand-in for CameraX's UseCase (androidx.camera.core, the pre-1.0 API that app.scan.ScanFragment
// calls). The base of Preview
// and ImageAnalysis, as CameraX.bindToLifecycle takes them.
package androidx.camera.core

abstract class UseCase {
    /** Called by CameraX when the bound lifecycle starts. */
    internal open fun onStarted() {}
}
