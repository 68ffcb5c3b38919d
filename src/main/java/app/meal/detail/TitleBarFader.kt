/*
 * Fades a detail screen's title bar as its collapsing header scrolls. The class listens for app
 * bar offset changes and turns each one into a 0-to-1 progress value. That value blends the bar
 * background from transparent to white and blends the title colour. It also cross-fades the back
 * and share icons from their circle versions to their dark versions. The fade is drawn into two
 * off-screen bitmaps that the views receive once at construction; each offset change redraws those
 * same bitmaps in place.
 */
package app.meal.detail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.widget.ImageView
import app.graphics.color.ColorUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.solrarel.R
import com.solrarel.view.TitleBarView
import kotlin.math.max

class TitleBarFader(
    private val context: Context,
    private val titleBarView: TitleBarView,
    private val shareButton: ImageView,
    private val collapsingToolbarLayout: CollapsingToolbarLayout
) : AppBarLayout.OnOffsetChangedListener {

    private val backCircleBitmap =
        BitmapFactory.decodeResource(context.resources, R.drawable.btn_back_circle)
    private val backDarkBitmap =
        BitmapFactory.decodeResource(context.resources, R.drawable.btn_back_dark)

    private val shareCircleBitmap =
        BitmapFactory.decodeResource(context.resources, R.drawable.btn_share_circle)
    private val shareDarkBitmap =
        BitmapFactory.decodeResource(context.resources, R.drawable.btn_share_dark)


    /**
     * Sized to the larger of each pair's width and height, so both icons fit when drawn centred.
     */
    private val backBlendBitmap = Bitmap.createBitmap(
        max(backCircleBitmap.width, backDarkBitmap.width),
        max(backCircleBitmap.height, backDarkBitmap.height),
        Bitmap.Config.ARGB_8888
    )
    private val shareBlendBitmap = Bitmap.createBitmap(
        max(shareCircleBitmap.width, shareDarkBitmap.width),
        max(shareCircleBitmap.height, shareDarkBitmap.height),
        Bitmap.Config.ARGB_8888
    )

    private val backCanvas = Canvas(backBlendBitmap).apply { drawColor(Color.TRANSPARENT) }
    private val shareCanvas = Canvas(shareBlendBitmap).apply { drawColor(Color.TRANSPARENT) }

    private val backPaint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }

    private val sharePaint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }

    /**
     * The views get the blend bitmaps here only once; later frames draw into these same bitmaps.
     */
    init {
        titleBarView.setBackIcon(backBlendBitmap)
        shareButton.setImageBitmap(shareBlendBitmap)
    }

    /**
     * Starts at -1 so the first callback with an offset of zero or more always draws.
     */
    private var lastOffset = -1f

    private fun crossFade(
        offset: Float,
        paint: Paint,
        canvas: Canvas,
        blendBitmap: Bitmap,
        fromBitmap: Bitmap,
        toBitmap: Bitmap
    ) {
        // The CLEAR pass wipes the previous frame, so partly transparent pixels do not pile up
        // across calls. The xfermode is then removed so the icons draw normally.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        canvas.drawPaint(paint)
        paint.xfermode = null
        // The two alphas add up to about 255. For example, at offset 0.5 both are 127, and at
        // offset 1 only the target icon shows.
        paint.alpha = ((1 - offset) * 255).toInt()
        canvas.drawBitmap(
            fromBitmap,
            (blendBitmap.width - fromBitmap.width) / 2f,
            (blendBitmap.height - fromBitmap.height) / 2f,
            paint
        )
        paint.alpha = (offset * 255).toInt()
        canvas.drawBitmap(
            toBitmap,
            (blendBitmap.width - toBitmap.width) / 2f,
            (blendBitmap.height - toBitmap.height) / 2f,
            paint
        )
    }


    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // The offset is scroll distance divided by the collapsible range. For example, with a 400
        // px layout, a 100 px bar and verticalOffset -150, the result is 150 / 300 = 0.5.
        val offset = -verticalOffset / (collapsingToolbarLayout.height - titleBarView.height).toFloat()
        if (offset != lastOffset) {
            lastOffset = offset
            // Both ends are white, and the blend changes only the alpha, from 0 to fully opaque.
            val bgColor = ColorUtils.blendColor(offset, 0x00FFFFFF, Color.WHITE)
            titleBarView.setBackgroundColor(bgColor)
            // 0x333333 carries zero alpha, so the title fades in from an invisible grey to an
            // opaque grey.
            titleBarView.setTitleColor(
                ColorUtils.blendColor(offset, 0x333333, 0xFF333333.toInt())
            )
            crossFade(
                offset,
                backPaint,
                backCanvas,
                backBlendBitmap,
                backCircleBitmap,
                backDarkBitmap
            )
            crossFade(
                offset,
                sharePaint,
                shareCanvas,
                shareBlendBitmap,
                shareCircleBitmap,
                shareDarkBitmap
            )
        }
    }
}
