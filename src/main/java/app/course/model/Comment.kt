/*
 * Read-only Gson-mapped user comment; the avatar address is decrypted on each read.
 */
package app.course.model

import app.common.Constants
import com.google.gson.annotations.SerializedName

class Comment {
    @SerializedName("nickname")
    val nickname = ""

    /**
     * No setter exists, so this field is only filled by Gson through reflection.
     */
    @SerializedName("imageUrl")
    private val imageUrlRaw = ""
    val imageUrl: String
        get() = Constants.hostStatic.decrypt(imageUrlRaw)

    @SerializedName("createtime")
    val createTime = ""

    @SerializedName("content")
    val content = ""
}
