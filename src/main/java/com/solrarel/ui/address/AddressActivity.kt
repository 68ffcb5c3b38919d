/*
 * Shows the user's delivery addresses and lets them add, edit or delete an address, or pick one in
 * select mode. loadData fetches the list when the screen is created, after each delete, and
 * whenever UiEvents.valueEvent fires. AddressListView callbacks send edits to EditActivity and
 * send deletes through a confirmation dialog. Callers open the screen with start and get the
 * picked address back through startForResult.
 */
package com.solrarel.ui.address

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.solrarel.R
import app.network.user.UserApi
import app.network.user.model.DeliveryAddress
import app.api.data
import app.api.dataOrNull
import app.state.UiEvents
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.address.edit.EditActivity
import app.intent.startForResult
import com.solrarel.view.NetworkStateView

class AddressActivity : BaseActivity() {
    /**
     * The observer is registered in init, so it exists before onCreate runs; each event fetches
     * the list again.
     */
    init {
        UiEvents.valueEvent.observe(this) {
            loadData()
        }
    }

    /**
     * Defaults to false, so if the intent lacks this extra, tapping an item opens the editor
     * instead of returning a result.
     */
    private val isSelect by lazy {
        intent.getBooleanExtra(intent_isSelect, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.address_list_activity)

        findViewById<TextView>(R.id.btn_add).setOnClickListener {
            startActivity(Intent(this, EditActivity::class.java))
        }
        findViewById<AddressListView>(R.id.addressListView).onEditItem = { addressBean: DeliveryAddress ->
            EditActivity.open(this@AddressActivity, addressBean)
        }
        // In select mode, the tapped address is returned as RESULT_OK data under intent_address
        // and the screen closes; start reads it back with the same key.
        findViewById<AddressListView>(R.id.addressListView).onClickItem = { addressBean: DeliveryAddress ->
            if (isSelect) {
                val intent = Intent()
                intent.putExtra(intent_address, addressBean)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                EditActivity.open(this, addressBean)
            }
        }
        findViewById<AddressListView>(R.id.addressListView).onDeleteItem = { addressBean: DeliveryAddress ->
            AlertDialog.Builder(this)
                .setMessage(R.string.address_list_activity_delete_dialog_msg)
                .setPositiveButton(R.string.address_list_activity_delete_dialog_ok) { _, _ ->
                    delete(addressBean)
                }
                .setNegativeButton(R.string.address_list_activity_delete_dialog_cancel, null)
                .create()
                .show()
        }
        loadData()
    }

    private fun delete(addressBean: DeliveryAddress) = loadingDialog.launch(this) {
        UserApi.instance.deleteDelivery(addressBean.id).dataOrNull()
        // After the delete call returns, the shared UiEvents value is reset and the list is
        // fetched again right here.
        UiEvents.resetValue()
        loadData()
    }

    /**
     * Uses data() rather than dataOrNull(), and the list view is updated only inside the
     * NetworkStateView.launch block.
     */
    private fun loadData() = findViewById<NetworkStateView>(R.id.networkStateView).launch(this) {
        val list = UserApi.instance.getDeliveryList().data()
        findViewById<AddressListView>(R.id.addressListView).setData(list)
    }

    companion object {
        const val intent_isSelect = "intent_isSelect"
        const val intent_address = "intent_address"
        /**
         * The callback runs only when the screen ends with RESULT_OK, which this class sets only
         * when isSelect is true and an item is tapped.
         */
        fun start(fragmentActivity: FragmentActivity, isSelect: Boolean, callback: (address: DeliveryAddress) -> Unit) {
            val intent = Intent(fragmentActivity, AddressActivity::class.java)
            intent.putExtra(intent_isSelect, isSelect)
            fragmentActivity.startForResult(intent = intent) {
                if (it.resultCode == Activity.RESULT_OK) {
                    val address = it.data?.getSerializableExtra(intent_address) as DeliveryAddress
                    callback.invoke(address)
                }
            }
        }
    }
}
