/*
 * Shows the course types fetched from the API and saves the one the user taps, then returns
 * RESULT_OK to the caller. Each row's colours depend on selectedId, so a tap updates it and
 * redraws every row before saving. Saving sends the choice to the server only for logged-in users
 * and stores the id and name in AppNetwork. Callers go through open, which reports through a
 * callback whether a choice was saved.
 */
package com.solrarel.ui.launcher

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.AppNetwork
import com.solrarel.R
import com.solrarel.UserSession
import app.api.dataOrNull
import app.api.data
import app.api2.ApiServiceImpl
import app.network.user.UserApi
import app.intent.startForResult
import app.recyclerview.SimpleAdapter
import com.solrarel.ui.BaseActivity
import kotlinx.android.synthetic.main.set_subject_activity.*

class SetSubjectActivity : BaseActivity() {

    class Item(val id: Int, val name: String)

    // Starts at 0, so no row is highlighted unless a course type has id 0.
    private var selectedId = 0

    private val adapter = SimpleAdapter<Item>().setListItem(R.layout.set_subject_activity_list_item) { item ->
        val tv = findViewById<TextView>(R.id.textView)

        tv.setTextColor(if (selectedId == item.id) 0xffffffff.toInt() else 0xff507aff.toInt())
        tv.setBackgroundResource(if (selectedId == item.id) R.drawable.set_subject_activity_list_item_background_1 else R.drawable.set_subject_activity_list_item_background_0)

        tv.text = item.name

        setOnClickListener {
            selectedId = item.id
            // Redrawing every row clears the old highlight; the chosen row gets white text and the
            // _1 background.
            recyclerView.adapter?.notifyDataSetChanged()
            saveOption(item)
        }
    }

    private fun saveOption(item: Item) = loadingDialog.launch(this) {
        if (UserSession.isLogin()) {
            // Guests skip this server update, but the choice is still stored locally on the next
            // lines.
            UserApi.updateCourseType(item.id).dataOrNull()
        }
        AppNetwork.setTypeId(item.id)
        AppNetwork.setTypeName(item.name)

        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.set_subject_activity)

        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter

        loadData()
    }

    private fun loadData() = networkStateView.launch(this) {
        val list = ApiServiceImpl.getCourseTypeList().data()
        // Only the id and name of each API entry are kept for display.
        adapter.submitList(list.map { Item(it.id, it.name) })
    }

    companion object {
        fun open(fragmentActivity: FragmentActivity, callback: (Boolean) -> Unit) {
            fragmentActivity.startForResult(Intent(fragmentActivity, SetSubjectActivity::class.java)) {
                // Leaving without tapping a row keeps Android's default RESULT_CANCELED, so the
                // callback receives false.
                callback(it.resultCode == Activity.RESULT_OK)
            }
        }
    }
}
