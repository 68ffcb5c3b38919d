/*
 * Shows delivery addresses as a vertical list, filling each row with name, phone and joined
 * address, and passes row, edit and delete clicks to three callbacks the host can replace.
 */
package com.solrarel.ui.address

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R
import app.network.user.model.DeliveryAddress
import app.recyclerview.SimpleAdapter

class AddressListView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    private val adapter = SimpleAdapter<DeliveryAddress>().setListItem(R.layout.address_list_item) { item ->
        findViewById<TextView>(R.id.tv_name).text = item.nickname
        findViewById<TextView>(R.id.tv_phone).text = item.phone
        // The parts are joined with no separator between them.
        findViewById<TextView>(R.id.tv_address).text = item.province + item.city + item.area + item.address

        // These listeners read the callback properties at click time, so callbacks assigned after
        // binding still take effect.
        findViewById<TextView>(R.id.btn_edit).setOnClickListener { onEditItem(item) }
        findViewById<TextView>(R.id.btn_delete).setOnClickListener { onDeleteItem(item) }

        setOnClickListener { onClickItem(item) }
    }

    /**
     * The defaults do nothing, so clicks are ignored until the host assigns a callback.
     */
    var onClickItem: (addressBean: DeliveryAddress) -> Unit = {}
    var onEditItem: (addressBean: DeliveryAddress) -> Unit = {}
    var onDeleteItem: (addressBean: DeliveryAddress) -> Unit = {}

    /**
     * This runs after adapter is initialized only because adapter is declared above it; moving
     * that declaration below would hand setAdapter an uninitialized value.
     */
    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        setAdapter(adapter)
    }

    fun setData(list: ArrayList<DeliveryAddress>) {
        adapter.setData(list)
    }
}
