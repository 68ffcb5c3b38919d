/*
 * Extends SimpleAdapter with a buildTree step that hands the root list and a child lookup to
 * TreeItem.bindTree, plus addTreeItem forms that keep the TreeAdapter type for chaining.
 */
package app.recyclerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class TreeAdapter<T : TreeItem> : SimpleAdapter<T>() {
    fun buildTree(rootList: List<T>, getChildList: (item: T) -> List<T>?): List<T> {
        // A null child list from getChildList reaches bindTree as empty, and rootList itself is
        // returned unchanged.
        TreeItem.bindTree(this, rootList, null) { getChildList(it).orEmpty() }
        return rootList
    }

    /**
     * addListItem returns this same instance, so the cast back to TreeAdapter holds.
     */
    inline fun <reified R : T> addTreeItem(layoutId: Int, noinline onBind: View.(item: R, holder: RecyclerView.ViewHolder) -> Unit) =
            addListItem(R::class.java, layoutId, onBind) as TreeAdapter<T>

    inline fun <reified R : T> addTreeItem(layoutId: Int, noinline onBind: View.(item: R) -> Unit) =
            addListItem(R::class.java, layoutId, onBind) as TreeAdapter<T>
}

/**
 * addClassListItem returns the SimpleAdapter type, so a TreeAdapter built with it reaches
 * buildTree here.
 */
fun <T : TreeItem> SimpleAdapter<T>.buildTree(rootList: List<T>, getChildList: (item: T) -> List<T>?) =
        (this as TreeAdapter<T>).buildTree(rootList, getChildList)
