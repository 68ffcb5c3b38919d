/*
 * Lists the names of a course's resource files or of its lesson videos, the choice coming from a
 * flag in newInstance's arguments. Loading waits for the fragment's lazy-load call and runs
 * through networkStateView, then the names replace the adapter's list, one TextView row each.
 */
package com.solrarel.ui.learn.course

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import app.api.data
import app.recyclerview.SimpleAdapter
import app.viewer.BaseFragment
import com.solrarel.R
import kotlinx.android.synthetic.main.learn_course_list_fragment.*
import learn.api.LearnClient

/**
 * The course's files by name: its resources, or else its lesson videos.
 */
class CourseListFragment : BaseFragment() {

    companion object {
        private const val ARG_COURSE_ID = "bundle_courseId"
        private const val ARG_IS_RESOURCE = "bundle_isResource"

        fun newInstance(courseId: Int, isResource: Boolean) = CourseListFragment().apply {
            arguments = bundleOf(ARG_COURSE_ID to courseId, ARG_IS_RESOURCE to isResource)
        }
    }

    /**
     * Missing arguments fall back to course 0 and to videos rather than resources.
     */
    private val courseId by lazy { arguments?.getInt(ARG_COURSE_ID, 0) ?: 0 }
    private val isResource by lazy { arguments?.getBoolean(ARG_IS_RESOURCE, false) ?: false }
    /**
     * The row layout's root is cast to TextView, so the item layout must be a single TextView.
     */
    private val adapter = SimpleAdapter<String>().setListItem(R.layout.learn_course_list_item) { item ->
        (this as TextView).text = item
    }

    override fun getContentView(inflater: LayoutInflater, container: ViewGroup?): View? {
        return inflater.inflate(R.layout.learn_course_list_fragment, container, false)
    }

    override fun onInitView() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
    }

    override fun onLazyLoad() {
        loadData()
    }

    private fun loadData() = networkStateView.launch(this) {
        // Both branches reduce the response to plain names; the video list is asked with 0 as its
        // second argument, the same call ScheduleFragment makes for a course.
        adapter.submitList(
            if (isResource) data(LearnClient.getResourceList(courseId)).map { it.name }
            else data(LearnClient.getVideoList(courseId, 0)).map { it.name })
    }
}
