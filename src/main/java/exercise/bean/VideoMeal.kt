/*
 * Holds a Gson-mapped meal entry; getComboList joins mealId values into its ids field.
 */
package exercise.bean

import com.google.gson.annotations.SerializedName

class VideoMeal {

    @SerializedName("mealId")
    var mealId = 0

    @SerializedName("courseVideoId")
    var courseVideoId = 0

    @SerializedName("mealName")
    var mealName = ""
}
