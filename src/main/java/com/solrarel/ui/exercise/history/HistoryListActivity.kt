/*
 * Shows two HistoryListFragment pages for one subject in a tabbed ViewPager. start() puts the
 * subject id into the intent, and onCreate reads it lazily to build both pages before wiring the
 * adapter and the tabs.
 */
package com.solrarel.ui.exercise.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import app.exercise.history.HistoryListFragment
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import kotlinx.android.synthetic.main.exercise_history_list_activity.*

class HistoryListActivity : BaseActivity() {

    companion object {

        const val SUBJECT_ID_EXTRA = "intent_subjectId"

        fun start(context: Context, subjectId: Int) {
            context.startActivity(
                Intent(context, HistoryListActivity::class.java)
                    .apply { putExtra(SUBJECT_ID_EXTRA, subjectId) }
            )
        }
    }

    // Falls back to 0 when the extra is absent.
    private val subjectId by lazy { intent.getIntExtra(SUBJECT_ID_EXTRA,0) }

    // Both pages share the subject id and differ only in the boolean flag; getItem returns these
    // same instances rather than creating new ones.
    private val fragmentList by lazy {
        arrayListOf(
            HistoryListFragment.newInstance(subjectId, true),
            HistoryListFragment.newInstance(subjectId, false)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.exercise_history_list_activity)

        // The limit equals the page count (2), so neither page's view is torn down when switching
        // tabs.
        viewPager.offscreenPageLimit = fragmentList.size
        // With this behaviour only the visible page reaches RESUMED; the other stops at STARTED.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = fragmentList.size

            override fun getItem(position: Int): Fragment = fragmentList[position]
        }

        tabView.bind(viewPager)
    }
}
