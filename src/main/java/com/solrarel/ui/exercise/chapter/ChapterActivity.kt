/*
 * Shows a subject's chapters as a collapsible tree of sections, groups and lessons, and starts a
 * chapter test when a lesson row is tapped. loadData fetches the chapter list for the subject id
 * from the intent, buildItems turns each Chapter into an item by its position in the hierarchy,
 * and TreeAdapter lays them out, with one placeholder row when the list is empty. Tapping a
 * section or group toggles it and rebinds only that row, while the item decoration draws dividers
 * from each visible row's expanded state and sibling position. selectId records the last started
 * chapter, so that a reload triggered by MixedState.countEvent re-expands that chapter's parent.
 */
package com.solrarel.ui.exercise.chapter

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R
import app.api.data
import api.test.ExerciseApi
import exercise.bean.Chapter
import app.android.dimens.dp2px
import app.recyclerview.TreeAdapter
import app.recyclerview.buildTree
import app.recyclerview.TreeItem
import app.toast.showToast
import app.state.MixedState
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.exercise.DoAnswerActivity
import com.solrarel.view.LineProgress
import com.solrarel.view.NetworkStateView

class ChapterActivity : BaseActivity() {

    /**
     * Falls back to 0 when the extra is absent; the companion start always supplies it.
     */
    private val subjectId: Int by lazy { intent.getIntExtra(EXTRA_SUBJECT_ID, 0) }
    /**
     * Reassigned in buildItems to the item whose chapter id equals selectId, so it tracks the
     * newest tree after each reload.
     */
    private var selectItem: BaseItem? = null
    private var selectId = 0

    /**
     * Dividers are half of one dp in pixels tall: an expanded section gets one along its bottom
     * edge, inset 16 dp on each side, and a group that is not its parent's first child gets one
     * along its top edge, inset 35 dp.
     */
    private val itemDecoration = object : RecyclerView.ItemDecoration() {
        private val paint: Paint = Paint().apply { color = 0xffe6e6e6.toInt() }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            super.onDraw(c, parent, state)
            parent.children.forEach {
                // A child that is being removed may report NO_POSITION (-1), and getOrNull skips
                // such rows.
                parent.getChildAdapterPosition(it).apply {
                    adapter.currentList.getOrNull(this)?.apply {
                        when (this) {
                            is SectionItem -> if (isExpand) {
                                c.drawRect(
                                    dp2px(16).toFloat(),
                                    it.bottom - dp2px(1) * 0.5F,
                                    (it.width - dp2px(16)).toFloat(),
                                    it.bottom.toFloat(),
                                    paint
                                )
                            }
                            is GroupItem -> if (!isChildFirst) {
                                c.drawRect(
                                    dp2px(35).toFloat(),
                                    it.top.toFloat(),
                                    (it.width - dp2px(35)).toFloat(),
                                    it.top + dp2px(1) * 0.5F,
                                    paint
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Inside each bind lambda, findViewById and setOnClickListener act on the row view, so the
     * activity must be qualified explicitly to reach the RecyclerView.
     */
    private val adapter = TreeAdapter<BaseItem>()
        .addClassListItem<SectionItem>(R.layout.exercise_chapter_activity_tree_list_item_1) { item, holder ->
            val chapter = item.chapter
            findViewById<ImageView>(R.id.iv_icon1).setImageResource(
                if (item.isExpand) R.drawable.learn_fragment_list_item_group_icon_0
                else R.drawable.learn_fragment_list_item_group_icon_1
            )

            findViewById<RatingBar>(R.id.rb_complexity).rating = chapter.level
            findViewById<TextView>(R.id.tv_name1).text = chapter.name
            setOnClickListener {
                // holder.adapterPosition is read when the click happens, which keeps it valid
                // after rows above have been inserted or removed.
                item.switch {
                    this@ChapterActivity.findViewById<RecyclerView>(R.id.recyclerView).adapter
                        ?.notifyItemChanged(holder.adapterPosition)
                }
            }
        }
        .addClassListItem<GroupItem>(R.layout.exercise_chapter_activity_tree_list_item_2) { item, holder ->
            val chapter = item.chapter
            // Connector dashes are hidden above a first child and below a collapsed last child, so
            // the line stops at the branch end.
            findViewById<ImageView>(R.id.iv_dashed2_1).visibility = if (item.isChildFirst) View.INVISIBLE else View.VISIBLE
            findViewById<ImageView>(R.id.iv_dashed2_2).visibility = if (item.isChildLast && !item.isExpand) View.INVISIBLE else View.VISIBLE
            findViewById<ImageView>(R.id.iv_icon2).setImageResource(
                if (item.isExpand) R.drawable.exercise_chapter_activity_tree_list_item_2_circle_0
                else R.drawable.exercise_chapter_activity_tree_list_item_2_circle_1
            )

            findViewById<TextView>(R.id.tv_name2).text = chapter.name

            // Example: doSum 3 and tiSum 12 give 0.25 and the text "3/12"; float division by a
            // zero tiSum gives NaN or Infinity.
            findViewById<LineProgress>(R.id.progressBar).setProgress(chapter.doSum * 1.0F / chapter.tiSum)
            findViewById<TextView>(R.id.tv_progress).text = "${chapter.doSum}/${chapter.tiSum}"
            // accuracy is a fraction and is truncated, so 0.876 shows as "87%".
            findViewById<TextView>(R.id.tv_accuracy).text = "${(chapter.accuracy * 100).toInt()}%"
            setOnClickListener {
                item.switch {
                    this@ChapterActivity.findViewById<RecyclerView>(R.id.recyclerView).adapter
                        ?.notifyItemChanged(holder.adapterPosition)
                }
            }
        }
        .addClassListItem<LessonItem>(R.layout.exercise_chapter_activity_tree_list_item_3) { item ->
            val chapter = item.chapter
            // The top dash is hidden only for a first child whose parent is not a group, which
            // includes a null parent.
            findViewById<ImageView>(R.id.iv_dashed3_1).visibility = if (item.isChildFirst && item.parent !is GroupItem) View.INVISIBLE else View.VISIBLE
            // Elvis binds tighter than ||, so the bottom dash is hidden for a last child whose
            // parent is missing, is itself a last child, or is a section.
            findViewById<ImageView>(R.id.iv_dashed3_2).visibility = if (item.isChildLast && (item.parent?.isChildLast ?: true || item.parent is SectionItem)) View.INVISIBLE else View.VISIBLE

            findViewById<TextView>(R.id.tv_name3).text = chapter.name
            setOnClickListener { start(chapter) }
        }
        .addClassListItem<EmptyItem>(R.layout.exercise_chapter_activity_tree_list_item_empty) { _ -> }

    /**
     * Observing in init ties the observer to the activity's lifecycle; each event rebuilds the
     * whole list.
     */
    init {
        // 事件触发时重新加载数据
        MixedState.countEvent.observe(this) {
            loadData()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.exercise_chapter_activity)
        setDarkStatusBar(false)
        findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(this@ChapterActivity, LinearLayoutManager.VERTICAL, false)
        }
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(itemDecoration)
        findViewById<RecyclerView>(R.id.recyclerView).setAdapter(adapter)

        loadData()
    }

    /**
     * The submitList callback runs once the new list is applied, so expand() acts on items from
     * the fresh tree.
     */
    private fun loadData() = findViewById<NetworkStateView>(R.id.networkStateView).launch(this) {
        val list =
            ExerciseApi.getChapterList(subjectId).data()
        val items =
            if (list.isEmpty()) listOf(EmptyItem())
            else adapter.buildTree(list.buildItems()) { it.chapter.chapters.buildItems() }
        adapter.submitList(items) {
            selectItem?.parent?.expand()
        }
    }

    private fun List<Chapter>.buildItems(): List<BaseItem> {
        val baseItems = ArrayList<BaseItem>(size)
        forEach {
            // A chapter with parentId 0 is always a section; any other chapter is a lesson with no
            // sub-chapters and a group with some, so parentId 5 and two sub-chapters make a
            // GroupItem.
            val item = if (it.parentId == 0) SectionItem(it)
            else if (it.chapters.isEmpty()) LessonItem(it)
            else GroupItem(it)
            // If several chapters share the id, the last one built wins.
            if (it.id == selectId) selectItem = item
            baseItems.add(item)
        }
        return baseItems
    }

    private fun start(chapter: Chapter) = loadingDialog.launch(this) {
        val testPaper = ExerciseApi.startChapter(chapter.testPageId, chapter.userTestPageId).data()
        if (testPaper.testQuestionList.isNotEmpty()) {
            DoAnswerActivity.startDaily(
                this@ChapterActivity,
                testPaper.testQuestionList,
                testPaper.userTestPageId,
                testPaper.testPageId,
                true
            )
            // selectId changes only after the answer screen opens; an empty paper shows a toast
            // and keeps the previous selection.
            selectId = chapter.id
        } else this@ChapterActivity.showToast("老师正在拼命组卷")
    }

    /**
     * Subclasses add nothing, so the adapter picks each row's layout by item class alone.
     */
    open class BaseItem(val chapter: Chapter) : TreeItem()
    class SectionItem(chapter: Chapter) : BaseItem(chapter)
    class GroupItem(chapter: Chapter) : BaseItem(chapter)
    class LessonItem(chapter: Chapter) : BaseItem(chapter)
    /**
     * Carries a default Chapter so every item has a non-null chapter.
     */
    class EmptyItem : BaseItem(Chapter())

    companion object {
        const val EXTRA_SUBJECT_ID = "intent_subjectId"
        fun start(context: Context, subjectId: Int) {
            val intent =
                Intent(context, ChapterActivity::class.java).putExtra(EXTRA_SUBJECT_ID, subjectId)
            context.startActivity(intent)
        }
    }
}
