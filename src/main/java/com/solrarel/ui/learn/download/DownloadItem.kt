package com.solrarel.ui.learn.download

import app.download.db.DownloadInfo
import learn.bean.ResourceFile
import learn.bean.VideoBean

/**
 * One row of the download list: a lesson video or resource, with its download record once there is one.
 */
class DownloadItem(val url: String, val name: String) {
    constructor(video: VideoBean) : this(video.fileUrl, video.name)
    constructor(resource: ResourceFile) : this(resource.fileUrl, resource.name)

    var downloadInfo: DownloadInfo? = null

    fun update(info: DownloadInfo) {
        downloadInfo = info
    }
}
