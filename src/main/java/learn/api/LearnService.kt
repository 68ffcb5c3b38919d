/*
 * Declares the course and question endpoints as Retrofit calls across two hosts, each wrapping its
 * payload in BaseData. Most send their arguments via POST as url-encoded form fields. addQuestion
 * instead takes prebuilt multipart parts, which LearnClient.addQuestionWithFiles assembles.
 */
package learn.api

import app.api.BaseData
import learn.bean.CourseType
import learn.bean.MealBean
import learn.bean.Question
import learn.bean.ResourceFile
import learn.bean.VideoBean
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Field
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface LearnService {

    @POST("http://course.app.example/myCourse")
    fun getMyCourses(): Call<BaseData<List<MealBean>>>

    @FormUrlEncoded
    @POST("http://course.app.example/resourceList")
    fun getResourceList(@Field("classId") classId: Int): Call<BaseData<List<ResourceFile>>>

    @FormUrlEncoded
    @POST("http://course.app.example/videoList")
    fun getVideoList(
        @Field("classId") classId: Int,
        @Field("mealId") mealId: Int
    ): Call<BaseData<List<VideoBean>>>

    /**
     * Each Part in the list becomes one section of the body in list order, and the parts must
     * already carry their own names.
     */
    @Multipart
    @POST("http://user.app.example/addQuestion")
    fun addQuestion(@Part list: List<MultipartBody.Part>): Call<BaseData<Any>>

    /**
     * Shares the mealId, childOne, childtypeId, videoId, videoName and endPoint keys with
     * MealBean.WatchVideo.
     */
    @FormUrlEncoded
    @POST("http://course.app.example/addVideoRecord")
    fun addVideoRecord(
        @Field("mealId") mealId: Int,
        @Field("childOne") childOne: Int,// 一级的分类id
        @Field("childtypeId") childtypeId: Int,// 最后的二级分类id
        @Field("videoId") videoId: Int,// 视频id
        @Field("videoName") videoName: String,// 视频名称
        @Field("duration") duration: Int,// 视频时长
        @Field("endPoint") endPoint: Int,// 已播放时长
        @Field("totalTime") totalTime: Int // 总时长
    ): Call<BaseData<Any>>

    @FormUrlEncoded
    @POST("http://course.app.example/childtypeList")
    fun getChildTypes(@Field("courseId") courseId: Int): Call<BaseData<List<CourseType>>>

    @FormUrlEncoded
    @POST("http://user.app.example/questionList")
    fun getQuestions(
        @Field("childTypeId") childTypeId: Int,
        @Field("status") status: Int
    ): Call<BaseData<List<Question>>>
}
