// Stand-in for the android-pdf-viewer PDFView (com.github.barteksc.pdfviewer), written from
// app.pay.protocol.ProtocolMealDialog and com.solrarel.ui(.learn).download.PdfFileActivity:
// PDFView(context, attrs), fromFile(file).load(). It renders with the platform's PdfRenderer
// instead of pdfium: a list of pages, each drawn at the view's width when it is shown. A file that
// cannot be opened leaves the view empty.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import java.io.File

/**
 * Shows the PDF as a ListView, not the library's RelativeLayout. Its adapter renders each page
 * afresh on white whenever its row is shown, at the screen's width before layout, keeping the
 * page's aspect (a 612×792 page at 1080 px is 1080×1397). load() first closes any earlier
 * document.
 */
class PDFView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {
    private var renderer: PdfRenderer? = null

    inner class Configurator(private val file: File) {
        fun load() = open(file)
    }

    fun fromFile(file: File): Configurator = Configurator(file)

    private fun open(file: File) {
        close()
        renderer = try {
            val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            try {
                PdfRenderer(fd)
            } catch (e: Exception) {
                fd.close()
                null
            }
        } catch (e: Exception) {
            null // missing or unreadable file
        }
        adapter = PageAdapter()
    }

    private fun close() {
        renderer?.close()
        renderer = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        close()
        adapter = null
    }

    private inner class PageAdapter : BaseAdapter() {
        override fun getCount(): Int = renderer?.pageCount ?: 0

        override fun getItem(position: Int): Any = position

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val imageView = convertView as? ImageView ?: ImageView(context).apply { adjustViewBounds = true }
            val page = renderer?.openPage(position) ?: return imageView
            try {
                val width = if (this@PDFView.width > 0) this@PDFView.width else resources.displayMetrics.widthPixels
                val height = width * page.height.coerceAtLeast(1) / page.width.coerceAtLeast(1)
                val bitmap = Bitmap.createBitmap(width, height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                imageView.setImageBitmap(bitmap)
            } finally {
                page.close()
            }
            return imageView
        }
    }
}
