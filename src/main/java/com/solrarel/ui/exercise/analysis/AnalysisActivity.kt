/*
 * Lists the signed-in user's video lessons and, when one is tapped, opens the meal linked to it.
 * onCreate sets up the list with its spacing and adapter, then calls loadData, which fetches the
 * lessons for the current user id while the network state view tracks the request, and fills the
 * adapter. Tapping a lesson row calls openMeal, which looks up that lesson's meal ids while the
 * loading dialog is shown and acts on how many come back.
 */
package com.solrarel.ui.exercise.analysis

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.UserSession
import com.solrarel.R
import app.api.data
import api.test.ExerciseApi
import exercise.bean.VideoLesson
import app.android.dimens.dp2px
import app.recyclerview.SimpleAdapter
import app.imageutil.loadUrl
import app.toast.showToast
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.meal.detail.MealDetailActivity
import com.solrarel.view.NetworkStateView
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.exercise_analysis_activity.*
import kotlinx.coroutines.Job

class AnalysisActivity : BaseActivity() {

    companion object {

        fun start(context: Context) {

            context.startActivity(Intent(context, AnalysisActivity::class.java))
        }
    }

    private fun openMeal(analysis: VideoLesson): Job = loadingDialog.launch(this) {

        val data = data(ExerciseApi.getMealIds(analysis.videoId))

        // Exactly one linked meal opens directly, several go to the picker, and none is told in a
        // toast.
        if (data.size == 1) {

            data.first().let {

                MealDetailActivity.launch(this@AnalysisActivity, it.mealId, it.courseVideoId)
            }
        } else if (data.isEmpty()) {

            showToast(this@AnalysisActivity, getString(R.string.more_recycler_view_empty))
        } else {

            // Several meals: let the user pick one
            AlertDialog.Builder(this@AnalysisActivity)
                    .setItems(data.map { it.mealName }.toTypedArray()) { dialog, which ->

                        data[which].let {

                            // The dialog's names were built from data in the same order, so which,
                            // the index of the tapped name, picks the matching meal.
                            MealDetailActivity.launch(
                                    this@AnalysisActivity, it.mealId, it.courseVideoId)
                        }
                    }
                    .show()
        }

    }


    /**
     * An empty reply still yields one Empty row, so the list shows its empty layout instead of a
     * blank screen; otherwise each lesson becomes one Item.
     */
    private fun loadData(): Job = networkStateView.launch(this) {

        val data = data(ExerciseApi.getVideoParsingList(UserSession.getUserId()))

        adapter.setData(
                if (data.isEmpty()) {

                    arrayListOf(Empty())
                } else {

                    data.map { Item(it) }
                })
    }


    /**
     * A shared base type lets one adapter hold both lesson rows and the empty placeholder; each
     * addClassListItem call maps one subclass to its own layout.
     */
    open class BaseItem

    class Item(val analysis: VideoLesson) : BaseItem()

    class Empty : BaseItem()

    private val adapter = SimpleAdapter<BaseItem>()
            .addClassListItem<Item>(
                    R.layout.exercise_analysis_activity_list_item) { item ->

                item.analysis.let {

                    findViewById<TextView>(R.id.tv_title).text = it.videoName
                    findViewById<TextView>(R.id.tv_desc).text = "高清   |   ${it.duration}"

                    findViewById<CircleImageView>(R.id.iv_teacherAvatar)
                            .loadUrl(this, it.teacherPicture, R.drawable.ic_default_avatar)

                    findViewById<TextView>(R.id.tv_teacherName).text = it.teacherName

                    // Each row's listener captures that row's lesson, and every tap starts a new
                    // lookup job.
                    setOnClickListener { _ ->

                        openMeal(it)
                    }
                }
            }
            .addClassListItem<Empty>(
                    R.layout.exercise_analysis_activity_list_item_empty) { item -> }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.exercise_analysis_activity)
        setDarkStatusBar(false)

        recyclerView.layoutManager = LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,
                false)

        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.adapter = adapter

        // This runs on every creation, so a recreated activity fetches the list again.
        loadData()

    }

    /**
     * Like the adapter, this is a property initializer, so it already exists when onCreate
     * attaches it.
     */
    private val itemDecoration = object : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)

            outRect.apply {
                left = dp2px(16)
                // Only position 0 gets a top gap: with 16dp below every row, rows end up 16dp
                // apart rather than 32dp.
                top = if (parent.getChildAdapterPosition(view) > 0) 0 else dp2px(16)
                right = dp2px(16)
                bottom = dp2px(16)
            }
        }
    }
}
