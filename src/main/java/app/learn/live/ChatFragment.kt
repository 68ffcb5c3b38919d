/*
 * Hosts the live-room chat: inflates its layout and exposes the chat widget inside it, while
 * initData and setupViews do nothing.
 */
package app.learn.live

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.viewer.BaseFragment
import com.gensee.view.GSImplChatView
import com.solrarel.R

/**
 * 聊天室页面
 */
class ChatFragment : BaseFragment() {

    /**
     * requireView throws if the fragment's view has not been created yet.
     */
    fun getChatView(): GSImplChatView {
        return requireView().findViewById(R.id.gsImplChatView)
    }

    override fun initData() {

    }

    override fun setupViews() {

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View? {
        return inflater.inflate(R.layout.learn_live_chat_fragment, container, false)
    }

}
