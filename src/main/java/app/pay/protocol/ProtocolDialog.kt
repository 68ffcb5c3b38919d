/*
 * A centered dialog where the user must tick a protocol checkbox before moving on to identity
 * entry. Call setData before any button is tapped, because the protocol and agree buttons read the
 * lateinit bean. Tapping agree while the box is unticked opens the protocol text instead. With the
 * box ticked, tapping agree shows the identity dialog with the bean and the agree callback, then
 * dismisses this dialog.
 */
package app.pay.protocol

import android.app.Dialog
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.solrarel.R
import com.solrarel.ui.BaseActivity

class ProtocolDialog(activity: BaseActivity, agree: Dialog.(bean: Bean, name: String, identity: String) -> Unit) :
    Dialog(activity) {

    private val contentView = layoutInflater.inflate(R.layout.order_protocol_dialog, null)

    private val mealDialog by lazy {
        ProtocolMealDialog(activity) {
            // When the meal dialog invokes this callback, the box is ticked through its own click
            // handler, which keeps isChecked and the icon in step.
            if (!isChecked) {
                contentView.findViewById<ImageView>(R.id.iv_protocol).callOnClick()
            }
        }
    }

    private val identityDialog by lazy {
        ProtocolIdentityDialog(context, agree)
    }

    private var isChecked = false

    private lateinit var bean: Bean

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setContentView(
            contentView,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        setCancelable(true)
        setCanceledOnTouchOutside(true)

        contentView.findViewById<ImageView>(R.id.iv_protocol).setOnClickListener {
            isChecked = !isChecked
            contentView.findViewById<ImageView>(R.id.iv_protocol)
                .setImageResource(if (isChecked) R.drawable.order_protocol_dialog_check_1 else R.drawable.order_protocol_dialog_check_0)
        }

        contentView.findViewById<TextView>(R.id.btn_protocol).setOnClickListener {
            mealDialog.show(bean.name, bean.protocolUrl)
        }

        contentView.findViewById<TextView>(R.id.btn_agree).setOnClickListener {
            if (isChecked) {
                identityDialog.show(bean)
                dismiss()
            } else {
                contentView.findViewById<TextView>(R.id.btn_protocol).callOnClick()
            }
        }
    }

    fun setData(bean: Bean) {
        this.bean = bean
    }

    class Bean(
        val name: String,
        val orderNo: String,
        val protocolUrl: String,
        val idNumber: String,
        val username: String,
        val mealId: Int
    )
}
