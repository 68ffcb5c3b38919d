/*
 * Shows a live room's course list: setCourses fills a backing list, and setupViews binds that list
 * to the list view and marks the network state as successful.
 */
package app.learn.live

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.course.model.Course
import app.viewer.BaseFragment
import com.solrarel.R
import com.solrarel.ui.main.home.hot.meal.MealListView
import com.solrarel.view.NetworkStateView

/**
 * 直播间课程列表页面
 */
class CourseListFragment : BaseFragment() {

    private val courseList: ArrayList<Course> = ArrayList()

    override fun setupViews() {
        // setCourses does not call setData again, so this is the only place the view is handed the
        // list.
        requireView().findViewById<MealListView>(R.id.courseListView).setData(courseList)
        requireView().findViewById<NetworkStateView>(R.id.networkStateView).success()
    }

    override fun initData() {

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View? {
        return inflater.inflate(R.layout.learn_live_course_fragment, container, false)
    }

    fun setCourses(courses: List<Course>) {
        this.courseList.clear()
        this.courseList.addAll(courses)
    }

}
