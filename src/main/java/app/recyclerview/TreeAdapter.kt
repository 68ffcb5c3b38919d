package app.recyclerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * addListItem returns this, so each cast yields this same adapter for chaining.
 */
class TreeAdapter<T : TreeItem> : SimpleAdapter<T>() {
    /**
     * Returns the given rootList itself.
     */
    fun buildTree(rootList: List<T>, getChildList: (item: T) -> List<T>?): List<T> {
        TreeItem.fillTree(this, rootList, null, getChildList)
        return rootList
    }

    inline fun <reified R : T> addTreeItem(layoutId: Int, noinline onBind: View.(item: R, holder: RecyclerView.ViewHolder) -> Unit) =
            addListItem(R::class.java, layoutId, onBind) as TreeAdapter<T>

    inline fun <reified R : T> addTreeItem(layoutId: Int, noinline onBind: View.(item: R) -> Unit) =
            addListItem(R::class.java, layoutId, onBind) as TreeAdapter<T>
}
