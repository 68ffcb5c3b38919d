/*
 * Shows a dialog where the user confirms a name and ID number prefilled from a
 * ProtocolDialog.Bean. show(bean) stores the bean, and the agree button passes that bean plus the
 * trimmed field texts to the caller's callback.
 */
package app.pay.protocol

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import com.solrarel.R

class ProtocolIdentityDialog(
    context: Context,
    agree: Dialog.(bean: ProtocolDialog.Bean, name: String, identity: String) -> Unit
) : Dialog(context) {

    private val view = layoutInflater.inflate(R.layout.order_protocol_identity_dialog, null)
    /**
     * Set only by show, which runs before the dialog is visible, so the agree listener can always
     * read it.
     */
    private lateinit var bean: ProtocolDialog.Bean

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        view.findViewById<TextView>(R.id.btn_agree).setOnClickListener {
            val name = view.findViewById<EditText>(R.id.et_name).text.toString().trim()
            val idNumber= view.findViewById<EditText>(R.id.et_id).text.toString().trim()
            // The dialog is passed as the receiver so the callback decides whether to dismiss;
            // this listener never dismisses.
            agree(this, bean, name,idNumber)
        }
    }

    fun show(bean: ProtocolDialog.Bean) {
        this.bean = bean
        view.findViewById<EditText>(R.id.et_name).setText(bean.username)
        view.findViewById<EditText>(R.id.et_id).setText(bean.idNumber)
        super.show()
    }
}
