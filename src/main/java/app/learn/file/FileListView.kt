/*
 * Shows resource files in a vertical RecyclerView through a SimpleAdapter and keeps a set of
 * selected files beside it. Each row is bound from the selecting flag and the selected set, so
 * every change to either is followed by notifyDataSetChanged to rebind all rows. Selection changes
 * also report the new count through updateSelectNum. setData replaces the list and empties the
 * set, and selectList reads the selected files back in the adapter's current order. Both callbacks
 * do nothing until the caller sets them.
 */
package app.learn.file

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.recyclerview.SimpleAdapter
import com.solrarel.R
import learn.bean.ResourceFile

/**
 * The course's resource files. In select mode a tap ticks or unticks a file; otherwise it goes to
 * the click callback.
 */
class FileListView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    private var selecting = false
    /**
     * Membership uses ResourceFile's equals and hashCode, so a row counts as ticked when the set
     * holds an equal object.
     */
    private val selected = HashSet<ResourceFile>()
    private var updateSelectNum: (Int) -> Unit = {}
    private var clickItem: (ResourceFile) -> Unit = {}

    private val listAdapter = SimpleAdapter<ResourceFile>()
        .setListItem(R.layout.learn_schedule_list_view_item) { item: ResourceFile ->
            findViewById<ImageView>(R.id.iv_option).visibility = if (selecting) View.VISIBLE else View.GONE
            findViewById<ImageView>(R.id.iv_option).setImageResource(
                if (item in selected) R.drawable.learn_video_activity_list_item_option_1
                else R.drawable.learn_video_activity_list_item_option_0
            )
            findViewById<TextView>(R.id.tv_name).text = item.name
            findViewById<TextView>(R.id.tv_desc).text = item.fileSize
            setOnClickListener {
                if (selecting) {
                    // remove returns false when the item was absent, so this one line toggles: a
                    // ticked file is removed, an unticked one is added.
                    if (!selected.remove(item)) selected.add(item)
                    selectionChanged()
                } else {
                    clickItem(item)
                }
            }
        }

    /** The selected files, in list order. */
    val selectList: List<ResourceFile> get() = listAdapter.currentList.filter { it in selected }

    init {
        layoutManager = LinearLayoutManager(context, VERTICAL, false)
        adapter = listAdapter
    }

    fun setUpdateSelectNum(updateSelectNum: (Int) -> Unit) {
        this.updateSelectNum = updateSelectNum
    }

    fun setClickItem(clickItem: (ResourceFile) -> Unit) {
        this.clickItem = clickItem
    }

    fun isSelecting() = selecting

    fun startSelect() {
        selecting = true
        listAdapter.notifyDataSetChanged()
    }

    /** Leaves select mode; the selection is cleared, so the next select mode starts empty. */
    fun cancelSelect() {
        selecting = false
        selected.clear()
        listAdapter.notifyDataSetChanged()
    }

    /** Selects every file, or clears the selection when anything is selected. */
    fun toggleSelectAll() {
        // With 5 files and 2 ticked, the first call clears to 0; a second call then ticks all 5.
        if (selected.isEmpty()) selected.addAll(listAdapter.currentList) else selected.clear()
        selectionChanged()
    }

    fun setData(list: List<ResourceFile>) {
        // Drops the previous list's selection, so a new list starts with nothing ticked.
        selected.clear()
        listAdapter.submitList(list)
    }

    private fun selectionChanged() {
        listAdapter.notifyDataSetChanged()
        updateSelectNum(selected.size)
    }
}
