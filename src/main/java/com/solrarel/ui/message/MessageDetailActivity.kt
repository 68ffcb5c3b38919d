/*
 * Shows a single message's title, description and time. The MessageBean is passed in the launching
 * Intent, which start builds, and is read lazily the first time onCreate touches it, after the
 * layout is set.
 */
package com.solrarel.ui.message

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.solrarel.api.message.bean.MessageBean
import com.solrarel.R
import com.solrarel.ui.BaseActivity

class MessageDetailActivity : BaseActivity() {

    companion object {

        fun start(context: Context, messageBean: MessageBean) {
            val intent = Intent(context, MessageDetailActivity::class.java)
            intent.putExtra(EXTRA_MESSAGE, messageBean)
            context.startActivity(intent)
        }

        const val EXTRA_MESSAGE = "intent_message"
    }

    /**
     * The bean is read on first use. The cast throws if the Intent has no extra under
     * EXTRA_MESSAGE, so launch this screen through start.
     */
    private val messageBean: MessageBean by lazy {
        intent.getSerializableExtra(EXTRA_MESSAGE) as MessageBean
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.message_detail_activity)
        findViewById<TextView>(R.id.tv_title).text = messageBean.title
        findViewById<TextView>(R.id.tv_content).text = messageBean.desc
        findViewById<TextView>(R.id.tv_time).text = messageBean.time
    }

}
