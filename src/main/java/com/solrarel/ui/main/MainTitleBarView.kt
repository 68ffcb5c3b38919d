/*
 * Shows the title bar with the current course type name and the type picker, search and message
 * buttons. Picking a type in the SpinnerDialog saves it to the server when logged in, then to
 * AppNetwork. It then posts the id on the shared courseTypeChanges event, and each observer
 * refreshes the name and runs onSubjectChange. The unread count in MessageRepository switches the
 * message icon.
 */
package com.solrarel.ui.main

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.solrarel.AppNetwork
import app.common.LiveEvent
import com.solrarel.R
import com.solrarel.UserSession
import app.api2.ApiServiceImpl
import app.api.RequestLauncher
import app.api.data
import app.api.dataOrNull
import app.message.MessageRepository
import app.ui.main.SpinnerDialog
import app.network.user.UserApi
import app.viewer.BaseFragment
import com.solrarel.ui.account.login.LoginActivity
import com.solrarel.ui.message.MessageListActivity
import com.solrarel.ui.search.SearchActivity
import kotlinx.android.synthetic.main.main_title_bar_view.*

class MainTitleBarView : BaseFragment() {
    override fun getContentView(inflater: LayoutInflater, container: ViewGroup?) =
        inflater.inflate(R.layout.main_title_bar_view, container, false)

    // Because courseTypeChanges is held in the companion, each instance receives every selection,
    // including the one it posted itself.
    init {
        courseTypeChanges.observe(this) {
            tv_typeName.text =
                AppNetwork.getTypeName()
            onSubjectChange()
        }
        MessageRepository.unreadCount.observe(this) {
            updateUnread()
        }
    }

    // Set by the host and run after each type change. It does nothing by default.
    var onSubjectChange: () -> Unit = {}

    override fun onLazyLoad() {
        tv_typeName.text =
            AppNetwork.getTypeName()
        btn_selectType.setOnClickListener {
            selectType(it)
        }

        updateUnread()
        // A kept session fetches its unread count too, not only a fresh login.
        if (UserSession.isLogin()) RequestLauncher.launch(this, { MessageRepository.updateCount() })
    }

    // Being lazy, the dialog calls requireActivity only on the first click, once the fragment is
    // attached.
    private val selectTypeDialog by lazy {
        SpinnerDialog(requireActivity()) {
            saveOption(it)
        }
    }

    // The server result is discarded through dataOrNull, while the local save and the event post
    // happen whether or not the user is logged in.
    private fun saveOption(item: SpinnerDialog.Item) = loadingDialog.launch(this) {
        if (UserSession.isLogin()) {
            UserApi.instance.updateCourseType(item.id).dataOrNull()
        }
        AppNetwork.setTypeId(item.id)
        AppNetwork.setTypeName(item.name)
        courseTypeChanges.postValue(item.id)
    }

    private fun updateUnread() {
        btn_message.setImageResource(
            if (MessageRepository.unreadCount.value > 0) {
                R.drawable.main_title_bar_view_message_1
            } else {
                R.drawable.main_title_bar_view_message_0
            }
        )
    }

    // The type list is fetched again on every click, and the current type id is passed so the
    // dialog can mark it.
    private fun selectType(view: View) = loadingDialog.launch(this) {
        val items = ApiServiceImpl.getCourseTypeList().data().map {
            SpinnerDialog.Item(it.id, it.name)
        }
        selectTypeDialog.setData(items, AppNetwork.getTypeId())
        selectTypeDialog.show(view)
    }

    override fun onInitView() {
        btn_search.setOnClickListener {
            startActivity(Intent(requireContext(), SearchActivity::class.java))
        }
        btn_message.setOnClickListener {
            // A logged-out user is sent to the login screen instead of the message list.
            if (UserSession.isLogin()) {
                startActivity(Intent(requireContext(), MessageListActivity::class.java))
            } else {
                LoginActivity.start(requireContext())
            }
        }
    }

    companion object {
        // Emits the id of the newly selected course type
        val courseTypeChanges = LiveEvent<Int>()
    }
}
