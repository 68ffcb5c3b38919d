/*
 * Gson-mapped course category linking to a parent category and holding its videos.
 */
package app.course.model

import com.google.gson.annotations.SerializedName
import learn.bean.VideoBean

/**
 * 课程分类
 */
class Category {

    @SerializedName("id")
    var id = 0

    @SerializedName("parentId")
    var parentId = 0

    @SerializedName("name")
    val name = ""

    /**
     * A null list from Gson yields a fresh empty list on each read, which is not stored.
     */
    @SerializedName("resourceList")
    val resourceList = ArrayList<VideoBean>()
        get() = if (field.isNullOrEmpty()) ArrayList() else field
}
