/*
 * Shows four order-list pages in a swipeable pager whose tabs are tied to it. Each page is an
 * OrderListFragment built with its own argument: null, 1, 0 and 2, in page order.
 */
package com.solrarel.ui.order.list

import android.os.Bundle
import androidx.fragment.app.FragmentPagerAdapter
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import ui.order.list.OrderListFragment
import kotlinx.android.synthetic.main.order_list_activity.*

class OrderListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.order_list_activity)

        val fragmentList = arrayListOf(
            OrderListFragment.newInstance(null),
            OrderListFragment.newInstance(1),
            OrderListFragment.newInstance(0),
            OrderListFragment.newInstance(2)
        )

        // Only the visible page reaches the resumed state. Pages the adapter keeps alive stay
        // merely started. getItem hands back the prebuilt fragments by index, so tab order matches
        // the list above.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(i: Int) = fragmentList[i]
            override fun getCount() = fragmentList.size
        }
        tabView.bind(viewPager)
    }


}
