/*
 * Hosts five pages in a ViewPager that is tied to a bottom tab bar, and can be opened on a chosen
 * page. The companion builders put a page index and a hot-course flag into the intent. Both
 * onCreate and onNewIntent pass that intent to newIntent, which switches the page and then posts a
 * scroll of the home fragment. A page-change listener darkens the status bar on every page except
 * the learn page.
 */
package com.solrarel.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import androidx.fragment.app.FragmentPagerAdapter
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import app.viewer.BaseFragment
import app.ui.course.CourseFragment
import com.solrarel.ui.main.exercise.ExerciseFragment
import ui.main.home.HomeFragment
import app.ui.learn.LearnFragment
import app.ui.mine.MineFragment
import kotlinx.android.synthetic.main.main_activity.*

class MainActivity : BaseActivity() {
    companion object {
        const val INTENT_INDEX = "intent_index"
        const val INTENT_IS_HOT_COURSE = "intent_isHotCourse"
        /**
         * Both extras are false or zero, so newIntent shows page 0 and scrolls the home fragment
         * to its top.
         */
        fun start(context: Context) {
            context.startActivity(createIntent(context, 0, false))
        }

        fun startHotCourse(context: Context) {
            context.startActivity(createIntent(context, 0, true))
        }

        /**
         * Index 2 is learnFragment in the list order built in onCreate, and that is also the one
         * page where the status bar is not dark.
         */
        fun startLearn(context: Context) {
            context.startActivity(createIntent(context, 2, false))
        }

        private fun createIntent(context: Context, index: Int, isHotCourse: Boolean): Intent {
            return Intent(context, MainActivity::class.java).apply {
                putExtra(INTENT_INDEX, index)
                putExtra(INTENT_IS_HOT_COURSE, isHotCourse)
            }
        }
    }

    // The pages are kept in fields so that newIntent can call homeFragment directly, without
    // looking it up through the adapter.
    private val homeFragment: HomeFragment = HomeFragment()
    private val courseFragment: CourseFragment = CourseFragment()
    private val learnFragment: LearnFragment = LearnFragment()
    private val exerciseFragment: ExerciseFragment = ExerciseFragment()
    private val mineFragment: MineFragment = MineFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        val fragmentList = arrayListOf<BaseFragment>(
            homeFragment,
            courseFragment,
            learnFragment,
            exerciseFragment,
            mineFragment
        )
        // With a limit equal to the page count (5), every page stays attached once created, so
        // switching pages does not recreate their views.
        viewPager.offscreenPageLimit = fragmentList.size
        viewPager.adapter = object :
            FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment = fragmentList[position]
            override fun getCount() = fragmentList.size
        }
        bottomTabView.bind(viewPager)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                setDarkStatusBar(position != 2)
            }
        })
        if (null != intent) {
            newIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (null != intent) {
            newIntent(intent)
        }
    }

    // Missing extras default to page 0 and no hot course. The posted scroll runs on the home
    // fragment even when the index points to another page.
    private fun newIntent(intent: Intent) {
        val index = intent.getIntExtra(INTENT_INDEX, 0)
        val isHotCourse = intent.getBooleanExtra(INTENT_IS_HOT_COURSE, false)
        viewPager?.setCurrentItem(index, true)
        // Scroll the home page once the page switch has been laid out
        viewPager?.post {
            if (isHotCourse) {
                homeFragment.scrollHotCourse()
            } else {
                homeFragment.scrollTop()
            }
        }
    }
}
