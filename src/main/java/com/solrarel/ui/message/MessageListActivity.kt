/*
 * Lists messages in a vertical RecyclerView and opens MessageDetailActivity when an item is
 * tapped. onCreate sets up the layout manager, the item spacing and the adapter, then calls
 * loadData. loadData runs inside NetworkStateView's launch with this activity. It may first clear
 * notifications and refresh the unread count through MessageRepository, then fetches the list and
 * hands it to the adapter.
 */
package com.solrarel.ui.message

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.dimens.dp2px
import app.api.data
import app.api.dataOrNull
import app.message.MessageRepository
import com.solrarel.api.message.bean.MessageBean
import app.recyclerview.SimpleAdapter
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import com.solrarel.view.NetworkStateView

class MessageListActivity : BaseActivity() {

    /**
     * Binds each item layout to its MessageBean. Types 0 and 1 get fixed labels and any other type
     * gets an empty label. A tap passes the bean to the detail screen.
     */
    private val adapter = SimpleAdapter<MessageBean>().setListItem(R.layout.message_list_item) { item ->
        findViewById<TextView>(R.id.tv_title).text = item.title
        findViewById<TextView>(R.id.tv_desc).text = item.desc
        findViewById<TextView>(R.id.tv_time).text = item.time
        findViewById<TextView>(R.id.tv_type).text = when(item.type) {
            0 -> "通知"
            1 -> "公告"
            else -> ""
        }
        setOnClickListener {
            MessageDetailActivity.start(this@MessageListActivity, item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.message_list_activity)

        findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(this@MessageListActivity, RecyclerView.VERTICAL, false)
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    super.getItemOffsets(outRect, view, parent, state)
                    // Only position 0 gets a 16dp top gap. Every later item relies on the 16dp
                    // bottom gap of the item above, so items stay 16dp apart without doubling.
                    outRect.top = if (parent.getChildAdapterPosition(view) > 0) 0 else this@MessageListActivity.dp2px(16)
                    outRect.right = this@MessageListActivity.dp2px(16)
                    outRect.bottom = this@MessageListActivity.dp2px(16)
                    outRect.left = this@MessageListActivity.dp2px(16)
                }
            })
            // The activity qualifier is needed because inside run the bare name would mean
            // RecyclerView's own adapter property.
            adapter = this@MessageListActivity.adapter
        }

        loadData()
    }

    private fun loadData() = findViewById<NetworkStateView>(R.id.networkStateView).launch(this) {
        // Clear only when something is unread; a count not fetched yet in this process (0) is asked
        // of the server first. A failed clear is dropped through dataOrNull so the list still loads,
        // and updateCount refreshes the unread count afterwards.
        if (MessageRepository.unreadCount.value > 0 || (MessageRepository.updateCount() ?: 0) > 0) {
            MessageRepository.clearNotifications().dataOrNull()
            MessageRepository.updateCount()
        }
        val list = MessageRepository.fetchNotifyList().data()

        adapter.setData(list)
    }

}
