/*
 * Shows a popup image for a PopupInfo. show stores the item, suspends while the image file loads,
 * then displays the dialog. Tapping the image passes the stored item to the click callback, and
 * the close button dismisses.
 */
package app.ui.main

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import app.course.model.PopupInfo
import app.imageutil.ImageFileLoader
import app.imageutil.loadUrl
import com.solrarel.R

class MainAdDialog(
    context: Context,
    private val click: Dialog.(PopupInfo) -> Unit
) : Dialog(context) {
    private lateinit var mainAdBean: PopupInfo
    private val rootView = layoutInflater.inflate(R.layout.main_ad_dialog, null)

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setContentView(rootView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setCancelable(true)
        // Back cancels the dialog, but touches outside it do not.
        setCanceledOnTouchOutside(false)
        rootView.findViewById<ImageView>(R.id.btn_close).setOnClickListener { dismiss() }
        // mainAdBean is only set in show, so show must run before the image can be tapped.
        rootView.findViewById<ImageView>(R.id.iv_image).setOnClickListener { click(this, mainAdBean) }
    }

    suspend fun show(mainAdBean: PopupInfo) {
        this.mainAdBean = mainAdBean
        // loadFile suspends, so the dialog appears only after the image file is ready, and callers
        // need a coroutine.
        rootView.findViewById<ImageView>(R.id.iv_image).loadUrl(context, ImageFileLoader.loadFile(context, mainAdBean.popImg).path)
        super.show()
    }
}
