/*
 * Shows a protocol document in a dialog and reports acceptance through a callback. show sets the
 * title and starts loading, and the file is downloaded and then shown in an image view, a PDF view
 * or a web view depending on the type reported for it. Coroutine work uses the owning activity's
 * scope through delegation.
 */
package app.pay.protocol

import android.app.Dialog
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.github.barteksc.pdfviewer.PDFView
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.web.MyWebView
import com.solrarel.view.NetworkStateView
import app.imageutil.loadUrl
import app.viewer.OpenFile
import kotlinx.coroutines.CoroutineScope
import java.io.File

class ProtocolMealDialog(
    activity: BaseActivity,
    agree: () -> Unit
) : Dialog(activity), CoroutineScope by activity {

    private val view = layoutInflater.inflate(R.layout.order_protocol_meal_dialog, null)

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        view.findViewById<TextView>(R.id.btn_agree).setOnClickListener {
            // Dismisses before invoking agree, so the callback runs with the dialog already
            // closed.
            dismiss()
            agree.invoke()
        }
    }

    fun show(name: String, protocolUrl: String) {
        super.show()
        view.findViewById<TextView>(R.id.tv_title).setText(name)
        load(protocolUrl)
    }


    /**
     * Passes this dialog, whose CoroutineScope is delegated to the activity, to
     * NetworkStateView.launch.
     */
    private fun load(url: String) = view.findViewById<NetworkStateView>(R.id.networkStateView)
        .launch(this) {
            // Cleared on each load so that calling show again does not stack a second document
            // over the first.
            view.findViewById<FrameLayout>(R.id.fl_protocol).removeAllViews()
            OpenFile.downloadFile(context, url) { type, name, file ->
                when (type) {
                    OpenFile.FileType.image -> {
                        val imageView = ImageView(context)
                        view.findViewById<FrameLayout>(R.id.fl_protocol).addView(imageView)
                        imageView.loadUrl(context, file)
                    }
                    OpenFile.FileType.pdf -> {
                        val pdfView =
                            PDFView(context, null)
                        view.findViewById<FrameLayout>(R.id.fl_protocol).addView(pdfView)
                        pdfView.fromFile(File(file)).load()
                    }
                    else -> {
                        val webView = MyWebView(context)
                        view.findViewById<FrameLayout>(R.id.fl_protocol).addView(webView)
                        // Unlike the image and PDF branches, this one loads the original url
                        // rather than the downloaded file path.
                        webView.loadUrl(url)
                    }
                }
            }
        }
}
