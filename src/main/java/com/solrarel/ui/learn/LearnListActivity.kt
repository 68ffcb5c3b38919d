/*
 * Shows one level of a course-type tree, taking the full type list, the path of parent types and
 * the meal from the intent extras. The title comes from the innermost parent, or from the meal
 * name when the path is empty. An empty list means no tree is loaded yet, so the child types of
 * the meal are fetched through LearnClient inside the network state view's launch. A non-empty
 * list is handed straight to LearnListView and the state view is marked as successful.
 */
package com.solrarel.ui.learn

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.solrarel.R
import app.api.data
import learn.api.LearnClient
import learn.bean.CourseType
import learn.bean.MealBean
import com.solrarel.ui.BaseActivity
import com.solrarel.view.NetworkStateView
import com.solrarel.view.TitleBarView
import kotlinx.coroutines.Job

class LearnListActivity : BaseActivity() {
    /**
     * These are read lazily from the extras written by createIntent, so the casts to non-null
     * types throw if a key is missing.
     */
    private val list by lazy { intent.getSerializableExtra(listExtra) as ArrayList<CourseType> }
    private val parentList by lazy { intent.getSerializableExtra(parentListExtra) as ArrayList<CourseType> }
    private val mealBean by lazy { intent.getSerializableExtra(mealBeanExtra) as MealBean }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.learn_list_activity)
        findViewById<TitleBarView>(R.id.titleBarView).setTitle(parentList.lastOrNull()?.name ?: mealBean.name)
        // Only an empty list triggers a network load, so deeper screens that receive the full list
        // never refetch.
        if (list.isEmpty()) {
            loadData()
        } else {
            findViewById<LearnListView>(R.id.learnListView).setData(list, parentList, mealBean)
            findViewById<NetworkStateView>(R.id.networkStateView).success()
        }
    }

    private fun loadData(): Job = findViewById<NetworkStateView>(R.id.networkStateView).launch(this) {
        val list = LearnClient.getChildTypes(mealBean.id).data()
        // The fetched list replaces the one from the intent, but the parent path stays unchanged.
        findViewById<LearnListView>(R.id.learnListView).setData(list, parentList, mealBean)
    }

    companion object {
        const val listExtra = "intent_list"
        const val parentListExtra = "intent_parentList"
        const val mealBeanExtra = "intent_mealBean"

        fun start(context: Context, list: ArrayList<CourseType>, parentList: ArrayList<CourseType>, mealBean: MealBean) {
            context.startActivity(createIntent(context, list, parentList, mealBean))
        }

        /**
         * start only wraps this, so any caller building its own intent must still set all three
         * extras.
         */
        fun createIntent(context: Context, list: ArrayList<CourseType>, parentList: ArrayList<CourseType>, mealBean: MealBean) = Intent(context, LearnListActivity::class.java).apply {
            putExtra(listExtra, list)
            putExtra(parentListExtra, parentList)
            putExtra(mealBeanExtra, mealBean)
        }
    }
}
