/*
 * Blends two packed ARGB colors by moving each 8-bit channel from fromColor toward toColor by
 * ratio.
 */
package app.graphics.color

object ColorUtils {

    fun blendColor(ratio: Float, fromColor: Int, toColor: Int): Int {
        // Each shift and mask takes one 8-bit channel out of the 32-bit ARGB int.
        val a0: Int = (fromColor shr 24) and 0xFF
        val r0: Int = (fromColor shr 16) and 0xFF
        val g0: Int = (fromColor shr 8) and 0xFF
        val b0: Int = fromColor and 0xFF

        val a1: Int = (toColor shr 24) and 0xFF
        val r1: Int = (toColor shr 16) and 0xFF
        val g1: Int = (toColor shr 8) and 0xFF
        val b1: Int = toColor and 0xFF

        /**
         * 按ratio对每个通道在fromColor与toColor之间做线性插值
         */
        return a0 + (
            (a1 - a0) * ratio
        ).toInt() shl 24 or (r0 + (
            (r1 - r0) * ratio
        ).toInt() shl 16) or (g0 + (
            (g1 - g0) * ratio
        ).toInt() shl 8) or (b0 + (ratio * (b1 - b0)).toInt())
    }
}
