package com.solrarel.ui.meal.collect

import android.os.Bundle
import app.api2.ApiServiceImpl
import app.api.data
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import kotlinx.android.synthetic.main.course_collect_activity.*
import kotlinx.coroutines.Job

class CourseCollectActivity : BaseActivity() {

    /**
     * Returns the Job so a caller can cancel or rerun the request. The list is set only after
     * data() returns.
     */
    private fun loadData(): Job = networkStateView.launch(this) {
        val list = ApiServiceImpl.getCourseCollect().data()
        courseListView.setData(list)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.course_collect_activity)
        // This runs after setContentView because the synthetic view references need the inflated
        // layout.
        loadData()
    }
}
