package app.download

/**
 * startDownload never restarts start or wait; pauseAll skips finish and pause.
 */
enum class DownloadStatus {
    wait,   //准备下载
    start,  //下载中
    pause,  //下载暂停
    finish, //下载完成
    error;  //下载错误
}
