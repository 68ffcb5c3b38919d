/*
 * Exposes the exercise and question-bank requests as one singleton that implements TestApi by
 * handing every call to a Retrofit proxy of that same interface. The proxy uses the GsonHelper
 * converter, the shared ApiClients.apiClient and an RxJava2 call adapter. Each method returns an
 * unexecuted Call wrapped around BaseData, so nothing goes over the network until the caller
 * executes or enqueues it. A few helpers turn app values into form fields: a VideoMeal list into
 * comma-joined ids, a Subject list into id:name pairs, and a Boolean into a 0/1 collect state. The
 * start calls return a TestPaper whose testPageId and userTestPageId are the ids that the save,
 * submit and answer calls take.
 */
package api.test

import app.api.BaseData
import app.course.model.Course
import exercise.bean.Chapter
import exercise.bean.QuestionBean
import exercise.bean.PageDetail
import exercise.bean.PageHistory
import exercise.bean.PaperInfoBean
import exercise.bean.Subject
import exercise.bean.TestPaper
import exercise.bean.TestType
import exercise.bean.VideoLesson
import exercise.bean.VideoMeal
import app.http.ApiClients
import app.util.GsonHelper
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

object ExerciseApi : TestApi {

    /**
     * Built once, when ExerciseApi is first touched. Retrofit builds each request from TestApi's
     * own declarations, so the overrides below only pass arguments through and return the proxy's
     * Call unchanged.
     */
    private val api = Retrofit.Builder()
        .baseUrl("http://tk.eduapp.example")
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonHelper.converterFactory)
        .client(ApiClients.apiClient)
        .build()
        .create(TestApi::class.java)

    /**
     * Saves one answer, as [submitQuestion].
     */
    object AnswerRecordBuilder {
        // Passes all six arguments to submitQuestion in the same order; the returned Call still
        // has to be executed by the caller before the answer is recorded.
        fun saveAnswer(userTestPageId: Int, questionId: Int, userAnswer: String, answer: String, testType: Int, pastTime: Int) =
            submitQuestion(userTestPageId, questionId, userAnswer, answer, testType, pastTime)
    }

    /**
     * Builds the same request as getCollectTasks for the given subject; nothing is filtered or
     * cached here.
     */
    fun collectList(subjectId: Int) = getCollectTasks(subjectId)

    @POST("http://tk.eduapp.example/stutest/questionBank")
    override fun getQuestionBank(): Call<BaseData<List<Subject>>> {

        return api.getQuestionBank()
    }

    @FormUrlEncoded
    @POST("http://course.eduapp.example/myTestSubject")
    override fun getSubjectList(@Field("typeId") typeId: Int): Call<BaseData<List<Subject>>> {

        return api.getSubjectList(typeId)
    }

    /**
     * ids travels as a single form field. The overload taking VideoMeal objects builds it: meals
     * with ids 4 and 9 give "4,9", and an empty list gives an empty string.
     */
    @FormUrlEncoded
    @POST("http://course.eduapp.example/combo/getComboList")
    override fun getComboList(@Field("ids") ids: String): Call<BaseData<Int>> {

        return api.getComboList(ids)
    }

    // The meals' ids joined by commas
    fun getComboList(meals: List<VideoMeal>) = getComboList(meals.joinToString(",") { "${it.mealId}" })

    @FormUrlEncoded
    @POST("http://course.eduapp.example/hotCourseForTest")
    override fun getHotCourses(@Field("typeId") typeId: Int): Call<BaseData<ArrayList<Course>>> {

        return api.getHotCourses(typeId)
    }

    /**
     * subjectId and pageType are sent as two separate fields. The reply is a list of
     * PaperInfoBean, the same type that getPageState returns for a single paper.
     */
    @FormUrlEncoded
    @POST("http://tk.eduapp.example/stutest/testPageList")
    override fun getTestPageList(@Field("subjectId") subjectId: Int,
                                 @Field("pageType") pageType: Int): Call<BaseData<List<PaperInfoBean>>> {

        return api.getTestPageList(subjectId, pageType)
    }

    /**
     * The reply holds top-level Chapter entries. Each entry nests its children in chapters, which
     * reads as an empty list when absent.
     */
    @FormUrlEncoded
    @POST("http://tk.eduapp.example/chapterApp/chapterList")
    override fun getChapterList(@Field("subjectId") subjectId: Int): Call<BaseData<ArrayList<Chapter>>> {

        return api.getChapterList(subjectId)
    }

    @FormUrlEncoded
    @POST("http://course.eduapp.example/videoParsingApp/VideoParsingList")
    override fun getVideoParsingList(@Field("subjectId") subjectId: Int): Call<BaseData<ArrayList<VideoLesson>>> {

        return api.getVideoParsingList(subjectId)
    }

    @FormUrlEncoded
    @POST("http://course.eduapp.example/videoParsingApp/VideoParsingShowList")
    override fun getVideoParsingShowList(@Field("subjectId") subjectId: Int): Call<BaseData<ArrayList<VideoLesson>>> {

        return api.getVideoParsingShowList(subjectId)
    }

    @FormUrlEncoded
    @POST("http://tk.eduapp.example/sth/pageRecord")
    override fun getPageRecords(@Field("subjectId") subjectId: Int): Call<BaseData<List<PageHistory>>> {

        return api.getPageRecords(subjectId)
    }

    /**
     * The Kotlin parameter userTestPageId goes out under the form key userPageId, while the other
     * calls here send it as userTestPageId.
     */
    @FormUrlEncoded
    @POST("http://tk.eduapp.example/chapterApp/startChapter")
    override fun startChapter(@Field("testPageId") testPageId: Int,
                              @Field("userPageId") userTestPageId: Int): Call<BaseData<TestPaper>> {

        return api.startChapter(testPageId, userTestPageId)
    }

    @FormUrlEncoded
    @POST("http://tk.eduapp.example/stutest/startPractice")
    override fun startPractice(@Field("subjectId") subjectId: Int): Call<BaseData<TestPaper>> {

        return api.startPractice(subjectId)
    }

    /**
     * pattern is sent under the key pattren. restart is an Int flag passed through unchanged.
     */
    @FormUrlEncoded
    @POST("http://tk.eduapp.example/stutest/start")
    override fun startTest(@Field("testPageId") testPageId: Int,
                           @Field("pattren") pattern: Int,
                           @Field("restart") restart: Int): Call<BaseData<TestPaper>> {

        return api.startTest(testPageId, pattern, restart)
    }

    @FormUrlEncoded
    @POST("http://tk.eduapp.example/sth/pageDetails")
    override fun getPageDetails(@Field("userTestPageId") userTestPageId: Int): Call<BaseData<PageDetail>> {

        return api.getPageDetails(userTestPageId)
    }

    @FormUrlEncoded
    @POST("http://tk.eduapp.example/stutest/pageState")
    override fun getPageState(@Field("testPageId") testPageId: Int): Call<BaseData<PaperInfoBean>> {

        return api.getPageState(testPageId)
    }

    @FormUrlEncoded
    @POST("http://tk.eduapp.example/sth/mistasks")
    override fun getMistakeTasks(@Field("subjectId") subjectId: Int): Call<BaseData<ArrayList<QuestionBean>>> {

        return api.getMistakeTasks(subjectId)
    }

    @FormUrlEncoded
    @POST("http://tk.eduapp.example/sth/collect")
    override fun getCollectTasks(@Field("subjectId") subjectId: Int): Call<BaseData<ArrayList<QuestionBean>>> {

        return api.getCollectTasks(subjectId)
    }

    /**
     * Flattens the subjects into the single subjects field, then sends the same request as
     * addTest.
     */
    fun addTestBySubjects(courseId: Int,
                          courseName: String,
                          subjectList: List<Subject>): Call<BaseData<Any>> {

        // "id:name" pairs joined by commas, without the leading comma
        val subjects = StringBuilder().apply {
            // Every entry is written with a leading comma, and the first comma is stripped
            // afterwards. For example, subjects 3 Math and 5 Law build ",3:Math,5:Law", which
            // becomes "3:Math,5:Law". An empty list stays an empty string, and replaceFirst leaves
            // it unchanged.
            subjectList.forEach {
                append(",${it.subjectId}:${it.subjectName}")
            }
        }.toString().replaceFirst(",", "")

        return addTest(courseId, courseName, subjects)
    }

    @FormUrlEncoded
    @POST("http://tk.eduapp.example/stutest/add")
    override fun addTest(@Field("courseId") courseId: Int,
                         @Field("courseName") courseName: String,
                         @Field("subjects") subjects: String): Call<BaseData<Any>> {

        return api.addTest(courseId, courseName, subjects)
    }

    /**
     * Takes the same two ids as savePage and submitPage but goes through its own TestApi method.
     * The chapter pair and the plain pair are never interchanged here.
     */
    @FormUrlEncoded
    @POST("http://tk.eduapp.example/chapterApp/savePage")
    override fun saveChapterPage(@Field("userTestPageId") userTestPageId: Int,
                                 @Field("testPageId") testPageId: Int): Call<BaseData<Any>> {

        return api.saveChapterPage(userTestPageId, testPageId)
    }

    @FormUrlEncoded
    @POST("http://tk.eduapp.example/chapterApp/submitPage")
    override fun submitChapterPage(@Field("userTestPageId") userTestPageId: Int,
                                 @Field("testPageId") testPageId: Int): Call<BaseData<Any>> {

        return api.submitChapterPage(userTestPageId, testPageId)
    }

    @FormUrlEncoded
    @POST("http://tk.eduapp.example/stutest/savePage")
    override fun savePage(@Field("userTestPageId") userTestPageId: Int,
                          @Field("testPageId") testPageId: Int): Call<BaseData<Any>> {

        return api.savePage(userTestPageId, testPageId)
    }

    @FormUrlEncoded
    @POST("http://tk.eduapp.example/stutest/submitPage")
    override fun submitPage(@Field("userTestPageId") userTestPageId: Int,
                            @Field("testPageId") testPageId: Int): Call<BaseData<Any>> {

        return api.submitPage(userTestPageId, testPageId)
    }

    /**
     * Records a single answer. AnswerRecordBuilder.saveAnswer reaches this same call, and both the
     * user's answer and the answer field are sent as plain strings.
     */
    @FormUrlEncoded
    @POST("http://tk.eduapp.example/stutest/submitQuestion")
    override fun submitQuestion(@Field("userTestPageId") userTestPageId: Int,
                                @Field("questionId") questionId: Int,
                                @Field("userAnswer") userAnswer: String,
                                @Field("answer") answer: String,
                                @Field("testType") testType: Int,
                                @Field("pastTime") pastTime: Int) : Call<BaseData<Any>> {

        return api.submitQuestion(userTestPageId, questionId, userAnswer, answer, testType, pastTime)
    }

    @FormUrlEncoded
    @POST("http://tk.eduapp.example/stutest/addCollect")
    override fun addCollect(@Field("questionId") questionId: Int,
                            @Field("testPageId") testPageId: Int,
                            @Field("state") state: Int): Call<BaseData<Any>> {

        return api.addCollect(questionId, testPageId, state)
    }

    /**
     * Maps true to state 1 and false to state 0 before calling addCollect, so callers do not
     * handle the numeric state themselves.
     */
    fun addCollectByFlag(questionId: Int,
                         testPageId: Int,
                         flag: Boolean): Call<BaseData<Any>> {

        return addCollect(questionId, testPageId, if (flag) 1 else 0)
    }

    /**
     * The payload is a raw String inside BaseData; any further parsing is left to whoever reads
     * it.
     */
    @FormUrlEncoded
    @POST("http://tk.eduapp.example/stutest/getGroupList")
    override fun getGroupList(@Field("testPageId") testPageId: Int): Call<BaseData<String>> {

        return api.getGroupList(testPageId)
    }

    /**
     * The VideoMeal list returned here is the input that the list-based getComboList overload
     * expects.
     */
    @FormUrlEncoded
    @POST("http://course.eduapp.example/videoParsingApp/getMealId")
    override fun getMealIds(@Field("resourceId") resourceId: Int): Call<BaseData<ArrayList<VideoMeal>>> {

        return api.getMealIds(resourceId)
    }

    /**
     * Sends no fields, so, like getQuestionBank, it carries no FormUrlEncoded annotation.
     */
    @POST("http://course.eduapp.example/myTestType")
    override fun getTestTypes(): Call<BaseData<List<TestType>>> {

        return api.getTestTypes()
    }
}
