/*
 * Shows a live room's teacher list: setTeachers replaces a backing list, and setupViews puts the
 * teacher count in the title, binds the list to the list view and marks the network state as
 * successful.
 */
package app.learn.live

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.course.model.TeacherProfile
import app.viewer.BaseFragment
import com.solrarel.R
import com.solrarel.ui.meal.detail.teacher.TeacherListView
import com.solrarel.view.NetworkStateView

/**
 * 直播间老师列表页面
 */
class TeacherListFragment : BaseFragment() {

    private val teacherList: ArrayList<TeacherProfile> = ArrayList()

    override fun setupViews() {
        // The count is read once here, so teachers set afterwards leave the title stale.
        requireView().findViewById<TextView>(R.id.tv_teacherTitle).text = getString(R.string.pack_detail_teacher_title, teacherList.size)
        requireView().findViewById<TeacherListView>(R.id.rv_teacher).setData(teacherList)
        requireView().findViewById<NetworkStateView>(R.id.networkStateView).success()
    }

    override fun initData() {

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View? {
        return inflater.inflate(R.layout.learn_live_teacher_fragment, container, false)
    }

    /**
     * Clearing before adding makes repeated calls replace the list rather than append to it.
     */
    fun setTeachers(teachers: List<TeacherProfile>) {
        this.teacherList.clear()
        this.teacherList.addAll(teachers)
    }
}
