// Stand-in for CameraX's ImageProxy (androidx.camera.core, used by
// app.scan.QrCodeAnalyzer): a camera frame, with the members the analyzer reads.
package androidx.camera.core

import java.nio.ByteBuffer

interface ImageProxy {
    val format: Int
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>

    interface PlaneProxy {
        val buffer: ByteBuffer
    }
}
