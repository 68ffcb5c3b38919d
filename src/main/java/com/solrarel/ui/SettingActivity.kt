/*
 * Lets the user switch three AppNetwork preferences with DragCheckBoxView controls. onCreate sets
 * each box from its stored value before it attaches that box's listener. Each listener object then
 * writes the new state straight back through the matching AppNetwork setter.
 */
package com.solrarel.ui

import android.os.Bundle
import com.solrarel.AppNetwork
import com.solrarel.R
import com.solrarel.view.DragCheckBoxView
import kotlinx.android.synthetic.main.setting_activity.*

class SettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setting_activity)
        // No listener is attached yet, so this first assignment can't write back to AppNetwork
        // through one.
        cb_episodic.setChecked(AppNetwork.isEpisodic())
        cb_episodic.setOnCheckedChangeListener(EpisodicCheckListener)
        cb_mobileNetworkAutoPlay.setChecked(AppNetwork.isMobileNetworkAutoPlay())
        cb_mobileNetworkAutoPlay.setOnCheckedChangeListener(MobileAutoPlayCheckListener)
        cb_mobileNetworkPlayOrDownload.setChecked(AppNetwork.isMobileNetworkPlayOrDownload())
        cb_mobileNetworkPlayOrDownload.setOnCheckedChangeListener(MobilePlayOrDownloadCheckListener)
    }

    // The listeners are singleton objects that implement the function type directly, so they hold
    // no reference to the activity and ignore the view argument.
    object EpisodicCheckListener : ((DragCheckBoxView, Boolean) -> Unit) {
        override fun invoke(view: DragCheckBoxView, isChecked: Boolean) {
            AppNetwork.setEpisodic(isChecked)
        }

    }

    object MobileAutoPlayCheckListener : ((DragCheckBoxView, Boolean) -> Unit) {
        override fun invoke(view: DragCheckBoxView, isChecked: Boolean) {
            AppNetwork.setMobileNetworkAutoPlay(isChecked)
        }

    }

    object MobilePlayOrDownloadCheckListener : ((DragCheckBoxView, Boolean) -> Unit) {
        override fun invoke(view: DragCheckBoxView, isChecked: Boolean) {
            AppNetwork.setMobileNetworkPlayOrDownload(isChecked)
        }

    }
}
