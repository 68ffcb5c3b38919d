/*
 * Lists every live lesson for the subject id stored in AppNetwork. The request runs once in
 * onCreate under the page's NetworkStateView, and its result goes to LiveListView, which was
 * switched to white cards first.
 */
package com.solrarel.ui.main.home.live

import android.os.Bundle
import app.api.data
import app.api2.ApiServiceImpl
import com.solrarel.AppNetwork
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import com.solrarel.view.NetworkStateView

/**
 * 全部直播：当前科目下的所有直播课
 */
class LiveListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_home_live_list_activity)
        // White cards on this grey page.
        findViewById<LiveListView>(R.id.liveListView).isWhiteBackground = true
        findViewById<NetworkStateView>(R.id.networkStateView).launch(this) {
            // The second argument is passed as null.
            val list = ApiServiceImpl.getAllLive(AppNetwork.getTypeId(), null).data()
            findViewById<LiveListView>(R.id.liveListView).setData(list)
        }
    }
}
