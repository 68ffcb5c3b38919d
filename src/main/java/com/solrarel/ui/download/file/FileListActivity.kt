/*
 * Lists the downloads of one directory and one type, and lets the user pause, resume, open or
 * delete them. start puts both values into the intent. onCreate wires the edit, select-all and
 * delete buttons and the row tap, then loadData fills FileListView from DownloadDB, while
 * DownloadUtil.callbackData pushes live updates into the same view.
 */
package com.solrarel.ui.download.file

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.download.DownloadStatus
import app.download.DownloadUtil
import app.download.db.DownloadDB
import app.download.db.DownloadDir
import app.download.db.DownloadInfo
import video.player.VideoInfo
import app.viewer.OpenFile
import com.solrarel.R
import com.solrarel.player.video.VideoPlayerActivity
import com.solrarel.ui.BaseActivity
import kotlinx.android.synthetic.main.download_file_list_activity.*

class FileListActivity : BaseActivity() {
    // Read lazily on first use; the cast throws if the extra is missing or is not a DownloadDir.
    private val downloadDir by lazy { intent.getSerializableExtra(EXTRA_DOWNLOAD_DIR) as DownloadDir }
    // Defaults to 0; openFile acts only for 1 and 2, so finished rows of any other type do
    // nothing.
    private val type by lazy { intent.getIntExtra(EXTRA_TYPE, 0) }

    init {
        // Push download updates into the list
        DownloadUtil.callbackData.observe(this) {
            findViewById<FileListView>(R.id.fileListView).update(it)
        }
    }

    private fun openFile(download: DownloadInfo) {
        if (type == 2) OpenFile.openFile(this, download.name, download.file)
        else if (type == 1) VideoPlayerActivity.start(this, VideoInfo(download.url))
    }

    // Resuming and retrying both restart the download from its stored fields, with the start
    // passed to confirmMobileDownload as a callback.
    private fun startDownload(downloadInfo: DownloadInfo) {
        DownloadUtil.confirmMobileDownload(this) {
            DownloadUtil.startDownload(
                downloadInfo.mealName, downloadInfo.directoryList,
                downloadInfo.name,
                downloadInfo.url,
                downloadInfo.type
            )
        }
    }

    // Replaces the list with this directory's entries of the current type; delete also calls it to
    // refresh.
    private fun loadData() = networkStateView.launch(this) {
        val downloadList =
            DownloadDB.getListByDir(downloadDir.mealName, downloadDir.directoryList, type)
        findViewById<FileListView>(R.id.fileListView).setData(downloadList, type)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.download_file_list_activity)


        titleBarView.setTitle("下载管理")

        this.findViewById<TextView>(R.id.btn_edit)
            .setOnClickListener {
                // v_bottom is shown while switchEdit returns true and hidden otherwise.
                findViewById<FrameLayout>(R.id.v_bottom).visibility =
                    if (findViewById<FileListView>(R.id.fileListView).switchEdit()) View.VISIBLE else View.GONE
            }

        this.findViewById<TextView>(R.id.btn_all)
            .setOnClickListener {
                findViewById<FileListView>(R.id.fileListView).all()
            }
        this.findViewById<TextView>(R.id.btn_delete)
            .setOnClickListener {
                delete(this.findViewById<FileListView>(R.id.fileListView).getSelect())
            }

        this.findViewById<FrameLayout>(R.id.v_bottom).visibility = View.GONE

        // A running download pauses, a paused or failed one restarts, a finished one opens, and
        // any other state is ignored.
        this.findViewById<FileListView>(R.id.fileListView).onClickItem = {
            when (it.state) {
                DownloadStatus.start -> DownloadUtil.pauseDownload(it)
                DownloadStatus.pause -> startDownload(it)
                DownloadStatus.error -> startDownload(it)
                DownloadStatus.finish -> openFile(it)
                else -> {}
            }
        }

        loadData()
    }

    private fun delete(list: List<DownloadInfo>) = loadingDialog.launch(this) {
        DownloadUtil.deleteDownload(list)
        // Clicking the edit button again toggles switchEdit and updates v_bottom, and reloading
        // then drops the deleted rows.
        this@FileListActivity.findViewById<TextView>(R.id.btn_edit).callOnClick()
        loadData()
    }

    companion object {

        const val EXTRA_DOWNLOAD_DIR = "intent_downloadDir"
        const val EXTRA_TYPE = "intent_type"

        fun start(context: Context, downloadDir: DownloadDir, type: Int) {
            val starter = Intent(context, FileListActivity::class.java)
            starter.putExtra(EXTRA_DOWNLOAD_DIR, downloadDir)
            starter.putExtra(EXTRA_TYPE, type)
            context.startActivity(starter)
        }
    }
}
