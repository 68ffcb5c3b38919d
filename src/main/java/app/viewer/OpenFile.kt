/*
 * Downloads a file named by a URL and opens it in the way its extension selects. Images and PDFs
 * are shown in app screens, other recognized types go to an external viewer, and unrecognized URLs
 * are shown in a web view without any download. The type is judged from the URL's extension before
 * the download, then again from the local path when opening. Downloads go to a temp folder under
 * the external cache dir, and external opening copies the file into a second folder so it can be
 * shared through FileProvider.
 */
package app.viewer

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import app.http.ApiClients
import app.toast.showToast
import com.solrarel.ui.ImageBrowseActivity
import com.solrarel.ui.learn.PdfFileActivity
import com.solrarel.ui.web.WebViewActivity
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OpenFile {

    enum class FileType {
        image, pdf, office, other
    }

    /**
     * 根据文件URL下载并打开
     * 针对不同的文件类型选择打开方式
     */
    suspend fun downloadFile(context: Context,url: String){
        // For the other type the callback receives an empty path, so that case opens the original
        // URL instead of a local file.
        downloadFile(context, url) { type, name, file ->
            if (type == FileType.other) {
                WebViewActivity.start(context, url)
            } else {
                openFile(context, name, file)
            }
        }
    }


    /**
     * 直接根据文件名和本地文件的路径打开
     */
    fun openFile(context: Context,fileName:String,filePath:String){
        open(context, fileName, filePath)
    }


    /**
     * 下载文件
     * @param url 文件的url地址
     * @param callback 打开文件的回调，参数：文件类型、文件名称、文件路径
     */
    suspend fun downloadFile(context: Context,url: String, callback: (type: FileType, name: String, file: String) -> Unit) {
        val type = getFileType(url)
        val name = getName(url)
        // execute() blocks, so the request and the stream copy run on the IO dispatcher; network
        // and file exceptions are not caught here and reach the caller.
        val file = withContext(Dispatchers.IO) { // 在后台线程中下载文件
            when (type) {
                FileType.other -> ""
                else -> {
                    val file = File(context.externalCacheDir, "/DownloadFileTemp/$name")
                    file.parentFile?.mkdirs()
                    // An earlier download with the same name is removed first, so the new body is
                    // written into a fresh file.
                    if (file.exists()) {
                        file.delete()
                    }
                    val request = Request.Builder().url(url).get().build()
                    // With no response body the block yields an empty path, which is still passed
                    // to the callback below.
                    val response = ApiClients.apiClient.newCall(request).execute().body() ?: return@withContext ""
                    response.byteStream().use { input -> FileOutputStream(file).use { output -> input.copyTo(output) } }
                    file.path
                }
            }
        }
        // Runs back on the caller's dispatcher once withContext returns.
        callback(type, name, file)
    }

    /** 根据类型进行相应的打开方式：图片、pdf使用应用内页面查看，其他使用第三方应用 */
    private fun open(context: Context, name: String, file: String) {
        val suffix = getSuffix(file)
        when {
            isImage(suffix) -> ImageBrowseActivity.start(context, file)
            isPDF(suffix) -> PdfFileActivity.start(context,name, file)
            else -> externalOpen(context, name, file)
        }
    }

    /** 打开第三方所有应用程序,若没有符合的应用程序，则提示 */
    private fun externalOpen(context: Context, name: String, file: String) {
        val sourceFile = File(file)
        val contentFile = File(context.externalCacheDir, "/ResourceFile/$name")
        contentFile.parentFile?.mkdirs()
        // File.copyTo without overwrite throws if the target already exists, so any previous copy
        // is deleted first.
        if(contentFile.exists()) {
            contentFile.delete()
        }
        sourceFile.copyTo(contentFile)
        val intent = Intent(Intent.ACTION_VIEW)
        // FileProvider turns the file into a content URI, and the read-grant flag lets the chosen
        // app read it.
        val uri = FileProvider.getUriForFile(context, "com.example.app.fileProvider", contentFile)
        intent.data = uri
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // resolveActivity returns null when no installed app handles the intent; then a toast with
        // the file name is shown instead.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        } else {
            showToast(context, "$name")
        }
    }
    /** 获取文件类别：图片、pdf、office、其他 */
    private fun getFileType(url: String): FileType {
        val suffix = getSuffix(url)
        return when {
            isImage(suffix) -> FileType.image
            isPDF(suffix) -> FileType.pdf
            isOffice(suffix) -> FileType.office
            else -> FileType.other
        }
    }

    /** 获取名称 */
    private fun getName(url: String): String {
        return url.split("?").firstOrNull()?.split("/")?.lastOrNull() ?: ""
    }

    /** 获取相关后缀 */
    private fun getSuffix(url: String): String {
        return try{
            url.split("?").first().substringAfterLast(".", "")
        }catch (e : Exception){
            ""
        }

    }

    /** 后缀判断 */
    private fun isImage(suffix: String) = arrayOf("png", "jpg", "jpeg").contains(suffix.toLowerCase(Locale.getDefault()))
    private fun isOffice(suffix: String) = arrayOf("", "", "", "", "", "").contains(suffix.toLowerCase(Locale.getDefault()))
    private fun isPDF(suffix: String) = arrayOf("pdf").contains(suffix.toLowerCase(Locale.getDefault()))
}
