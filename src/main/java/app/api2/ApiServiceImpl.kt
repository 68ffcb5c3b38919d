/*
 * Provides a singleton entry point to the API. On first use it builds one Retrofit instance and a
 * generated ApiService proxy. It then answers every interface method by passing the same arguments
 * to that proxy and returning its Call unchanged. The one added operation, submitFeedback, turns
 * plain values and files into multipart parts and sends them through addFeedBack. Nothing here
 * executes a request or keeps results; callers run the returned Call themselves.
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
import app.http.ApiClients
import app.http.addField
import app.http.addFile
import app.util.GsonHelper
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import java.io.File

/**
 * As an object, its init block runs once, when ApiServiceImpl is first touched, and the resulting
 * service is shared by all callers.
 */
object ApiServiceImpl : ApiService {
    /**
     * This Retrofit proxy builds the HTTP requests from the ApiService declarations, and every
     * override below calls it.
     */
    val service: ApiService

    init {
        // Retrofit needs a base URL to build, but every endpoint declares an absolute URL, so
        // requests go to the host written in each annotation. The GsonHelper converter factory
        // decodes bodies into the BaseData types. ApiClients.apiClient is the OkHttp client used
        // for every call.
        val retrofit = Retrofit.Builder()
            .baseUrl("http://user.learning.example")
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonHelper.converterFactory)
            .client(ApiClients.apiClient)
            .build()
        // create is given the interface rather than this object, since Retrofit.create accepts
        // only interfaces and throws IllegalArgumentException otherwise.
        service = retrofit.create(ApiService::class.java)
    }


    /**
     * 提交意见反馈，附件以 "files" 字段上传
     */
    fun submitFeedback(
        content: String,
        phone: String,
        type: Int,
        list: List<File>,
        phoneVersion: String,
        appVersion: String
    ): Call<BaseData<Any>> {
        // The text fields go in first, in this order, and the file parts follow, so the request
        // carries them in that sequence.
        val builder = MultipartBody.Builder()
            .addField("content", content)
            .addField("phone", phone)
            .addField("type", type)
            .addField("phoneVersion", phoneVersion)
            .addField("appVersion", appVersion)
        // Every file is added under the same name, files, so three files make three parts all
        // named files. An empty list sends the text fields alone.
        list.forEach {
            builder.addFile("files", it)
        }
        // Only the parts are taken from the built body, so the builder's own content type is
        // dropped. Retrofit then wraps the parts in its own multipart/form-data body for
        // addFeedBack.
        return addFeedBack(builder.build().parts())
    }

    /**
     * Each override from here on passes its arguments unchanged to service and returns that
     * proxy's Call. The request is shaped by the matching ApiService declaration that service was
     * created from.
     */
    @POST("http://user.learning.example/teacherAndAdvantage/info")
    override fun getTeacherAndAdvantageInfo(): Call<BaseData<TeacherAndAdvantage>> =
        service.getTeacherAndAdvantageInfo()

    @FormUrlEncoded
    @POST("http://course.learning.example/index")
    override fun getIndex(@Field("type") type: Int): Call<BaseData<CourseHome>> = service.getIndex(type)

    /**
     * The override cannot restate the null default for state, yet callers of this object still get
     * it from the interface. A null typeId or state is omitted from the form body.
     */
    @FormUrlEncoded
    @POST("http://course.learning.example/allLive")
    override fun getAllLive(@Field("type") typeId: Int?, @Field("state") state: Int?): Call<BaseData<List<LiveInfo>>> =
        service.getAllLive(typeId, state)

    @FormUrlEncoded
    @POST("http://user.learning.example/bannalList")
    override fun getBannerList(@Field("client") client: String): Call<BaseData<List<Banner>>> =
        service.getBannerList(client)

    /**
     * submitFeedback calls this after building the parts; callers holding ready-made parts may
     * also call it directly.
     */
    @Multipart
    @POST("http://user.learning.example/addFeedBack")
    override fun addFeedBack(@Part list: List<MultipartBody.Part>): Call<BaseData<Any>> =
        service.addFeedBack(list)

    @POST("http://user.learning.example/ad")
    override fun getAd(): Call<BaseData<AdInfo>> = service.getAd()

    /**
     * mealId is written into the URL path rather than the body, so this POST carries an empty
     * body.
     */
    @POST("http://course.learning.example/share/meal/{mealId}")
    override fun shareMeal(@Path("mealId") mealId: Int): Call<BaseData<String>> = service.shareMeal(mealId)

    @POST("http://course.learning.example/courseTypeList")
    override fun getCourseTypeList(): Call<BaseData<List<NamedItem>>> = service.getCourseTypeList()

    @FormUrlEncoded
    @POST("http://course.learning.example/liveInfo")
    override fun getLiveInfo(@Field("liveId") liveId: Int): Call<BaseData<LiveDetail>> = service.getLiveInfo(liveId)

    @POST("http://course.learning.example/kefu/info")
    override fun getKefuInfo(): Call<BaseData<Contact>> = service.getKefuInfo()

    @FormUrlEncoded
    @POST("http://course.learning.example/getPopInfo")
    override fun getPopInfo(@Field("courseTypeId") courseTypeId: Int): Call<BaseData<PopupInfo>> =
        service.getPopInfo(courseTypeId)

    @POST("http://course.learning.example/courseCollect")
    override fun getCourseCollect(): Call<BaseData<List<Course>>> = service.getCourseCollect()

    @FormUrlEncoded
    @POST("http://course.learning.example/commentList")
    override fun getCommentList(@Field("courseId") courseId: Int): Call<BaseData<List<Comment>>> =
        service.getCommentList(courseId)

    @FormUrlEncoded
    @POST("http://course.learning.example/addCourseCollect")
    override fun addCourseCollect(@Field("courseId") courseId: Int): Call<BaseData<Any>> =
        service.addCourseCollect(courseId)

    @FormUrlEncoded
    @POST("http://course.learning.example/subjectAuditionList")
    override fun getSubjectAuditionList(@Field("type") type: Int): Call<BaseData<ArrayList<CourseAudition>>> =
        service.getSubjectAuditionList(type)

    @FormUrlEncoded
    @POST("http://course.learning.example/liveAppoint")
    override fun liveAppoint(@Field("liveId") liveId: Int): Call<BaseData<Any>> = service.liveAppoint(liveId)

    @FormUrlEncoded
    @POST("http://course.learning.example/cancelCourseCollect")
    override fun cancelCourseCollect(@Field("courseId") courseId: Int): Call<BaseData<Any>> =
        service.cancelCourseCollect(courseId)

    @FormUrlEncoded
    @POST("http://course.learning.example/courseInfo")
    override fun getCourseInfo(@Field("courseId") courseId: Int): Call<BaseData<MealDetail>> =
        service.getCourseInfo(courseId)

    /**
     * Unlike the course and lesson calls around it, this request goes to the user host.
     */
    @FormUrlEncoded
    @POST("http://user.learning.example/mealTeacherList")
    override fun getMealTeacherList(@Field("mealId") mealId: Int): Call<BaseData<List<TeacherProfile>>> =
        service.getMealTeacherList(mealId)

    @FormUrlEncoded
    @POST("http://course.learning.example/getLessonListWithType")
    override fun getLessonListWithType(@Field("courseId") courseId: Int): Call<BaseData<ArrayList<Category>>> =
        service.getLessonListWithType(courseId)

    @FormUrlEncoded
    @POST("http://course.learning.example/getLessonList")
    override fun getLessonList(@Field("mealGroupId") mealGroupId: Int): Call<BaseData<ArrayList<VideoBean>>> =
        service.getLessonList(mealGroupId)

    @FormUrlEncoded
    @POST("http://course.learning.example/courseList")
    override fun getCourseList(@Field("courseTypeId") courseTypeId: Int): Call<BaseData<List<Course>>> =
        service.getCourseList(courseTypeId)
}
