/*
 * Shows the exercise papers for one subject and page type as a vertical list, and reloads it
 * whenever PayUtil.callback emits. start() puts the subject id and page type into the Intent, and
 * the lazy properties read them back. onCreate sets the title and the row decoration, then calls
 * loadData, which fetches the list under networkStateView and gives it to the adapter. Tapping a
 * row opens the paper when the item has permission; otherwise a dialog leads to openMeal, which
 * looks up the meal ids for that paper, fetches the combo list and opens the meal detail screen.
 */
package com.solrarel.ui.exercise.paper

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R
import app.api.data
import api.test.ExerciseApi
import exercise.bean.PaperInfoBean
import app.android.dimens.dp2px
import app.recyclerview.SimpleAdapter
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.meal.detail.MealDetailActivity
import com.solrarel.ui.exercise.CommonDialog
import app.pay.PayUtil
import kotlinx.android.synthetic.main.exercise_paper_list_activity.*
import kotlinx.android.synthetic.main.exercise_paper_list_item.view.*

class PaperListActivity: BaseActivity() {
    // Registered in init, before onCreate, with this activity as the owner; every emission calls
    // loadData again.
    init {
        // 收到回调后重新加载列表
        PayUtil.callback.observe(this) {
            loadData()
        }
    }
    companion object {
        const val SUBJECT_ID_EXTRA = "intent_subjectId"
        const val PAGE_TYPE_EXTRA = "intent_pageType"
        fun start(context: Context, sid: Int, type: Int) {
            context.startActivity(
                Intent(context, PaperListActivity::class.java)
                    .putExtra(SUBJECT_ID_EXTRA, sid)
                    .putExtra(PAGE_TYPE_EXTRA, type)
            )
        }
    }

    // A missing extra gives 0, and that 0 is then sent to getTestPageList.
    private val subjectId by lazy {
        intent.getIntExtra(SUBJECT_ID_EXTRA, 0)
    }
    private val pageType by lazy {
        intent.getIntExtra(PAGE_TYPE_EXTRA, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.exercise_paper_list_activity)
        // 1 means past papers and 2 means mock papers, matching the codes in loadData; any other
        // pageType leaves the title empty.
        titleBarView.setTitle(when(pageType) {
            1 -> getString(R.string.exercise_fragment_menu_list_item_past)
            2 -> getString(R.string.exercise_fragment_menu_list_item_mock)
            else -> ""
        })

        recyclerView.let {
            it.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            it.addItemDecoration(object: RecyclerView.ItemDecoration() {
                val paint = Paint().apply {
                    color = 0xFFF4F4F4.toInt()
                }
                val rectF = RectF()

                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    super.getItemOffsets(outRect, view, parent, state)
                    outRect.apply {
                        // Only position 0 gets an 8dp gap above it. A view with no adapter
                        // position (-1) also fails the > 0 test, so it gets the top gap too. Every
                        // row gets 8dp below it.
                        top = if (parent.getChildAdapterPosition(view) > 0) 0 else dp2px(8)
                        right = 0
                        bottom = dp2px(8)
                        left = 0
                    }
                }
                override fun onDraw(
                    canvas: Canvas,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    super.onDraw(canvas, parent, state)
                    // Fills the gaps reserved in getItemOffsets with the light grey paint. For
                    // each child it draws an 8dp band under the view, and for position 0 (or -1)
                    // it also draws the band above it.
                    repeat(parent.childCount) {
                        val view = parent.getChildAt(it)
                        val position = parent.getChildAdapterPosition(view)
                        rectF.apply {
                            top = view.bottom.toFloat()
                            right = view.width.toFloat()
                            bottom = top + dp2px(8)
                            left = 0F
                        }
                        canvas.drawRect(rectF, paint)
                        if (position <= 0) {
                            rectF.apply {
                                top = view.top.toFloat() - dp2px(8)
                                right = view.width.toFloat()
                                bottom = view.top.toFloat()
                                left = 0F
                            }
                            canvas.drawRect(rectF, paint)
                        }
                    }

                }
            })
            // The adapter property is set up when the activity is constructed, so it already
            // exists here.
            it.adapter = adapter
        }

        loadData()
    }

    // Each row shows the title, the complexity rating and a lock icon chosen by hasPermission.
    private val adapter: SimpleAdapter<PaperInfoBean> = SimpleAdapter<PaperInfoBean>()
        .setListItem(R.layout.exercise_paper_list_item) { item ->
            tv_title.text = item.title
            rb_complexity.rating = item.complexity
            iv_lock.setImageResource(
                if (item.hasPermission)
                    R.drawable.exercise_paper_list_item_lock_1
                else
                    R.drawable.exercise_paper_list_item_lock_0
            )
            setOnClickListener {
                // The same flag picks the click action: open the paper by item.id, or show the
                // purchase dialog.
                if (item.hasPermission) {
                    PaperDetailActivity.start(this@PaperListActivity, item.id)
                }
                else {
                    // Buy closes the dialog and starts openMeal for this paper's id. Cancel only
                    // closes it.
                    CommonDialog(
                        this@PaperListActivity,
                        "温馨提示",
                        "您没有该题库的权限，需购买套餐",
                        "购买",
                        {
                            it.dismiss()
                            openMeal(item.id)
                        },
                        "取消",
                        {
                            it.dismiss()
                        }
                    ).show()
                }
            }
        }

    // Runs under the loading dialog. The meal ids returned for the paper are passed into
    // getComboList, so the second request waits for the first.
    private fun openMeal(testPaperId: Int) = loadingDialog.launch(this) {
        val ids = ExerciseApi.getMealIds(testPaperId).data()
        val data = ExerciseApi.getComboList(ids).data()
        MealDetailActivity.launch(this@PaperListActivity, data)
    }

    // Called from onCreate and from each payment callback. Each run replaces the adapter's data
    // with the new list.
    private fun loadData() = networkStateView.launch(this) {
        // 1-真题 2-模拟
        val data = ExerciseApi.getTestPageList(
            subjectId,
            pageType
        ).data()
        adapter.setData(data)
    }
}
