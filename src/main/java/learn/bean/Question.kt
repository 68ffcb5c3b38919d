/*
 * Gson-mapped question with nested replies of the same type, whose stored image and avatar URLs
 * are decrypted on read.
 */
package learn.bean

import app.common.Constants
import com.google.gson.annotations.SerializedName

class Question {

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("content")
    val content: String = ""

    @SerializedName("userName")
    val userName: String = ""

    @SerializedName("userImageUrl")
    val userImageUrl: String = ""
        get() {
            return Constants.TextDecryptor.getDecryptor().decrypt(field)
        }

    // Gson may leave these lists null, so the getters check for it
    @SerializedName("imageUrls")
    val imageUrls: ArrayList<String> = ArrayList()
        get() {
            // Returns a fresh list each time, so editing the result never changes the stored data.
            if (field.isNullOrEmpty()) return ArrayList()
            return ArrayList(field.map { Constants.TextDecryptor.getDecryptor().decrypt(it) })
        }

    @SerializedName("comments")
    val comments: ArrayList<Question> = ArrayList()
        get() {
            // Unlike imageUrls, a non-empty list is returned itself, so edits to it persist.
            return if (field.isNullOrEmpty()) ArrayList() else field
        }
}
