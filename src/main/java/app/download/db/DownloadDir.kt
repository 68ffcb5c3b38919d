/*
 * Serializable holder pairing a meal name with its list of directory names.
 */
package app.download.db

import java.io.Serializable

data class DownloadDir(val mealName: String, val directoryList: ArrayList<String>) : Serializable {
}
