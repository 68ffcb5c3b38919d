/*
 * Shows one course package as tabbed lesson trees and offers to resume the last watched lesson.
 * loadData fetches the user's packages and this package's lessons, fills allLessons and tabData,
 * then refreshes the pager, the tab titles, the current tab and the progress dialog. The pager
 * adapter reads those lists, so it builds no pages until loadData has filled them and set
 * mealBean. getParentList turns a lesson id into its root-first ancestor chain, and openLearnVideo
 * hands that chain to the video screen.
 */
package com.solrarel.ui.learn

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.FragmentPagerAdapter
import androidx.fragment.app.FragmentStatePagerAdapter

import com.solrarel.R
import app.api.data
import app.learn.tree.LearnProgressDialog
import app.learn.tree.TreeLearnFragment
import learn.api.LearnClient
import learn.bean.CourseType
import learn.bean.MealBean
import com.solrarel.player.Player
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.learn.player.LearnVideoActivity
import kotlinx.android.synthetic.main.learn_activity.*

class LearnActivity : BaseActivity() {

    private lateinit var mealBean: MealBean //当前套餐
    init {
        // Any change of the player's shared state reloads the package, so the tabs and the resume
        // dialog reflect it.
        Player.getSharedState().observe(this) {
            loadData()
        }
    }

    private val mealId by lazy { intent.getIntExtra(INTENT_MEAL_ID, 0) } //套餐id

    //学习上一次进度弹窗
    private val learnProgressDialog by lazy {
        // Resuming builds the chain that ends at the watched lesson and opens it with playback on.
        LearnProgressDialog(this) { watchVideo ->
            openLearnVideo(getParentList(allLessons, ArrayList(), watchVideo.childtypeId),true)
        }
    }

    private val allLessons = ArrayList<CourseType>() //所有的lessons
    private val tabData = ArrayList<CourseType>()  //顶部tabView

    //获取所有的课程
    private fun loadData()= networkStateView.launch(this) {
        val mealList = LearnClient.getMyCourses().data() //所有课程子表
        // first throws if no course has this id; mealId is 0 when the extra is missing.
        mealBean = mealList.first { it.id == mealId }
        val lessonList = LearnClient.getChildTypes(mealId).data()
        allLessons.run {
            clear()
            addAll(lessonList)
        }
        //设置标题
        tv_title.text = mealBean.name
        val topTabList = lessonList.filter { it.parentId == 0 } //顶级树
        tabData.run {
            clear()
            addAll(topTabList)
        }
        // Because getItemPosition returns POSITION_NONE, this drops every existing page and
        // rebuilds it from the new tabData.
        viewPager.adapter?.notifyDataSetChanged()
        tabView.setData(topTabList.map { it.name })
        viewPager.setCurrentItem(topTabList.indexOfFirst {
            it.id == mealBean.watchVideo?.childOne
        }, true)

        //显示学习上一次进度
        mealBean.watchVideo?.let {
            learnProgressDialog.show(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.learn_activity)
        setDarkStatusBar(false)
        viewPager.adapter = object:FragmentStatePagerAdapter(supportFragmentManager,FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){
            override fun getCount(): Int {
                return tabData.size
            }

            override fun getItem(position: Int): TreeLearnFragment {
                // A copy of allLessons is passed so that a later clear in loadData leaves the
                // fragment's list intact; -1 means there is no watched lesson.
                return TreeLearnFragment.newInstance(tabData[position], ArrayList(allLessons), mealBean.watchVideo?.childtypeId
                    ?: -1)
            }

            override fun getItemPosition(`object`: Any): Int {
                return POSITION_NONE
            }

        }
        tabView.bind(viewPager)
        loadData()
    }


    //从子节点开始向上依次收集父级节点
    private fun getParentList(data: List<CourseType>, parentList: ArrayList<CourseType>, parentId: Int): ArrayList<CourseType> {
        // Walks upward and inserts each found node at index 0, so the result is root first: ids 9
        // (parent 5), 5 (parent 1) and 1 (parent 0) give [1, 5, 9]. The recursion stops when no
        // node has the id.
        val clazz = data.firstOrNull { it.id == parentId }
        clazz?.let {
            parentList.add(0,it)
            getParentList(data, parentList, it.parentId)
        }
        return parentList
    }

    //跳转学习界面
    fun openLearnVideo(parentList:ArrayList<CourseType>,isPlay:Boolean) {
        // Video id 0 is passed when the package has no watch record.
        LearnVideoActivity.start(this,parentList,mealBean, mealBean.watchVideo?.videoId ?: 0,isPlay)
        learnProgressDialog.dismiss()
    }

    companion object {
        private const val INTENT_MEAL_ID = "intent_mealId"
        fun start(context: Context,mealId:Int){
            val intent = Intent(context,LearnActivity::class.java)
            intent.putExtra(INTENT_MEAL_ID,mealId)
            context.startActivity(intent)
        }
    }
}
