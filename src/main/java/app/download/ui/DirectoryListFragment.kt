/*
 * Lists the download directories of one type, read from DownloadDB, in a RecyclerView. When there
 * are none, it shows a single placeholder row. The type comes from the fragment arguments. The
 * list loads in bindData and loads again each time DownloadUtil.deleteCallback emits. The adapter
 * picks a row layout by item class: Item for a directory and EmptyItem for the placeholder.
 */
package app.download.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.download.DownloadUtil
import app.download.db.DownloadDB
import app.download.db.DownloadDir
import app.recyclerview.SimpleAdapter
import app.viewer.BaseFragment
import com.solrarel.R
import com.solrarel.ui.download.file.FileListActivity
import com.solrarel.view.NetworkStateView

class DirectoryListFragment : BaseFragment() {

    // region init
    init {
        // Registered in init with the fragment as lifecycle owner. Each delete event reloads the
        // list through loadData, which needs the view to exist.
        DownloadUtil.deleteCallback.observe(this) {
            loadData()
        }
    }
    // endregion

    // region view & adapter & data
    open class BaseItem
    class Item(val downloadDir: DownloadDir) : BaseItem()
    class EmptyItem : BaseItem()

    /**
     * Each directory row shows a label and opens FileListActivity for that directory and this
     * fragment's type.
     */
    private val adapter = SimpleAdapter<BaseItem>().addClassListItem<Item>(
        R.layout.download_directory_list_fragment_list_item
    ) { item -> val view = this
        view.findViewById<TextView>(R.id.tv_name).run {
            // Label example: mealName "A" with directoryList ["x","y"] gives "A-x-y". An empty
            // directoryList gives "A-".
            text = "${item.downloadDir.mealName}-${
                item.downloadDir.directoryList.joinToString(
                    separator = "-"
                )
            }"
        }
        view.setOnClickListener {
            FileListActivity.start(requireContext(), item.downloadDir, getType())
        }
    }.addClassListItem<EmptyItem>(
        R.layout.download_directory_list_fragment_list_item_empty, EmptyItemBinder::bind
    )

    /**
     * The query runs inside NetworkStateView.launch, with this fragment passed in.
     */
    private fun loadData() = requireView().findViewById<NetworkStateView>(
        R.id.networkStateView
    ).launch(this) {
        DownloadDB.getDirListByType(getType()).map {
            Item(it)
        }.let { list ->
            adapter.setData(if (list.isEmpty()) listOf(EmptyItem()) else list)
        }
    }
    // endregion

    // region typeLazy
    companion object {
        const val ARG_TYPE = "bundle_type"

        fun newInstance(type: Int): DirectoryListFragment {
            return DirectoryListFragment().also {
                it.arguments = Bundle().also { b ->
                    b.putInt(ARG_TYPE, type)
                }
            }
        }
    }

    /**
     * Read once from arguments and cached. It defaults to 0 when there are no arguments or the key
     * is absent.
     */
    private val typeLazy by lazy { arguments?.getInt(ARG_TYPE, 0) ?: 0 }

    private fun getType(): Int {
        return typeLazy
    }
    // endregion

    override fun bindListeners() {
        // The layout manager and adapter are set here, before bindData loads any data into the
        // adapter.
        requireView().findViewById<RecyclerView>(
            R.id.recyclerView
        ).layoutManager = LinearLayoutManager(
            context, RecyclerView.VERTICAL, false
        )
        requireView().findViewById<RecyclerView>(
            R.id.recyclerView
        ).adapter = adapter
    }

    override fun bindData() {
        loadData()
    }

    override fun createContentView(
        layoutInflater: LayoutInflater,
        container: ViewGroup?
    ): View? {
        return layoutInflater.inflate(
            R.layout.download_directory_list_fragment, container, false
        )
    }
}
