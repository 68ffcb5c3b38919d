/*
 * Reports the total and available space of the file system holding the app's external files
 * directory as human-readable strings. It also sums the sizes of a list of files and directories,
 * and deletes them. deleteFiles and getTotalSize loop over their input and pass each entry to a
 * private helper that walks directories depth first. No state is kept between calls.
 */
package app.android.storage

import android.content.Context
import android.os.StatFs
import android.text.format.Formatter
import java.io.File

object StorageUtils {

    /**
     * 总共空间大小
     */
    fun getTotalStorageSize(context: Context): String {
        // getExternalFilesDir returns null when shared storage is unavailable, and the !! then
        // throws a NullPointerException.
        context.getExternalFilesDir(null)!!.let {
            val statSize = StatFs(it.path)
            val blockSize = statSize.blockSizeLong
            val blockCount = statSize.blockCountLong
            // Capacity is block count times block size, so 1,000,000 blocks of 4096 bytes give
            // 4,096,000,000 bytes before Formatter turns it into text.
            val total = blockCount * blockSize
            return Formatter.formatFileSize(context, total)
        }
    }

    /**
     * 可用的空间
     */
    fun getAvailableStorageSize(context: Context): String {
        context.getExternalFilesDir(null)!!.let {
            val statSize = StatFs(it.path)
            val blockSize = statSize.blockSizeLong // 文件系统中每个块的大小
            // Only blocks available to the app are counted, which can be fewer than all free
            // blocks.
            val blockCount = statSize.availableBlocksLong // 可用的块的数量
            val total = blockCount * blockSize
            return Formatter.formatFileSize(context, total)
        }
    }

    private fun deleteRecursively(file: File) {
        // Children are deleted first because File.delete does not remove a non-empty directory,
        // and the result of each delete is ignored.
        if (file.isDirectory) {
            // list returns null when the directory cannot be read, and that case is treated as
            // having no children.
            val fileArray = file.list() ?: arrayOf()
            for (child in fileArray) {
                val fileToChild = File(file, child)
                deleteRecursively(fileToChild)
            }
        }
        file.delete()
    }

    /**
     * 这里用到了递归
     */
    private fun calculateSize(file: File): Long {
        // A path that does not exist adds 0 to the total.
        if (file.exists()) {
            return if (file.isDirectory) {
                var size = 0L
                for (child in file.listFiles() ?: arrayOf()) {
                    size += calculateSize(child)
                }
                size
            } else {
                // For a regular file the size is its length in bytes.
                file.length()
            }
        }
        return 0L
    }

    fun deleteFiles(files: List<File>): Boolean {
        for (file in files) {
            deleteRecursively(file)
        }
        return true
    }

    fun getTotalSize(files: List<File>): Long {
        var size: Long = 0
        for (file in files) {
            size += calculateSize(file)
        }
        return size
    }
}
