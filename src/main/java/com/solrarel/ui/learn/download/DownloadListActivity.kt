/*
 * Lists the videos or resource files of one course in a meal and lets the user open, select and
 * download them. The caller packs the parent course path, the meal and a resource flag into the
 * intent through start, and lazy fields read them back. onCreate wires the list and button
 * callbacks and then loads the items from LearnClient, attaching records of downloads that have
 * already finished. Every download request passes through startDownloadConfirm, which then hands
 * each item to the bound DownloadService, whose progress callbacks refresh the rows and the
 * finished count.
 */
package com.solrarel.ui.learn.download

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.solrarel.AppNetwork
import com.solrarel.R
import app.api.data
import learn.api.LearnClient
import com.solrarel.service.download.DownloadService
import learn.bean.CourseType
import learn.bean.MealBean
import app.download.db.DownloadInfo
import com.solrarel.ui.BaseActivity
import app.viewer.OpenFile
import com.solrarel.ui.VideoActivity
import app.network.NetworkState
import kotlinx.android.synthetic.main.learn_download_list_activity.*
import kotlinx.coroutines.Job

class DownloadListActivity : BaseActivity() {
    companion object {
        const val INTENT_PARENT_LIST = "intent_parentList"
        const val INTENT_IS_RESOURCE = "intent_isResource"
        const val INTENT_MEAL_BEAN = "intent_mealBean"
        /**
         * parentList must not be empty and its last entry needs an id, because courseId reads that
         * id with a non-null assertion.
         */
        fun start(
            context: Context,
            parentList: ArrayList<CourseType>,
            mealBean: MealBean,
            isResource: Boolean
        ) {
            val intent = Intent(context, DownloadListActivity::class.java)
            intent.putExtra(INTENT_PARENT_LIST, parentList)
            intent.putExtra(INTENT_IS_RESOURCE, isResource)
            intent.putExtra(INTENT_MEAL_BEAN, mealBean)
            context.startActivity(intent)
        }


    }
    private val parentList by lazy {
        intent.getSerializableExtra(INTENT_PARENT_LIST) as ArrayList<CourseType>
    }
    private val mealBean by lazy {
        intent.getSerializableExtra(INTENT_MEAL_BEAN) as MealBean
    }
    private val isResource by lazy { intent.getBooleanExtra(INTENT_IS_RESOURCE, false) }

    private val courseId by lazy {
        parentList.lastOrNull()?.id!!
    }

    /**
     * The dialog is built once, and startDownloadConfirm replaces its positive button each time,
     * so confirming downloads the most recently requested list.
     */
    private val dialog by lazy {
        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage("非WiFi网络是否要下载？")
            .setNegativeButton("取消", null)
            .create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.learn_download_list_activity)

        downloadListView.onDownload = { startDownloadConfirm(it) }

        // switchSelect toggles select mode, and the download button is shown only while select
        // mode is on.
        btn_select.setOnClickListener {
            val isSelect = downloadListView.switchSelect()
            btn_select.setText(if (isSelect) R.string.learn_download_activity_cancel_select else R.string.learn_download_activity_all_select)
            btn_download.visibility = if (isSelect) View.VISIBLE else View.GONE
        }
        btn_download.visibility = View.GONE
        btn_download.setOnClickListener {
            // Skip items that are already downloaded
            val list = downloadListView.getSelectList()
                .filter { item->item.downloadInfo?.let { it.isFinish }!=true }
            startDownloadConfirm(list)
            // This click happens in select mode, so the toggle leaves select mode, restores the
            // button text and hides the download button.
            btn_select.callOnClick()

        }
        downloadListView.onOpenItem = {
            it.downloadInfo?.file?.let { it1 ->
                openFile(it.name, it1,it.url)
            }
        }
        loadData()
    }

    /**
     * Resources open from the downloaded local file, while videos play from their URL and ignore
     * the file.
     */
    private fun openFile(name:String,file: String,url:String) {
            if (isResource) {
                OpenFile.openFile(this, name, file)
            } else {
                VideoActivity.start(this,url)
            }
    }


    private fun startDownload(list: List<DownloadItem>) {
        // Target directory: meal name followed by each parent's name
        val dirBuff = StringBuilder()
        // With meal "M" and parents "A" then "B", the parents give "-A-B" and the insert produces
        // the folder name "M-A-B".
        parentList.forEach { dirBuff.append("-${it.name}") }
        val dir = dirBuff.insert(0, mealBean.name).toString()
        // The last argument marks the type: 2 for resources, 1 for videos.
        list.forEach { item ->
            downloadService.binder?.download(
                item.url,
                item.name,
                dir,
                if (isResource) 2 else 1
            )
        }
    }

    private fun startDownloadConfirm(list: List<DownloadItem>) {
        // Downloads start at once on WiFi or when AppNetwork allows mobile downloads, and
        // otherwise only after the user confirms.
        if (NetworkState.getCurrentState(this) == NetworkState.State.wifi || AppNetwork.isMobileNetworkPlayOrDownload()) {
            startDownload(list)
        } else {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "下载") { _, _ ->
                startDownload(list)
            }
            dialog.show()
        }

    }

    private fun loadData(): Job {
        return networkStateView.launch(this) {
            // Video lists are queried by course and meal and keep only isVod entries, while
            // resource lists need only the course id.
            if (!isResource) {
                val fileList = LearnClient.getVideoList(courseId, mealBean.id)
                val caches = data(fileList)
                    .let { it.filter { it.isVod } }
                setData(caches.map { DownloadItem(it) })
            } else {
                val caches = data(LearnClient.getResourceList(courseId))
                setData(caches.map { DownloadItem(it) })
            }
        }
    }

    private fun setData(list: List<DownloadItem>) {
        list.forEach { item ->
            DownloadInfo.all.firstOrNull { it.url == item.url }?.let {
                if (it.isFinish) {
                    item.downloadInfo = it
                }
            }
        }
        downloadListView.setData(list)
        tv_downloadNum.text = downloadListView.getFinishNum().toString()
    }

    /**
     * Every service update reaches the list, but the counter is recounted only when a download
     * finishes.
     */
    private val downloadService: DownloadService.Connection =
        DownloadService.connect(this) { downloadInfo ->
            downloadListView.updateDownloadInfo(downloadInfo)
            if (downloadInfo.isFinish) {
                tv_downloadNum.text = downloadListView.getFinishNum().toString()
            }
        }
}
