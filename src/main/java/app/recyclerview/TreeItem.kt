/*
 * Models a node of a tree shown in a flat adapter list: expanding a node inserts its direct
 * children right after it, and collapsing removes all of its descendants. bindTree must run first
 * to set each node's adapter, parent and child list. The state getters then work out position and
 * expansion by searching the adapter's current list. expand, shrink and switch edit a copy of that
 * list, submit it, then refresh the node's own row and run the caller's callback.
 */
package app.recyclerview

/**
 * 树形结构数据结构，提供便捷的父子层级关系获取能力
 * @property adapter TreeAdapter：此item所依附的数据源
 * @property parent TreeItem? ：此item的父层item
 * @property childList ArrayList<TreeItem>：此item的子层item
 * @property parentList List<TreeItem>：此item的父层关系递归列表，由最外层向内层排列
 * @property isChildFirst Boolean：此item是否是父层下第一个item
 * @property isChildLast Boolean：此item是否是父层下最后一个item
 * @property isExpand Boolean：此item是否处于展开状态
 */
open class TreeItem {

    /**
     * lateinit, so reading it before bindTree has bound this node throws.
     */
    lateinit var adapter: TreeAdapter<TreeItem>                                 // item所依附的数据源
        private set
    var parent: TreeItem? = null                                                // 父级TreeItem
        private set
    var childList: ArrayList<TreeItem> = ArrayList()                            // 子级TreeItem列表
        private set

    /**
     * 根据当前item递归获取其所有的层级关系item（正向递归，由外到内）
     */
    val parentList: List<TreeItem>
        get() {
            val parentList = ArrayList<TreeItem>()
            var p: TreeItem? = this.parent
            while (p != null) {
                // Inserting at 0 while walking upward leaves the outermost ancestor first.
                parentList.add(0, p)
                p = p.parent
            }
            return parentList
        }

    /**
     * 判断当前Item是否是同级第一个（绑定parent或依附当前列表）
     */
    val isChildFirst: Boolean
        get() {
            // Top-level nodes have no parent, so their siblings are taken to be the whole visible
            // list.
            val c: List<TreeItem> = parent?.childList ?: adapter.currentList
            return c.indexOf(this) == 0
        }

    /**
     * 判断当前Item是否是同级最后一个（绑定parent或依附当前列表）
     */
    val isChildLast: Boolean
        get() {
            val c: List<TreeItem> = parent?.childList ?: adapter.currentList
            return c.indexOf(this) == c.size - 1
        }

    /**
     * 判断当前条目是否处于展开状态，以子级的第一个条目序号 = 当前序号+1作为判断逻辑
     */
    val isExpand: Boolean
        get() {
            val l = adapter.currentList
            // Expanded means the first child sits right after this node, e.g. node at 3 and child
            // at 4; with no children indexOf(null) is -1, so this is false.
            return l.indexOf(this) + 1 == l.indexOf(childList.firstOrNull())
        }

    /*
=============================== FUNC ==================================
*/

    /**
     * 折叠当前节点（仅当前列表item有效）
     * @param callback () -> Unit?   折叠完成后回调
     * @return Boolean               是否进行了折叠操作
     */
    fun shrink(callback: (() -> Unit)? = null): Boolean {
        return if (this.isExpand && childList.isNotEmpty()) {
            val list = ArrayList(adapter.currentList)
            removeChildren(list, this)
            // Once the new list is applied, this node's row is refreshed, falling back to row 0 if
            // the node can no longer be found.
            adapter.submitList(list) {
                (adapter.currentList.indexOf(this)
                    .let { if (it == -1) 0 else it })
                    .let { adapter.notifyItemChanged(it) }
                callback?.invoke()
            }
            true
        } else false
    }

    /**
     * 切换当前节点状态，展开或折叠（仅当前列表item有效）
     * @param callback () -> Unit?   切换完成后回调
     * @return Boolean               是否进行了切换操作
     */
    fun switch(callback: (() -> Unit)? = null): Boolean {
        // A node without children returns false either way.
        return if (this.isExpand) this.shrink(callback) else this.expand(callback)
    }

    /**
     * 展开当前节点（仅当前列表item有效）
     * @param callback () -> Unit?   展开完成后回调
     * @return Boolean               是否进行了展开操作
     */
    fun expand(callback: (() -> Unit)? = null): Boolean {
        return if (!this.isExpand && childList.isNotEmpty()) {
            val list = ArrayList(adapter.currentList)
            insertChildren(list, this)
            adapter.submitList(list) {
                (adapter.currentList.indexOf(this)
                    .let { if (it == -1) 0 else it })
                    .let { adapter.notifyItemChanged(it) }
                callback?.invoke()
            }
            true
        } else false
    }

    /*
=============================== CLASS ==================================
*/

    companion object {

        /**
         * 展开子级子项（递归展开父级子项）
         * @param list ArrayList<TreeItem>  依附的树数据列表
         * @param item TreeItem             树项
         */
        private fun insertChildren(list: ArrayList<TreeItem>, item: TreeItem) {
            val parent = item.parent
            // Collapsed ancestors are expanded first, outermost first, so that this node is in the
            // list before its children are placed after it.
            if (parent != null && !parent.isExpand) insertChildren(list, parent)
            // Only direct children are inserted, e.g. a node at index 2 puts three children at 3
            // to 5, and grandchildren stay hidden.
            list.addAll(list.indexOf(item) + 1, item.childList)
        }

        /**
         * 折叠子级子项（递归折叠子级子项）
         * @param list ArrayList<TreeItem>  依附的树数据列表
         * @param item TreeItem             树项
         */
        private fun removeChildren(list: ArrayList<TreeItem>, item: TreeItem) {
            // Descendants are removed depth-first, so collapsing hides every expanded level below;
            // removing items that are not shown does nothing.
            item.childList.forEach {
                removeChildren(list, it)
            }
            list.removeAll(item.childList)
        }

        /**
         * 为树所有层级绑定关系
         * @param adapter TreeAdapter<T>                  树适配器
         * @param list List<T>                            当前绑定的树数据列表
         * @param parent T?                               当前库绑定的树父项
         * @param getChildList (treeItem: T) -> List<T>   绑定树子级数据的方式工具
         */
        fun <T : TreeItem> bindTree(
            adapter: TreeAdapter<T>,
            list: List<T>,
            parent: T?,
            getChildList: (treeItem: T) -> List<T>
        ) {
            list.forEach {
                // The unchecked casts let one generic adapter be stored in the non-generic field.
                it.adapter = adapter as TreeAdapter<TreeItem>
                it.parent = parent
                it.childList.clear()
                // Children are copied into a new list, so later edits to it leave the list
                // returned by getChildList untouched.
                it.childList = ArrayList(getChildList(it))
                bindTree(adapter as TreeAdapter<T>, it.childList as List<T>, it, getChildList)
            }
        }

    }

}
