/*
 * Lists the on-demand videos of a meal that are marked as trial-viewable, and opens the player for
 * a tapped one. start passes the meal id as an intent extra, and mealId reads it lazily. onCreate
 * wires the RecyclerView to the adapter, and loadData fills the adapter from
 * getLessonListWithType.
 */
package com.solrarel.ui.meal.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.data
import app.api2.ApiServiceImpl
import app.recyclerview.SimpleAdapter
import com.solrarel.R
import com.solrarel.player.video.VideoPlayerActivity
import com.solrarel.ui.BaseActivity
import learn.bean.VideoBean
import video.player.VideoInfo
import kotlinx.android.synthetic.main.meal_detail_audition_activity.*
import kotlinx.android.synthetic.main.meal_detail_audition_activity_list_item.view.*

/**
 * 试听列表
 */

class AuditionActivity : BaseActivity() {

    companion object {
        const val EXTRA_MEAL_ID = "intent_mealId"

        fun start(context: Context, mealId: Int) {
            val intent = Intent(context, AuditionActivity::class.java)
            intent.putExtra(EXTRA_MEAL_ID, mealId)
            context.startActivity(intent)
        }
    }

    class Item(val title: String, val videoBean: VideoBean)

    // Falls back to 0 when the extra is absent, for example when the activity is started without
    // going through start.
    private val mealId by lazy { intent.getIntExtra(EXTRA_MEAL_ID,0)
    }

    private val adapter = SimpleAdapter<Item>()
        .setListItem(R.layout.meal_detail_audition_activity_list_item) { item ->
            tv_title.text = item.title
            // The lesson title is set and then hidden, so each row shows only the video name.
            tv_title.visibility = View.GONE
            tv_text.text = item.videoBean.name
            setOnClickListener {
                VideoPlayerActivity.start(context, VideoInfo(videoId = item.videoBean.fileUrl))
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.meal_detail_audition_activity)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter

        loadData()
    }

    private fun loadData() = loadingDialog.launch(this) {
        // Flattens each lesson's resourceList into one Item per resource, each carrying the lesson
        // name. For example, two lessons with three and two resources give five items before
        // filtering.
        val list = ApiServiceImpl.getLessonListWithType(mealId).data().flatMap { item ->
            return@flatMap item.resourceList.map {
                Item(item.name, it)
            }
        }.filter {
            it.videoBean.isVod && it.videoBean.trySee
        }
        adapter.setData(list)
    }

}
