/*
 * Wraps the caller's adapter so the list gets one extra row after its data: a footer showing
 * loading, error or no-more, or a full-row empty or error view when there is no data. setAdapter
 * puts the caller's adapter inside the inner adapter, which relays its change notifications at the
 * same positions. Binding the footer in normal state asks Req for the next page, and tapping the
 * full error row asks it to refresh. The owner reports how each request ended through error,
 * empty, loading or normal, which sets the shared state and redraws the last row.
 */
package com.solrarel.common.recyclerview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R

class MoreRecyclerView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
	/**
	 * Paging callbacks: loadMore runs when the footer is bound in normal state, and refresh runs
	 * when the error row is tapped or refresh is called.
	 */
	abstract class Req {
		var page = 1
		abstract fun reset()
		abstract fun loadMore()
		abstract fun refresh()
	}

	enum class State {
		normal, loading, error, empty
	}

	private val moreAdapter = MoreAdapter(this)

	/**
	 * Without a Req the footer still switches to loading, but nothing is requested.
	 */
	fun setAdapter(adapter: Adapter<ViewHolder>?, req: Req) {
		setAdapter(adapter)
		moreAdapter.reqPage = req
	}

	/**
	 * Returns the caller's adapter rather than the wrapper, so callers see only their own items.
	 */
	override fun getAdapter(): Adapter<ViewHolder>? {
		return moreAdapter.adapter
	}

	override fun setAdapter(adapter: Adapter<ViewHolder>?) {
		// Detaching first makes RecyclerView drop the views built for the old inner adapter before
		// the same wrapper is attached again.
		super.setAdapter(null)
		moreAdapter.adapter = adapter
		super.setAdapter(moreAdapter)
	}

	private class MoreAdapter(private val recyclerView: MoreRecyclerView) : Adapter<ViewHolder>() {
		/**
		 * Positions pass through unchanged because data rows fill 0 to n-1 and the extra row comes
		 * after them.
		 */
		private val adapterDataObserver = object : AdapterDataObserver() {
			override fun onChanged() {
				notifyDataSetChanged()
			}

			override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
				notifyItemRangeChanged(positionStart, itemCount)
			}

			override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
				notifyItemRangeInserted(positionStart, itemCount)
			}

			override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
				notifyItemRangeRemoved(positionStart, itemCount)
			}

			override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
				notifyItemRangeChanged(positionStart, itemCount, payload)
			}

			override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
				// A move is relayed as one item move, whatever itemCount says.
				notifyItemMoved(fromPosition, toPosition)
			}
		}
		/**
		 * Moves the observer and the attach and detach calls to the new adapter, so only the
		 * current adapter drives notifications.
		 */
		var adapter: Adapter<ViewHolder>? = null
			set(value) {
				field?.let {
					it.unregisterAdapterDataObserver(adapterDataObserver)
					it.onDetachedFromRecyclerView(recyclerView)
				}
				value?.let {
					it.registerAdapterDataObserver(adapterDataObserver)
					it.onAttachedToRecyclerView(recyclerView)
				}
				field = value
			}
		var reqPage: Req? = null

		override fun getItemCount(): Int {
			var count = adapter?.itemCount ?: 0
			// With 5 items the result is 6, counting the footer. With 0 items it is 0 in normal or
			// loading state and 1 in empty or error state.
			if (count > 0 || state == State.empty || state == State.error) {
				count++
			}
			return count
		}

		//底部View
		private val layout_bottom = R.layout.more_recycler_view_item_bottom
		/**
		 * Layout ids serve as view types, so they must not clash with the inner adapter's view
		 * types.
		 */
		private val layout_empty = R.layout.more_recycler_view_item_empty
		private val layout_error = R.layout.more_recycler_view_item_error

		/**
		 * Shared by every holder and read each time the last row is bound.
		 */
		private var state = State.normal
		private var errorMsg: String = ""
		fun empty() {
			updateStateView(State.empty)
		}

		fun loading() {
			updateStateView(State.loading)
		}

		fun normal() {
			updateStateView(State.normal)
		}

		fun error(msg: String) {
			errorMsg = msg
			updateStateView(State.error)
		}

		override fun getItemViewType(position: Int): Int {
			val adapterItemCount = adapter?.itemCount ?: 0
			return when {
				// With no data, position 0 is the full-row view. With 3 items, position 3 is the
				// footer.
				state == State.empty && adapterItemCount == 0 -> layout_empty
				state == State.error && adapterItemCount == 0 -> layout_error
				position == adapterItemCount -> layout_bottom
				else -> adapter!!.getItemViewType(position)
			}
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
			return when (viewType) {
				layout_error -> ErrorViewHolder(LayoutInflater.from(parent.context).inflate(layout_error, parent, false))
				layout_empty -> EmptyViewHolder(LayoutInflater.from(parent.context).inflate(layout_empty, parent, false))
				layout_bottom -> BottomViewHolder(LayoutInflater.from(parent.context).inflate(layout_bottom, parent, false))
				else -> adapter!!.onCreateViewHolder(parent, viewType)
			}
		}

		override fun onBindViewHolder(holder: ViewHolder, position: Int) {
			when (holder.itemViewType) {
				layout_error -> (holder as ErrorViewHolder).updateView()
				layout_empty -> (holder as EmptyViewHolder)
				layout_bottom -> (holder as BottomViewHolder).updateView()
				else -> adapter?.onBindViewHolder(holder, position)
			}
		}

		private inner class ErrorViewHolder(itemView: View) : ViewHolder(itemView) {
			private val text = itemView.findViewById<TextView>(R.id.text)
			fun updateView() {
				text.text = errorMsg
			}

			init {
				itemView.setOnClickListener {
					//刷新
					reqPage?.refresh()
				}
			}
		}

		private inner class EmptyViewHolder(itemView: View) : ViewHolder(itemView)

		private inner class BottomViewHolder(itemView: View) : ViewHolder(itemView) {
			private val v_loading = itemView.findViewById<View>(R.id.v_loading)
			private val v_error = itemView.findViewById<TextView>(R.id.v_error)
			private val v_noMore = itemView.findViewById<View>(R.id.v_noMore)
			/**
			 * Moving to loading before the call stops later rebinds from requesting the same page
			 * again. It sets state directly, so no notify happens.
			 */
			fun updateView() {
				if (state == State.normal) {
					state = State.loading
					reqPage?.loadMore()
				}
				v_loading.visibility = if (state == State.loading) View.VISIBLE else View.GONE
				v_error.visibility = if (state == State.error) View.VISIBLE else View.GONE
				v_noMore.visibility = if (state == State.empty) View.VISIBLE else View.GONE
				v_error.text = errorMsg
			}

			init {
				// Tapping a failed footer resets it to normal and rebinds it, which retries
				// loadMore.
				itemView.setOnClickListener {
					if (state == State.error) {
						state = State.normal
						updateView()
					}
				}
			}
		}

		private fun updateStateView(state: State) {
			if (this.state == state) {
				return
			}
			this.state = state
			// itemCount - 1 is the extra row. With 4 items it is 4 and only that row is refreshed.
			// At 0 or -1 there is no data, so the row count may change and the whole list is
			// refreshed.
			val position = itemCount - 1
			if (position > 0) {
				notifyItemChanged(position)
			} else {
				notifyDataSetChanged()
			}
		}
	}

	fun error(msg: String?) {
		// A null message is shown as an empty string.
		moreAdapter.error(msg ?: "")
	}

	fun empty() {
		moreAdapter.empty()
	}

	fun loading() {
		moreAdapter.loading()
	}

	fun normal() {
		moreAdapter.normal()
	}

	fun refresh() {
		moreAdapter.reqPage?.refresh()
	}
}
