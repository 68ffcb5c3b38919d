/*
 * Hosts a course-learning screen that plays lesson videos and lets the user open or download
 * course materials and ask questions. Launch data arrives as intent extras that are read lazily,
 * and the video, file and question fragments sit in a ViewPager and call back into the public
 * methods here. A video list passed in is turned into VideoInfo items and handed to Player, whose
 * state changes are passed on to the video fragment. Opening a material checks DownloadDB for a
 * local path first; otherwise it starts a download and waits on DownloadUtil.callbackData through
 * a DownloadObserver.
 */
package com.solrarel.ui.learn.player

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.solrarel.R
import learn.bean.CourseType
import learn.bean.MealBean
import learn.bean.ResourceFile
import learn.bean.VideoBean
import app.toast.showToast
import app.download.DownloadUtil
import app.download.db.DownloadDB
import app.download.db.DownloadInfo
import video.player.PlaybackHelper
import com.solrarel.player.Player
import video.player.VideoInfo
import com.solrarel.player.video.VideoPlayView
import com.solrarel.ui.BaseActivity
import app.viewer.OpenFile
import app.learn.file.FileFragment
import com.solrarel.ui.learn.player.video.VideoFragment
import app.learn.question.QuestionFragment
import com.solrarel.ui.learn.question.SendQuestionActivity
import com.solrarel.view.LoadingProgress
import com.solrarel.view.TabView

class LearnVideoActivity : BaseActivity() {

    /**
     * Used as an ordered path: the first entry supplies the course id and the last entry supplies
     * the group id.
     */
    private val parentList by lazy { intent.getSerializableExtra(EXTRA_PARENT_LIST) as ArrayList<CourseType> }
    private val mealBean by lazy { intent.getSerializableExtra(EXTRA_MEAL_BEAN) as MealBean }
    /**
     * Requires a non-empty parent list, because the !! makes the first access throw otherwise.
     */
    private val courseId by lazy { parentList.firstOrNull()?.id!! }//课程id
    /**
     * Defaults to 0 when the extra is absent, so the index lookup in setVideoUrlList then finds no
     * match unless a video has id 0.
     */
    private val playVideoId by lazy { intent.getIntExtra(EXTRA_PLAY_VIDEO_ID, 0) }
    private val isAutoPlay by lazy { intent.getBooleanExtra(EXTRA_IS_AUTO_PLAY, false) }

    /**
     * Each playback state change is forwarded with its video to videoFragment, which creates that
     * lazy fragment if it does not exist yet.
     */
    private val player = Player(this) { videoInfo, state ->
        videoFragment.onPlayStateChanged(videoInfo, state)
    }

    companion object {
        const val EXTRA_PARENT_LIST: String = "intent_parentList"
        const val EXTRA_MEAL_BEAN: String = "intent_mealBean"
        const val EXTRA_PLAY_VIDEO_ID: String = "intent_playVideoId"
        const val EXTRA_IS_AUTO_PLAY: String = "intent_isAutoPlay"

        /**
         * Every value is read back with getSerializableExtra or a primitive getter under the same
         * key, so the bean and the list must be Serializable.
         */
        fun start(context: Context, parentList: ArrayList<CourseType>, mealBean: MealBean, playVideoId: Int, isAutoPlay: Boolean) {
            val intent = Intent(context, LearnVideoActivity::class.java)
            intent.putExtra(EXTRA_PARENT_LIST, parentList)
            intent.putExtra(EXTRA_MEAL_BEAN, mealBean)
            intent.putExtra(EXTRA_PLAY_VIDEO_ID, playVideoId)
            intent.putExtra(EXTRA_IS_AUTO_PLAY, isAutoPlay)
            context.startActivity(intent)
        }
    }

    private fun toVideoInfo(video: VideoBean): VideoInfo {
        val videoInfo = VideoInfo(
            video.fileUrl,//播放地址
            video.bannerPic,//封面
            video.id,//视频id
            mealBean.id,//套餐id
            this.parentList.firstOrNull()?.id ?: 0,//所属课程id
            this.parentList.lastOrNull()?.id ?: 0,//所属分组id
            video.name//标题
        )
        // Both values are scaled by 1000 as Long, so an endPoint of 90 is stored as 90000 without
        // Int overflow.
        PlaybackHelper.setEndPoint(videoInfo, video.endPoint * 1000L)
        PlaybackHelper.setTotalTime(videoInfo, video.totalTime * 1000L)
        return videoInfo
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.learn_video_activity)
        setStatusBarPadding(findViewById(R.id.paddingStateBar))

        // The order of this list sets the tab order: video, then file, then question.
        val fragmentList = arrayListOf(videoFragment, fileFragment, questionFragment)
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // Setting the limit to the page count keeps all three pages alive, while the adapter
        // behavior resumes only the page that is visible.
        viewPager.offscreenPageLimit = fragmentList.size
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment {
                // Returns the same instances that the lazy properties hold, so the activity's
                // methods reach the fragments that are shown.
                return fragmentList[position]
            }

            override fun getCount(): Int {
                return fragmentList.size
            }
        }

        findViewById<TabView>(R.id.tabView).bind(viewPager)

        val videoPlayer = findViewById<VideoPlayView>(R.id.videoPlayView)
        player.setPlayerUI(videoPlayer)
    }

    private fun openFile(resource: ResourceFile) {
        val path = DownloadDB.getFile(resource.fileUrl)
        // An empty path means the file has no downloaded copy, and nothing is opened.
        if (path.length > 0) {
            OpenFile.openFile(this, resource.name, path)
        }
    }

    //资料选择事件
    fun openResource(resource: ResourceFile) {
        val path = DownloadDB.getFile(resource.fileUrl)
        if (path.length > 0) {
            openFile(resource)
        } else {
            val groupName = mealBean.name
            val moduleName = parentList.map { it.name }
            val fileName = resource.name
            val downloadUrl = resource.fileUrl
            // 2: file download
            val isSuccess = DownloadUtil.startDownload(groupName, moduleName, fileName, downloadUrl, 2)
            if (isSuccess) {
                // A new observer is attached for each download that starts, and it is bound to
                // this activity's lifecycle.
                DownloadUtil.callbackData.observe(this, getDownloadObserver(resource))
                showToast(this, "")
            }
        }
    }

    inner class DownloadObserver(private val resource: ResourceFile) : Observer<DownloadInfo> {
        /**
         * The dialog appears as soon as the observer is built. Cancelling it only detaches the
         * observer.
         */
        private val loadingDialog = LoadingProgress(this@LearnVideoActivity).also {
            it.show()
            it.setOnCancelListener(CancelListener())
        }

        override fun onChanged(info: DownloadInfo) {
            // callbackData carries updates for every download, so updates for other URLs are
            // ignored.
            if (info.url != resource.fileUrl) {
                return
            }
            // Finish, pause and error all end the wait, but only a finished download opens the
            // file.
            if (info.isFinish || info.isPause || info.isError) {
                DownloadUtil.callbackData.removeObserver(this)
                loadingDialog.dismiss()
                if (info.isFinish) {
                    openFile(resource)
                } else if (info.isError) {
                    showToast(this@LearnVideoActivity, info.errorMsg)
                }
            }
        }

        inner class CancelListener : DialogInterface.OnCancelListener {
            override fun onCancel(di: DialogInterface) {
                DownloadUtil.callbackData.removeObserver(this@DownloadObserver)
            }
        }
    }

    private fun getDownloadObserver(resource: ResourceFile) = DownloadObserver(resource)

    //提问框出发事件
    fun openSendQuestion() = SendQuestionActivity.start(this, mealBean.id, parentList.lastOrNull()?.id ?: 0, parentList.lastOrNull()?.name ?: "")

    //点击切换清晰度事件
    fun selectPlayUrl(videoBean: VideoBean) {
        // A match needs both the quality entry's videoId to equal the bean's fileUrl and its id to
        // equal the bean's id. With no match, nothing happens.
        this.player.getVideoList().firstOrNull { it.videoId == videoBean.fileUrl && it.id == videoBean.id }?.let { this.player.start(it) }
    }

    /**
     * 设置视频列表
     */
    fun setVideoUrlList(list: List<VideoBean>) {
        val videoInfoList = list.map { toVideoInfo(it) }
        // This is -1 when no converted video has the id from the intent.
        val index = videoInfoList.indexOfFirst { it.id == playVideoId }
        this.player.setVideoList(videoInfoList, index)
        if (isAutoPlay) {
            this.player.start()
        }
    }

    //资料批量下载按钮点击事件
    fun startDownloadResource(list: List<ResourceFile>) {
        // Each resource is started on its own, and the toast appears if at least one download
        // started.
        val isSuccessList = list.map { resource ->
            val moduleName = this.parentList.map { it.name }
            DownloadUtil.startDownload(mealBean.name, moduleName, resource.name, resource.fileUrl, 2)
        }

        if (isSuccessList.any { it }) {
            showToast(this, "")
        }
    }

    //视频批量下载按钮点击事件
    fun startDownloadVideo(list: List<VideoBean>) {
        // 1: video download
        val isSuccessList = list.filter { it.fileUrl.isNotEmpty() }.map { video ->
            val moduleName = this.parentList.map { it.name }
            // Videos with an empty fileUrl are filtered out before this runs, so they never start
            // a download.
            DownloadUtil.startDownload(mealBean.name, moduleName, video.name, video.fileUrl, 1)
        }

        if (isSuccessList.any { it }) {
            showToast(this, "")
        }
    }

    /**
     * Created lazily, either when onCreate builds the pager or when the first player callback
     * arrives.
     */
    private val videoFragment by lazy { VideoFragment.newInstance(courseId, mealBean.id) }
    private val questionFragment by lazy { QuestionFragment.newInstance(parentList.lastOrNull()?.id ?: 0) }
    private val fileFragment by lazy { FileFragment.newInstance(courseId) }
}
