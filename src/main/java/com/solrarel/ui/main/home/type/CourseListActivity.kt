/*
 * Shows the course list for one category. start puts an id and a name into the Intent. onCreate
 * shows the name in the title bar and then calls loadData, which fetches courses for that id
 * inside the network state view's launch block and hands them to the MealListView. id and name are
 * read lazily from the Intent extras; a missing id becomes 0 and a missing name an empty string.
 */
package com.solrarel.ui.main.home.type

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.solrarel.R
import app.api.data
import app.api2.ApiServiceImpl
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.main.home.hot.meal.MealListView
import com.solrarel.view.NetworkStateView
import com.solrarel.view.TitleBarView
import kotlinx.coroutines.Job

/**************************************
* 课程列表
***************************************/
class CourseListActivity : BaseActivity() {

    private val id by lazy { intent.getIntExtra(EXTRA_ID, 0) }
    private val name by lazy { intent.getStringExtra(EXTRA_NAME) ?: "" }

    companion object {
        const val EXTRA_ID = "intent_id"
        const val EXTRA_NAME = "intent_name"

        fun start(context: Context, id: Int, name: String) {
            val intent = Intent(context, CourseListActivity::class.java)
            intent.putExtra(EXTRA_ID, id)
            intent.putExtra(EXTRA_NAME, name)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.course_list_activity)

        val titleBarView = findViewById<TitleBarView>(R.id.titleBarView)
        titleBarView.setTitle(name)

        loadData()
    }

    private fun loadData(): Job {
        val stateView = findViewById<NetworkStateView>(R.id.networkStateView)
        // onCreate discards the Job this returns. The list view is looked up only after the fetch
        // inside the block returns.
        return stateView.launch(this) {
            val api = ApiServiceImpl
            val list = data(api.getCourseList(id))

            val mealListView = findViewById<MealListView>(R.id.courseList)
            mealListView.setData(list)
        }
    }

}
