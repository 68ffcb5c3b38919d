/*
 * Hosts the schedule tree for one meal. It fetches the lesson groups for the meal id from the
 * intent and hands them to the root group view with an empty path. The scroll callback is wired
 * before loading, so expanding a row at any depth smooth-scrolls the page to it.
 */
package com.solrarel.ui.meal.detail.schedule

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.solrarel.R
import app.api.data
import app.api2.ApiServiceImpl
import com.solrarel.ui.BaseActivity
import kotlinx.android.synthetic.main.course_detail_schedule_list_activity.*
import kotlinx.coroutines.Job

class ScheduleListActivity : BaseActivity() {

    // Adds up the view's top offsets until the scroll view is reached
    private fun getOffset(view: View, y: Int): Int {
        val parent = view.parent as ViewGroup
        // The view must sit inside scrollView. For example, a button at top 20 in a row at top 300
        // of a list at top 50 in scrollView gives 20 + 300 + 50 = 370.
        return if (parent == scrollView) y + view.top else getOffset(parent, y + view.top)
    }

    private fun loadData(): Job {
        return networkStateView.launch(this@ScheduleListActivity) {
            val list = data(ApiServiceImpl.getLessonListWithType(mealId))
            scheduleGroupListView.setData(list, arrayListOf())
        }
    }

    /**
     * Falls back to 0 when the intent carries no meal id.
     */
    private val mealId: Int by lazy { intent.getIntExtra(EXTRA_MEAL_ID, 0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.course_detail_schedule_list_activity)
        scheduleGroupListView.scrollTop = { view ->
            val offset = getOffset(view, 0)
            scrollView.smoothScrollTo(0, offset)
        }
        loadData()
    }

    companion object {
        const val EXTRA_MEAL_ID = "intent_mealId"
        fun start(context: Context, mealId: Int) {
            val intent = Intent(context, ScheduleListActivity::class.java)
            intent.putExtra(EXTRA_MEAL_ID, mealId)
            context.startActivity(intent)
        }
    }
}
