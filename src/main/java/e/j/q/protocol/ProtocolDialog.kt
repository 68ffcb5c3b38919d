/*
 * Builds a consent dialog whose message holds two tappable links that open pages in
 * WebViewActivity. One page comes from Constants.getProtocolUrl() and the other from a bundled
 * asset. The positive button calls agree, and both the negative button and cancelling call denied.
 * The spans are built once as fields. show must be used to display the dialog because it also
 * turns on link clicks.
 */
package e.j.q.protocol

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import app.common.Constants
import com.solrarel.ui.web.WebViewActivity

class ProtocolDialog(context: Context, agree: (() -> Unit), denied: (() -> Unit)) {

    private val dialog: AlertDialog

    private val prefix = ""
    private val userAgreementText = prefix + ""
    private val privacyText = prefix + ""
    private val fullText = prefix + "" + userAgreementText + "" + privacyText + "的全部条款，你必须同意全部条款后才能使用我们的服务。"
    /**
     * The same SpannableString passes through setLink twice, so both link spans end up on one
     * message. Each link sits at its first occurrence within fullText.
     */
    private val messageText = setLink(setLink(SpannableString(fullText), fullText, userAgreementText) {
        WebViewActivity.start(context, Constants.getProtocolUrl())
    }, fullText, privacyText) {
        WebViewActivity.start(context, "file:///android_asset/protocol.html")
    }

    init {
        dialog = AlertDialog.Builder(context)
                .setMessage(messageText)
                .setPositiveButton("") { _: DialogInterface, _: Int ->
                    agree()
                }
                .setNegativeButton("") { _: DialogInterface, _: Int ->
                    denied()
                }.create()
        // Back press still cancels and reaches denied through the cancel listener, while outside
        // taps do nothing.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnCancelListener {
            denied()
        }
    }

    private fun setLink(spannable: SpannableString, target: String, link: String, action: (() -> Unit)): SpannableString {
        // Both spans share one range, from the link's first occurrence in target to its end
        // (exclusive).
        val indexStart = target.indexOf(link)
        val indexEnd = indexStart + link.length
        spannable.setSpan(ForegroundColorSpan(0xff2358fc.toInt()), indexStart, indexEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                action()
            }
        }, indexStart, indexEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return spannable

    }

    fun show() {
        dialog.show()
        // The message TextView is looked up only after show. LinkMovementMethod is set on it so
        // that the ClickableSpans respond to taps.
        val message: TextView = dialog.findViewById(android.R.id.message)
        message.movementMethod = LinkMovementMethod.getInstance()
    }


}
