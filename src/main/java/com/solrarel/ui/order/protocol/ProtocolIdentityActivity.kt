/*
 * Shows the ID name and number stored on an order, with one button that opens a dialog for the
 * order's protocol file and one that jumps to the learn section of the main screen. The order
 * arrives as a serializable extra written by start and read lazily, so the activity expects to be
 * launched through start; without that extra the cast to OrderBean throws.
 */
package com.solrarel.ui.order.protocol

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.solrarel.R
import app.order.model.OrderBean
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.main.MainActivity
import app.pay.protocol.ProtocolMealDialog
import kotlinx.android.synthetic.main.order_protocol_identity_activity.*

class ProtocolIdentityActivity : BaseActivity() {

    companion object {
        const val INTENT_ORDER_BEAN_KEY = "intent_orderBean"
        fun start(context: Context, orderBean: OrderBean) {
            context.startActivity(Intent(context, ProtocolIdentityActivity::class.java).apply {
                putExtra(INTENT_ORDER_BEAN_KEY, orderBean)
            })
        }
    }

    private val orderBean by lazy { intent.getSerializableExtra(INTENT_ORDER_BEAN_KEY) as OrderBean }

    // Built on first tap and then reused for later taps; its callback does nothing.
    private val protocolMealDialog by lazy { ProtocolMealDialog(this@ProtocolIdentityActivity) {} }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.order_protocol_identity_activity)
        tv_name.text = orderBean.idUsername
        tv_id.text = orderBean.idNumber
        tv_receiver.text = "收件人 ${orderBean.nickname} 身份证信息"
        btn_protocol.setOnClickListener {
            // The dialog title joins meal name and group name, for example "Basic - Family".
            protocolMealDialog.show("${orderBean.mealName} - ${orderBean.mealGroupName}", orderBean.protocolFile)
        }
        btn_learn.setOnClickListener {
            MainActivity.startLearn(this)
        }
    }
}
