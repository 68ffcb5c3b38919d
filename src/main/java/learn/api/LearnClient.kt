/*
 * Exposes the learning endpoints as a singleton that forwards each call to a Retrofit-generated
 * LearnService, plus a helper that assembles a question with attachments. Each method returns an
 * unexecuted Call, so the caller decides whether to execute or enqueue it. Every path in
 * LearnService is an absolute URL, so Retrofit ignores the base URL set here for those requests.
 */
package learn.api

import app.api.BaseData
import learn.bean.VideoBean
import app.http.ApiClients
import app.http.addField
import app.http.addFile
import app.util.GsonHelper
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.io.File

object LearnClient : LearnService {

    /**
     * Built once on first access to the object; requests share ApiClients.apiClient and parse
     * bodies with GsonHelper.converterFactory.
     */
    val service = Retrofit.Builder()
        .baseUrl("http://user.app.example")
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonHelper.converterFactory)
        .client(ApiClients.apiClient)
        .build()
        .create(LearnService::class.java)

    override fun getMyCourses() = service.getMyCourses()

    override fun addQuestion(list: List<MultipartBody.Part>) = service.addQuestion(list)

    override fun getResourceList(classId: Int) = service.getResourceList(classId)

    // Builds the multipart form (text fields plus one "files" part per file) and posts it
    fun addQuestionWithFiles(
        mealId: Int,
        content: String,
        childTypeId: Int,
        childTypeName: String,
        list: List<File>
    ): Call<BaseData<Any>> {
        val builder = MultipartBody.Builder()
            .addField("mealId", mealId)
            .addField("childTypeId", childTypeId)
            .addField("childTypeName", childTypeName)
            .addField("content", content)
        list.forEach { builder.addFile("files", it) }
        // Only the parts are kept, because the @Multipart addQuestion wraps them in a new body; an
        // empty file list sends just the four text fields.
        val parts = builder.build().parts()
        return addQuestion(parts)
    }

    override fun getVideoList(classId: Int, mealId: Int): Call<BaseData<List<VideoBean>>> {
        return service.getVideoList(classId, mealId)
    }

    override fun addVideoRecord(mealId: Int, childOne: Int, childtypeId: Int, videoId: Int, videoName: String, duration: Int, endPoint: Int, totalTime: Int): Call<BaseData<Any>> {
        return service.addVideoRecord(mealId, childOne, childtypeId, videoId, videoName, duration, endPoint, totalTime)
    }

    override fun getChildTypes(courseId: Int) = service.getChildTypes(courseId)

    override fun getQuestions(childTypeId: Int, status: Int) = service.getQuestions(childTypeId, status)
}
