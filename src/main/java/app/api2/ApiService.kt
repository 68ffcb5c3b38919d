/*
 * Declares the Retrofit contract for the course and user endpoints. Every call is a POST to an
 * absolute URL on one of two hosts, so the URL in each annotation takes the place of the base URL
 * the Retrofit instance was built with. Each method only builds an unexecuted Call, and the caller
 * must execute or enqueue it. The converter turns the response into BaseData wrapping the model
 * type named in the signature. Form-encoded methods send their arguments as named fields,
 * addFeedBack sends ready-made parts, and shareMeal puts its id into the URL path.
 */
package app.api2

import app.api.BaseData
import app.course.model.Contact
import app.course.model.Category
import app.course.model.Comment
import app.course.model.Course
import app.course.model.CourseAudition
import app.course.model.CourseHome
import app.course.model.LiveDetail
import app.course.model.LiveInfo
import app.course.model.MealDetail
import app.course.model.NamedItem
import app.course.model.PopupInfo
import app.course.model.AdInfo
import app.course.model.Banner
import app.course.model.TeacherAndAdvantage
import app.course.model.TeacherProfile
import learn.bean.VideoBean
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface ApiService {

    /**
     * The default lives in the interface, so callers through either this interface or
     * ApiServiceImpl send client=app unless they pass another string. Kotlin does not let an
     * override restate it.
     */
    @FormUrlEncoded
    @POST("http://user.learning.example/bannalList")
    fun getBannerList(@Field("client") client: String="app"): Call<BaseData<List<Banner>>>

    @Multipart
    @POST("http://user.learning.example/addFeedBack")
    fun addFeedBack(@Part list: List<MultipartBody.Part>): Call<BaseData<Any>>

    /**
     * 获取广告信息
     */
    @POST("http://user.learning.example/ad")
    fun getAd(): Call<BaseData<AdInfo>>
    /**
     * 获取分享的信息
     * @param mealId 套餐id
     */
    @POST("http://course.learning.example/share/meal/{mealId}")
    fun shareMeal(@Path("mealId")mealId:Int): Call<BaseData<String>>
    /**
     * 获取科目
     */
    @POST("http://course.learning.example/courseTypeList")
    fun getCourseTypeList(): Call<BaseData<List<NamedItem>>>
    /**
     * 获取直播详情
     * @param liveId 直播id
     */
    @FormUrlEncoded
    @POST("http://course.learning.example/liveInfo")
    fun getLiveInfo(@Field("liveId")liveId:Int): Call<BaseData<LiveDetail>>

    /**
     * 获取客服信息
     */
    @POST("http://course.learning.example/kefu/info")
    fun getKefuInfo(): Call<BaseData<Contact>>
    /**
     * 首页弹窗
     * @param courseTypeId 科目id
     */
    @FormUrlEncoded
    @POST("http://course.learning.example/getPopInfo")
    fun getPopInfo(@Field("courseTypeId")courseTypeId:Int): Call<BaseData<PopupInfo>>
    /**
     * 课程收藏列表
     */
    @POST("http://course.learning.example/courseCollect")
    fun getCourseCollect(): Call<BaseData<List<Course>>>
    /**
     * 获取评论列表
     */
    @FormUrlEncoded
    @POST("http://course.learning.example/commentList")
    fun getCommentList(@Field("courseId")courseId:Int):Call<BaseData<List<Comment>>>
    /**
     * 加入收藏
     * @param courseId 课程的id
     */
    @FormUrlEncoded
    @POST("http://course.learning.example/addCourseCollect")
    fun addCourseCollect(@Field("courseId")courseId:Int): Call<BaseData<Any>>
    /**
     * 试听课列表
     * @param type 类型
     */
    @FormUrlEncoded
    @POST("http://course.learning.example/subjectAuditionList")
    fun getSubjectAuditionList(@Field("type")type:Int): Call<BaseData<ArrayList<CourseAudition>>>
    /**
     * 获取首页数据
     * @param type 类型
     */
    @FormUrlEncoded
    @POST("http://course.learning.example/index")
    fun getIndex(@Field("type")type:Int): Call<BaseData<CourseHome>>
    /**
     * 预约直播
     * @param liveId 直播id
     */
    @FormUrlEncoded
    @POST("http://course.learning.example/liveAppoint")
    fun liveAppoint(@Field("liveId")liveId:Int): Call<BaseData<Any>>
    /**
     * 获取老师优势
     */
    @POST("http://user.learning.example/teacherAndAdvantage/info")
    fun getTeacherAndAdvantageInfo(): Call<BaseData<TeacherAndAdvantage>>
    /**
     * 取消收藏
     * @param courseId 课程id
     */
    @FormUrlEncoded
    @POST("http://course.learning.example/cancelCourseCollect")
    fun cancelCourseCollect(@Field("courseId")courseId:Int): Call<BaseData<Any>>
    /**
     * 课程详情
     * @param courseId 课程的id
     */
    @FormUrlEncoded
    @POST("http://course.learning.example/courseInfo")
    fun getCourseInfo(@Field("courseId")courseId:Int): Call<BaseData<MealDetail>>
    /**
     * 套餐老师列表
     */
    @FormUrlEncoded
    @POST("http://user.learning.example/mealTeacherList")
    fun getMealTeacherList(@Field("mealId")mealId:Int): Call<BaseData<List<TeacherProfile>>>
    /**
     * 获取带分类的课程列表
     */
    @FormUrlEncoded
    @POST("http://course.learning.example/getLessonListWithType")
    fun getLessonListWithType(@Field("courseId")courseId:Int): Call<BaseData<ArrayList<Category>>>
    /**
     * 获取课程
     */
    @FormUrlEncoded
    @POST("http://course.learning.example/getLessonList")
    fun getLessonList(@Field("mealGroupId")mealGroupId:Int): Call<BaseData<ArrayList<VideoBean>>>
    /**
     * 获取课程列表
     * @param courseTypeId 课程类型
     */
    @FormUrlEncoded
    @POST("http://course.learning.example/courseList")
    fun getCourseList(@Field("courseTypeId")courseTypeId:Int): Call<BaseData<List<Course>>>
    /**
     * 获取直播列表
     * @param typeId 类型
     * @param state  课表状态
     */
    @FormUrlEncoded
    @POST("http://course.learning.example/allLive")
    fun getAllLive(
        @Field("type")typeId:Int?,
        @Field("state")state:Int?=null
    ): Call<BaseData<List<LiveInfo>>>
}
