/*
 * Screen for adding a new delivery address or editing an existing one. Calling open with null
 * gives add mode, and calling it with an address prefills the fields for editing. Province, city
 * and area are picked through chained list dialogs built from a nested map that is parsed from a
 * raw JSON resource. Picking a different value at a higher level clears the levels below it. On
 * submit, the fields are checked as non-empty, then either addDelivery or modifyDelivery is
 * called, and finally UiEvents is reset and the screen closes.
 */
package com.solrarel.ui.address.edit

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.gson.reflect.TypeToken
import com.solrarel.App
import com.solrarel.R
import app.network.user.UserApi
import app.network.user.model.DeliveryAddress
import app.api.dataOrNull
import app.toast.showToast
import app.state.UiEvents
import com.solrarel.ui.BaseActivity
import app.util.GsonHelper
import kotlinx.android.synthetic.main.address_edit_activity.*

/**
 * 编辑地址
 */
class EditActivity : BaseActivity() {

    companion object {
        /**
         * Key that open writes the address under and that addressBean reads back, so both sides
         * must use this same constant.
         */
        const val ADDRESS_BEAN_EXTRA = "intent_addressBean"

        fun open(context: Context, addressBean: DeliveryAddress?) {
            context.startActivity(Intent(context, EditActivity::class.java).also {
                it.putExtra(ADDRESS_BEAN_EXTRA, addressBean)
            })
        }

        // province -> city -> area -> towns, loaded once from the raw JSON resource
        private val ADDRESS_MAP: Map<String, Map<String, Map<String, List<String>>>> by lazy {
            // Reads the whole resource into one string, and use closes the reader afterwards.
            val json =
                App.context.resources.openRawResource(R.raw.address).reader().use { it.readText() }
            // The anonymous TypeToken subclass keeps the full nested generic type, so Gson builds
            // typed nested maps.
            val type = object :
                TypeToken<Map<String, Map<String, Map<String, List<String>>>>>() {}.type
            GsonHelper.fromJson<Map<String, Map<String, Map<String, List<String>>>>>(json, type)
        }

    }

    // The as? cast gives null when the extra is missing or of another type, and that null puts the
    // screen in add mode.
    private val addressBean by lazy { intent.getSerializableExtra(ADDRESS_BEAN_EXTRA) as? DeliveryAddress }
    // Trimmed, so a value of only spaces counts as empty both for map lookups and for validation.
    private val province: String
        get() = et_province.text.toString().trim()

    private val city: String
        get() = et_city.text.toString().trim()

    private val area: String
        get() = et_area.text.toString().trim()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.address_edit_activity)

        titleBarView.setTitle(
            if (addressBean == null) R.string.address_edit_activity_title_add
            else R.string.address_edit_activity_title_edit
        )

        addressBean?.let() {
            et_name.setText(it.nickname)
            et_phone.setText(it.phone)
            et_province.text = it.province
            et_city.text = it.city
            et_area.text = it.area
            et_address.setText(it.address)
            cb_default.isChecked = it.isDefault
        }


        btn_submit.setOnClickListener { submit() }

        // Picking the same province keeps the chosen city and area. Picking a different one clears
        // both, because they may not exist under the new province.
        et_province.setOnClickListener {
            val oldValue = province
            val provinces = ADDRESS_MAP.keys.toTypedArray()
            selectDialog(provinces) {
                if (oldValue != it) {
                    // reset items
                    et_city.text = ""
                    et_area.text = ""
                }
                et_province.text = it
            }
        }
        et_city.setOnClickListener {
            val oldValue = city
            // With no province chosen, or one not in the map, the list is empty and the tap opens
            // the province picker instead.
            val cities = ADDRESS_MAP.get(province)?.keys?.toTypedArray() ?: emptyArray()
            if (cities.isEmpty()) {
                et_province.callOnClick()
            } else {
                selectDialog(cities) {
                    if (oldValue != it) {
                        // reset items
                        et_area.text = ""
                    }
                    et_city.text = it
                }
            }
        }
        // No old-value check is needed here, since no level sits below area.
        et_area.setOnClickListener {
            val areas =
                ADDRESS_MAP.get(province)?.get(city)?.keys?.toTypedArray() ?: emptyArray()
            if (areas.isEmpty()) {
                // Falls back to the city picker, which may itself fall back to the province
                // picker.
                et_city.callOnClick()
            } else {
                selectDialog(areas) {
                    et_area.text = it
                }
            }
        }
    }

    // which is an index into the same items array that was shown.
    private fun selectDialog(items: Array<String>, callback: (String) -> Unit) {
        AlertDialog.Builder(this)
            .setItems(items) { _, which -> callback(items[which]) }
            .show();
    }

    private fun submit() = loadingDialog.launch(this) {
        val name = et_name.text.toString().trim()
        val phone = et_phone.text.toString().trim()
        val address = et_address.text.toString().trim()
        // Takes one copy of each getter's value so that validation and the request use the same
        // values.
        val province = province
        val city = city
        val area = area
        val default = cb_default.isChecked

        if (name.isEmpty()) {
            showToast("")
            return@launch
        }
        if (phone.isEmpty()) {
            showToast("")
            return@launch
        }
        // All four address parts are required. Each return@launch leaves the block before any
        // request is sent.
        if (address.isEmpty() || province.isEmpty() || city.isEmpty() || area.isEmpty()) {
            showToast("")
            return@launch
        }

        // A null addressBean means add mode. Otherwise the existing entry's id is sent along with
        // the edited fields.
        if (addressBean == null) {
            UserApi.instance.addDelivery(
                name,
                phone,
                address,
                default,
                province,
                city,
                area
            ).dataOrNull()
        } else {
            UserApi.instance.modifyDelivery(
                addressBean!!.id,
                name,
                phone,
                address,
                default,
                province,
                city,
                area
            ).dataOrNull()
        }

        // Runs only after the add or modify call has returned.
        UiEvents.resetValue()
        finish()
    }

}
