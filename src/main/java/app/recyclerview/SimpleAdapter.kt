/*
 * Runs a ListAdapter whose rows pick their layout by matching each item against the registered
 * ListItem entries in order, and the chosen layout id serves as the view type. onCreateViewHolder
 * inflates that id, and onBindViewHolder looks the entry up again by id and calls its binder with
 * the row view as receiver. setListItem clears all entries first, while addListItem and its
 * wrappers append, so later calls never override earlier matches. At least one entry must be
 * registered before rows are shown.
 */
package app.recyclerview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

open class SimpleAdapter<T>(diffCallback: DiffUtil.ItemCallback<T> = createDefaultDiffCallback()) : ListAdapter<T, RecyclerView.ViewHolder>(diffCallback) {
    companion object {
        private fun <T> createDefaultDiffCallback() = DefaultDiffCallback<T>()

        internal class DefaultDiffCallback<T> : DiffUtil.ItemCallback<T>() {
            // Items count as the same when their string forms match, and a null item reads as
            // "null" here.
            override fun areItemsTheSame(oldItem: T, newItem: T) = "" + oldItem == "" + newItem

            // Contents compare with equals, so an item whose string form matches but whose equals
            // differs is rebound in place.
            override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
        }
    }

    class ListItem<T>(
        private val clazz: Class<T>?,
        val layoutId: Int,
        val onBind: View.(item: T, holder: RecyclerView.ViewHolder) -> Unit
    ) {
        // Matches any object whose class is assignable to clazz; a null clazz only matches null.
        override fun equals(other: Any?) = when {
            clazz != null && other?.javaClass != null -> clazz.isAssignableFrom(other.javaClass)
            else -> clazz == other?.javaClass
        }

        /**
         * Every entry hashes to 0, which stays consistent with the assignability-based equals.
         */
        override fun hashCode(): Int {
            return 0
        }
    }

    private val listItems = arrayListOf<ListItem<Any>>()

    /**
     * The reified R supplies the Class, so a subtype of T can be bound without passing its class.
     */
    inline fun <reified R : T> addListItem(layoutId: Int, noinline onBind: View.(item: R, holder: RecyclerView.ViewHolder) -> Unit) =
            addListItem(R::class.java, layoutId, onBind)

    inline fun <reified R : T> addListItem(layoutId: Int, noinline onBind: View.(item: R) -> Unit) =
            addListItem(R::class.java, layoutId, onBind)

    fun setListItem(layoutId: Int, binder: View.(item: T, holder: RecyclerView.ViewHolder) -> Unit): SimpleAdapter<T> {
        // Cleared first, so this null-class entry is the only one, and every row reaches it
        // through the last-entry fallback in getItemViewType.
        listItems.clear()
        return addListItem(null, layoutId, binder)
    }

    fun setListItem(layoutId: Int, binder: View.(item: T) -> Unit): SimpleAdapter<T> {
        listItems.clear()
        return addListItem(null, layoutId, binder)
    }

    /**
     * The { itemView, item, holder -> } form, with no receiver.
     */
    fun setListItem(layoutId: Int, binder: ItemBinder<T>) = setListItemWithHolder(layoutId, binder::bind)

    fun setListItemWithHolder(layoutId: Int, binder: (itemView: View, item: T, holder: RecyclerView.ViewHolder) -> Unit) =
            setListItem(layoutId) { item: T, holder: RecyclerView.ViewHolder -> binder(this, item, holder) }

    fun interface ItemBinder<T> {
        fun bind(itemView: View, item: T, holder: RecyclerView.ViewHolder)
    }

    inline fun <reified R : T> addClassListItem(layoutId: Int, noinline onBind: View.(item: R, holder: RecyclerView.ViewHolder) -> Unit) =
            addListItem(R::class.java, layoutId, onBind)

    inline fun <reified R : T> addClassListItem(layoutId: Int, noinline onBind: View.(item: R) -> Unit) =
            addListItem(R::class.java, layoutId, onBind)

    fun <R : T> addClassListItem(classes: Class<R>, layoutId: Int, onBind: View.(item: R) -> Unit) =
            addListItem(classes, layoutId, onBind)

    /**
     * A fun interface rather than a function type, so that { item, holder -> } and { item -> }
     * resolve by their parameter count.
     */
    fun <R : T> addClassListItem(classes: Class<R>, layoutId: Int, onBind: HolderBinder<R>) =
            addListItem(classes, layoutId) { item: R, holder: RecyclerView.ViewHolder -> with(onBind) { bind(item, holder) } }

    fun interface HolderBinder<R> {
        fun View.bind(item: R, holder: RecyclerView.ViewHolder)
    }

    // setData replaces the list; addItems appends to it.
    fun setData(list: List<T>?) = submitList(list)

    /**
     * Submits a new list of the current items followed by list, and ListAdapter works out the
     * diff.
     */
    fun addItems(list: List<T>) = submitList(currentList + list)

    fun <R : T> addListItem(classes: Class<R>?, layoutId: Int, onBind: View.(item: R, holder: RecyclerView.ViewHolder) -> Unit): SimpleAdapter<T> {
        listItems.add(ListItem(classes, layoutId, onBind) as ListItem<Any>)
        return this
    }

    fun <R : T> addListItem(classes: Class<R>?, layoutId: Int, onBind: View.(item: R) -> Unit): SimpleAdapter<T> {
        return addListItem(classes, layoutId) { item: R, _: RecyclerView.ViewHolder -> onBind(this, item) }
    }

    /**
     * With entries for String and then Any, the item "a" matches String first and an Int matches
     * Any; when nothing matches, the last entry is used.
     */
    override fun getItemViewType(position: Int) =
            if (position != RecyclerView.NO_POSITION) (listItems.find { it == getItem(position) } ?: listItems.last()).layoutId
            else super.getItemViewType(position)

    /**
     * viewType is the layout id from getItemViewType, inflated straight into the holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            ItemViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Entries that share one layout id all bind through the earliest of them, since first
        // stops at the first id match.
        listItems.first { it.layoutId == holder.itemViewType }.onBind.invoke(holder.itemView, getItem(position) as Any, holder)
    }

    protected class ItemViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}

/**
 * A one-layout adapter that binds each row through onBind, attached to this RecyclerView.
 */
fun <T> RecyclerView.simpleAdapter(layoutId: Int, onBind: (holder: RecyclerView.ViewHolder, item: T) -> Unit) =
        SimpleAdapter<T>().setListItem(layoutId) { item: T, holder: RecyclerView.ViewHolder -> onBind(holder, item) }
                .also { adapter = it }
