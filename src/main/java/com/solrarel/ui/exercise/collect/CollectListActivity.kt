/*
 * Shows a vertical list of question texts for the subject passed in the start extra. onCreate sets
 * the layout manager, a spacing decoration and a simple adapter, and only then calls loadData.
 * loadData runs inside networkStateView.launch, fetches the collect list for the subject and hands
 * the unwrapped result to that adapter. This order matters because loadData casts
 * recyclerView.adapter to SimpleAdapter, so the cast would fail if the adapter were not set first.
 */
package com.solrarel.ui.exercise.collect

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import api.test.ExerciseApi
import app.api.data
import app.recyclerview.SimpleAdapter
import exercise.bean.QuestionBean
import app.android.dimens.DensityUtils
import app.recyclerview.simpleAdapter
import kotlinx.android.synthetic.main.exercise_collect_list_activity.*

class CollectListActivity : BaseActivity() {
    // A missing extra gives subject id 0.
    private val subjectId by lazy { intent.getIntExtra(EXTRA_SUBJECT_ID, 0) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.exercise_collect_list_activity)

        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                // pos can be -1 for a view that is being removed, and the pos <= 0 check below
                // also gives it top space.
                val pos = parent.getChildAdapterPosition(view)
                outRect.top = 0
                outRect.right = 0
                // Each item has 16dp below it, and only the first also has 16dp above, so items
                // sit 16dp apart.
                outRect.bottom = DensityUtils.dp2px(this@CollectListActivity, 16)
                outRect.left = 0
                if (pos <= 0) {
                    outRect.top = DensityUtils.dp2px(this@CollectListActivity, 16)
                }
            }
        })

        recyclerView.simpleAdapter<QuestionBean>(R.layout.exercise_collect_list_item,{
            // The item layout's root view must be a TextView, or this cast throws.
            holder, item -> (holder.itemView as TextView).text = item.content
        })

        loadData()
    }

    private fun loadData() = networkStateView.launch(this) {
        (recyclerView.adapter as SimpleAdapter<QuestionBean>).setData(data(ExerciseApi.collectList(subjectId)))
    }

    companion object {
        const val EXTRA_SUBJECT_ID = "intent_subjectId"
        /**
         * Callers use this helper so the subject id is stored under EXTRA_SUBJECT_ID, the key
         * subjectId reads.
         */
        fun start(context: Context, subjectId: Int) {
            val intent = Intent(context, CollectListActivity::class.java)
            intent.putExtra(EXTRA_SUBJECT_ID, subjectId)
            context.startActivity(intent)
        }
    }
}
