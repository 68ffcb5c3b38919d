/*
 * Shows one course's sub-courses as an expandable list of group and child rows. The root course, a
 * flat list of all courses and an id to open arrive as fragment arguments. onLazyLoad starts
 * loadData, which builds tree items off the main thread and submits them to the TreeAdapter.
 * adapterOf picks group or child and records the item matching expandId, whose parent is expanded
 * once the list is applied. Tapping a group toggles it, tapping a child opens the video screen
 * with the course path, and the item decoration reads the same adapter list to pick each
 * separator's inset.
 */
package app.learn.tree

import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.dimens.dp2px
import app.recyclerview.TreeAdapter
import app.recyclerview.TreeItem
import app.recyclerview.buildTree
import app.viewer.BaseFragment
import learn.bean.CourseType
import com.solrarel.R
import com.solrarel.ui.learn.LearnActivity
import com.solrarel.view.LineProgress
import com.solrarel.view.NetworkStateView
import kotlinx.android.synthetic.main.learn_fragment.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TreeLearnFragment : BaseFragment() {

    /**
     * The root course, whose direct children form the top level; a missing argument makes the cast
     * throw on first read.
     */
    private val learnBeanLazy = lazy { arguments?.getSerializable(KEY_LEARN_BEAN) as CourseType }
    private val dataLazy = lazy { arguments?.getSerializable(KEY_DATA) as List<CourseType> }
    /**
     * Null when arguments is null, so no item matches; 0 when the key is absent.
     */
    private val expandIdLazy = lazy { arguments?.getInt(KEY_EXPAND_ID, 0) }

    /**
     * Written as a side effect of adapterOf during tree building and read in the submitList
     * callback.
     */
    private var expandItem: LearnItem? = null

    /**
     * onDraw reads adapter, which is declared below; every property initializer runs before any
     * drawing, so it is set by then.
     */
    private val itemDecoration = object : RecyclerView.ItemDecoration() {

        private val paint = Paint().also {
            it.color = 0xFFF4F4F4.toInt()
        }

        override fun onDraw(
            c: Canvas,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.onDraw(c, parent, state)
            parent.children.forEach {
                val position = parent.getChildAdapterPosition(it)
                // Skips the last position, so the final row has no line; with 5 items only
                // positions 0 to 3 get one.
                if (position < (parent.adapter?.itemCount ?: 0) - 1) {
                    // The line is half a dp tall and ends on the row's bottom edge.
                    val top = it.bottom - dp2px(1) * 0.5f
                    val bottom = it.bottom.toFloat()
                    // Groups and the last child of a group are inset 16dp on both sides; other
                    // children start further in, at 35dp.
                    when (adapter.currentList.getOrNull(position)) {
                        is GroupItem -> {
                            c.drawRect(dp2px(16).toFloat(), top, it.width - dp2px(16).toFloat(), bottom, paint)
                        }
                        is ChildItem -> {
                            if ((adapter.currentList.getOrNull(position) as? ChildItem)?.isChildLast == true) {
                                c.drawRect(
                                    dp2px(16).toFloat(),
                                    top,
                                    it.width.toFloat() - dp2px(16).toFloat(),
                                    bottom,
                                    paint
                                )
                            } else {
                                c.drawRect(dp2px(35).toFloat(), top, it.width - dp2px(16).toFloat(), bottom, paint)
                            }

                        }
                    }
                }
            }

        }

    }

    private val adapter = TreeAdapter<LearnItem>()
        .addClassListItem<GroupItem>(R.layout.learn_fragment_list_item_group) { item, holder ->

            findViewById<ImageView>(R.id.iv_icon).setImageResource(
                if (item.isExpand)
                    R.drawable.learn_fragment_list_item_group_icon_0
                else
                    R.drawable.learn_fragment_list_item_group_icon_1
            )

            findViewById<TextView>(R.id.tv_text).text = item.learnBean.name

            setOnClickListener {
                // The callback rebinds only this row, so the icon is chosen again from isExpand.
                item.switch {
                    recyclerView.adapter?.notifyItemChanged(holder.adapterPosition)
                }
            }

        }
        .addClassListItem<ChildItem>(R.layout.learn_fragment_list_item_child) { item ->

            findViewById<ImageView>(R.id.iv_dashed1).visibility = when {
                // The first child of a group hides the upper dashed image and the last child hides
                // the lower one.
                item.isChildFirst -> View.INVISIBLE
                else -> View.VISIBLE
            }

            findViewById<ImageView>(R.id.iv_dashed2).visibility = when {
                !item.isChildLast -> View.VISIBLE
                else -> View.INVISIBLE
            }
            findViewById<TextView>(R.id.tv_name).text = item.learnBean.name
            // Float division gives the watched fraction; 3 of 12 videos gives 0.25.
            findViewById<LineProgress>(R.id.progressBar).setProgress(item.learnBean.myVideoNumber * 1.0F / item.learnBean.videoNumber)
            findViewById<TextView>(R.id.tv_progress).text = "${item.learnBean.myVideoNumber}/${item.learnBean.videoNumber}"
            setOnClickListener {
                // Builds the path root bean, then the beans of the LearnItem entries in
                // parentList, then the tapped bean; entries of other types are dropped.
                val parent = item.parentList.mapNotNull { it as? LearnItem }.map { it.learnBean }.toMutableList().apply {
                    add(0, learnBean)
                    add(item.learnBean)
                }
                (activity as? LearnActivity)?.openLearnVideo(ArrayList(parent), false)
            }
        }

    private fun loadData() = networkStateView.launch(this) {
        val result = withContext(Dispatchers.IO) {
            // The top level holds beans whose parentId equals the root course's id.
            val list = data
                .filter { it.parentId == learnBean.id }
                .map { adapterOf(it) }
            // The lambda supplies an item's children by matching parentId to that item's bean id,
            // and adapterOf wraps each one.
            adapter.buildTree(list) {
                data
                    .filter { item -> item.parentId == it.learnBean.id }
                    .map { adapterOf(it) }
            }
        }
        // The callback runs after the list is applied, so the expanded parent is already a row of
        // the adapter.
        adapter.submitList(result) {
            expandItem?.parent?.expand()
        }
    }

    // A bean that is the parent of another bean becomes a group, otherwise a child
    private fun adapterOf(courseType: CourseType) = (if (data.any { c -> c.parentId == courseType.id })
        GroupItem(courseType)
    else
        ChildItem(courseType))
        .also { item ->
            if (item.learnBean.id == expandId) {
                // If several beans share expandId, the last one built wins.
                expandItem = item
            }
        }


    override fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.adapter = adapter
    }

    override fun onLazyLoad() {
        // Data loads on lazy load rather than when the view is created.
        loadData()
    }

    private val learnBean
        get() = learnBeanLazy.value

    private val data
        get() = dataLazy.value

    private val expandId
        get() = expandIdLazy.value

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View? {
        return inflater.inflate(R.layout.learn_fragment, container, false)
    }

    companion object Factory {

        const val KEY_LEARN_BEAN = "bundle_learnBean"
        const val KEY_DATA = "bundle_data"
        const val KEY_EXPAND_ID = "bundle_expandId"

        /**
         * The arguments are the only source of these three values; data is an ArrayList so it can
         * be stored as a Serializable.
         */
        fun newInstance(
            learnBean: CourseType,
            data: ArrayList<CourseType>,
            expandId: Int
        ) = TreeLearnFragment()
            .apply {
                arguments = Bundle().apply {
                    putSerializable(KEY_LEARN_BEAN, learnBean)
                    putSerializable(KEY_DATA, data)
                    putInt(KEY_EXPAND_ID, expandId)
                }
            }
    }

    /**
     * Each subclass is bound to its own layout through addClassListItem.
     */
    open class LearnItem(val learnBean: CourseType) : TreeItem()

    class GroupItem(learnBean: CourseType) : LearnItem(learnBean)

    class ChildItem(learnBean: CourseType) : LearnItem(learnBean)
}
