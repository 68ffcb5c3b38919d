/*
 * Holds one Gson-mapped chapter node, with question totals, accuracy and the paper ids for its
 * chapter, plus its child chapters.
 */
package exercise.bean

import com.google.gson.annotations.SerializedName

class Chapter {

    @SerializedName("id")
    var id = 0

    @SerializedName("parentId")
    var parentId = 0

    @SerializedName("level")
    var level = 0f

    @SerializedName("tiSum")
    var tiSum = 0

    @SerializedName("doSum")
    var doSum = 0

    @SerializedName("accuracy")
    var accuracy = 0f

    /**
     * This pair of ids matches the two ids that startChapter, saveChapterPage and
     * submitChapterPage take.
     */
    @SerializedName("testPageId")
    var testPageId = 0

    @SerializedName("userTestPageId")
    var userTestPageId = 0

    @SerializedName("name")
    var name = ""

    // a missing or empty list reads as a new empty list
    @SerializedName("chapters")
    var chapters: ArrayList<Chapter> = ArrayList()
        get() = if (field.isNullOrEmpty()) arrayListOf() else field
}
