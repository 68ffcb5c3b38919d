package com.solrarel.ui.address

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R
import app.network.user.model.DeliveryAddress as AddressBean
import app.recyclerview.SimpleAdapter

/**
 * The two-argument constructor lets this view be declared in XML layouts.
 */
class AddressListView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    private val adapter = SimpleAdapter<AddressBean>().setListItem(R.layout.address_list_item) { item ->
        findViewById<TextView>(R.id.tv_name).text = item.nickname
        findViewById<TextView>(R.id.tv_phone).text = item.phone
        // The four parts are joined with no separator.
        findViewById<TextView>(R.id.tv_address).text = item.province + item.city + item.area + item.address

        // Each click reads onEditItem or onDeleteItem when it fires, so callbacks assigned after
        // construction still take effect.
        findViewById<TextView>(R.id.btn_edit).setOnClickListener { onEditItem(item) }
        findViewById<TextView>(R.id.btn_delete).setOnClickListener { onDeleteItem(item) }

        setOnClickListener { onClickItem(item) }
    }

    var onClickItem: (addressBean: AddressBean) -> Unit = {}
    var onEditItem: (addressBean: AddressBean) -> Unit = {}
    var onDeleteItem: (addressBean: AddressBean) -> Unit = {}

    init {
        // The list is vertical and not reversed, so the first address is at the top.
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        setAdapter(adapter)
    }

    fun setData(list: ArrayList<AddressBean>) {
        adapter.setData(list)
    }
}
