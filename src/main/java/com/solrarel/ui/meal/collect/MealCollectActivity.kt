/*
 * Loads the collected course list with getCourseCollect and shows it in a MealListView, or shows
 * an empty-state image instead. Loading runs through the NetworkStateView's launch. It runs once
 * in onCreate and again each time IntValue.value emits.
 */
package com.solrarel.ui.meal.collect

import android.os.Bundle
import android.widget.ImageView
import androidx.core.view.isVisible
import app.api.data
import app.api2.ApiServiceImpl
import app.state.IntValue
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.main.home.hot.meal.MealListView
import com.solrarel.view.NetworkStateView

/**
 * 我的收藏
 */

class MealCollectActivity : BaseActivity() {

    init {
        IntValue.value.observe(this) {
            loadData()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.meal_collect_activity)
        
        loadData()
    }

    private fun loadData() = findViewById<NetworkStateView>(R.id.networkStateView).launch(this) {
        // 获取课程列表
        val dataList = ApiServiceImpl.getCourseCollect().data()
        findViewById<MealListView>(R.id.courseListView).setData(dataList)
        // Exactly one of the empty image and the list is visible, so zero items shows the image
        // and hides the list.
        findViewById<ImageView>(R.id.iv_empty).isVisible = dataList.isEmpty()
        findViewById<MealListView>(R.id.courseListView).isVisible = !dataList.isEmpty()
    }
}
