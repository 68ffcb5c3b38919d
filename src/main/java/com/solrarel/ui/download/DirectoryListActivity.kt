/*
 * Shows two DirectoryListFragment pages, created with arguments 1 and 2, in a ViewPager and links
 * the pager to tabView for switching between them.
 */
package com.solrarel.ui.download

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.download.ui.DirectoryListFragment
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import kotlinx.android.synthetic.main.download_directory_list_activity.*

class DirectoryListActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.download_directory_list_activity)

        val fragmentList = arrayListOf(
            DirectoryListFragment.newInstance(1),
            DirectoryListFragment.newInstance(2)
        )

        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // The adapter returns pages by position from the fixed two-item list, and
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed
        // state.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment {
                return fragmentList[position]
            }

            override fun getCount(): Int {
                return fragmentList.size
            }
        }

        // tabView is bound after the adapter is attached, so the pager it receives already has
        // both pages.
        tabView.bind(viewPager)

    }
}
