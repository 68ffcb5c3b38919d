package api.test

import app.api.BaseData
import app.course.model.Course
import exercise.bean.Chapter
import exercise.bean.MistakeTask
import exercise.bean.PageDetail
import exercise.bean.PageHistory
import exercise.bean.PageState
import exercise.bean.Subject
import exercise.bean.TestPaper
import exercise.bean.TestType
import exercise.bean.VideoLesson
import exercise.bean.VideoMeal
import app.http.ApiClients
import app.util.GsonHelper
import retrofit2.Call as b_2
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.Field as c_2
import retrofit2.http.FormUrlEncoded as e_2
import retrofit2.http.POST as o

object ExerciseApi : TestApi {

    private val api = Retrofit.Builder()
        .baseUrl("http://tk.eduapp.example")
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonHelper.converterFactory)
        .client(ApiClients.apiClient)
        .build()
        .create(TestApi::class.java)

    val instance get() = this

    /**
     * Saves one answer, as [submitQuestion].
     */
    object AnswerRecordBuilder {
        fun saveAnswer(userTestPageId: Int, questionId: Int, userAnswer: String, answer: String, testType: Int, pastTime: Int) =
            submitQuestion(userTestPageId, questionId, userAnswer, answer, testType, pastTime)
    }

    fun collectList(subjectId: Int) = getCollectTasks(subjectId)

    @o("http://tk.eduapp.example/stutest/questionBank")
    override fun getQuestionBank(): b_2<BaseData<List<Subject>>> {

        return api.getQuestionBank()
    }

    @e_2
    @o("http://course.eduapp.example/myTestSubject")
    override fun getSubjectList(@c_2("typeId") typeId: Int): b_2<BaseData<List<Subject>>> {

        return api.getSubjectList(typeId)
    }

    @e_2
    @o("http://course.eduapp.example/combo/getComboList")
    override fun getComboList(@c_2("ids") ids: String): b_2<BaseData<Int>> {

        return api.getComboList(ids)
    }

    // The meals' ids joined by commas
    fun getComboList(meals: List<VideoMeal>) = getComboList(meals.joinToString(",") { "${it.mealId}" })

    @e_2
    @o("http://course.eduapp.example/hotCourseForTest")
    override fun getHotCourses(@c_2("typeId") typeId: Int): b_2<BaseData<ArrayList<Course>>> {

        return api.getHotCourses(typeId)
    }

    @e_2
    @o("http://tk.eduapp.example/stutest/testPageList")
    override fun getTestPageList(@c_2("subjectId") subjectId: Int,
                                 @c_2("pageType") pageType: Int): b_2<BaseData<List<PageState>>> {

        return api.getTestPageList(subjectId, pageType)
    }

    @e_2
    @o("http://tk.eduapp.example/chapterApp/chapterList")
    override fun getChapterList(@c_2("subjectId") subjectId: Int): b_2<BaseData<ArrayList<Chapter>>> {

        return api.getChapterList(subjectId)
    }

    @e_2
    @o("http://course.eduapp.example/videoParsingApp/VideoParsingList")
    override fun getVideoParsingList(@c_2("subjectId") subjectId: Int): b_2<BaseData<ArrayList<VideoLesson>>> {

        return api.getVideoParsingList(subjectId)
    }

    @e_2
    @o("http://course.eduapp.example/videoParsingApp/VideoParsingShowList")
    override fun getVideoParsingShowList(@c_2("subjectId") subjectId: Int): b_2<BaseData<ArrayList<VideoLesson>>> {

        return api.getVideoParsingShowList(subjectId)
    }

    @e_2
    @o("http://tk.eduapp.example/sth/pageRecord")
    override fun getPageRecords(@c_2("subjectId") subjectId: Int): b_2<BaseData<List<PageHistory>>> {

        return api.getPageRecords(subjectId)
    }

    @e_2
    @o("http://tk.eduapp.example/chapterApp/startChapter")
    override fun startChapter(@c_2("testPageId") testPageId: Int,
                              @c_2("userPageId") userTestPageId: Int): b_2<BaseData<TestPaper>> {

        return api.startChapter(testPageId, userTestPageId)
    }

    @e_2
    @o("http://tk.eduapp.example/stutest/startPractice")
    override fun startPractice(@c_2("subjectId") subjectId: Int): b_2<BaseData<TestPaper>> {

        return api.startPractice(subjectId)
    }

    @e_2
    @o("http://tk.eduapp.example/stutest/start")
    override fun startTest(@c_2("testPageId") testPageId: Int,
                           @c_2("pattren") pattern: Int,
                           @c_2("restart") restart: Int): b_2<BaseData<TestPaper>> {

        return api.startTest(testPageId, pattern, restart)
    }

    @e_2
    @o("http://tk.eduapp.example/sth/pageDetails")
    override fun getPageDetails(@c_2("userTestPageId") userTestPageId: Int): b_2<BaseData<PageDetail>> {

        return api.getPageDetails(userTestPageId)
    }

    @e_2
    @o("http://tk.eduapp.example/stutest/pageState")
    override fun getPageState(@c_2("testPageId") testPageId: Int): b_2<BaseData<PageState>> {

        return api.getPageState(testPageId)
    }

    @e_2
    @o("http://tk.eduapp.example/sth/mistasks")
    override fun getMistakeTasks(@c_2("subjectId") subjectId: Int): b_2<BaseData<ArrayList<MistakeTask>>> {

        return api.getMistakeTasks(subjectId)
    }

    @e_2
    @o("http://tk.eduapp.example/sth/collect")
    override fun getCollectTasks(@c_2("subjectId") subjectId: Int): b_2<BaseData<ArrayList<MistakeTask>>> {

        return api.getCollectTasks(subjectId)
    }

    fun addTestBySubjects(courseId: Int,
                          courseName: String,
                          subjectList: List<Subject>): b_2<BaseData<Any>> {

        // "id:name" pairs joined by commas, without the leading comma
        val subjects = StringBuilder().apply {
            subjectList.forEach {
                append(",${it.subjectId}:${it.subjectName}")
            }
        }.toString().replaceFirst(",", "")

        return addTest(courseId, courseName, subjects)
    }

    @e_2
    @o("http://tk.eduapp.example/stutest/add")
    override fun addTest(@c_2("courseId") courseId: Int,
                         @c_2("courseName") courseName: String,
                         @c_2("subjects") subjects: String): b_2<BaseData<Any>> {

        return api.addTest(courseId, courseName, subjects)
    }

    @e_2
    @o("http://tk.eduapp.example/chapterApp/savePage")
    override fun saveChapterPage(@c_2("userTestPageId") userTestPageId: Int,
                                 @c_2("testPageId") testPageId: Int): b_2<BaseData<Any>> {

        return api.saveChapterPage(userTestPageId, testPageId)
    }

    @e_2
    @o("http://tk.eduapp.example/chapterApp/submitPage")
    override fun submitChapterPage(@c_2("userTestPageId") userTestPageId: Int,
                                 @c_2("testPageId") testPageId: Int): b_2<BaseData<Any>> {

        return api.submitChapterPage(userTestPageId, testPageId)
    }

    @e_2
    @o("http://tk.eduapp.example/stutest/savePage")
    override fun savePage(@c_2("userTestPageId") userTestPageId: Int,
                          @c_2("testPageId") testPageId: Int): b_2<BaseData<Any>> {

        return api.savePage(userTestPageId, testPageId)
    }

    @e_2
    @o("http://tk.eduapp.example/stutest/submitPage")
    override fun submitPage(@c_2("userTestPageId") userTestPageId: Int,
                            @c_2("testPageId") testPageId: Int): b_2<BaseData<Any>> {

        return api.submitPage(userTestPageId, testPageId)
    }

    @e_2
    @o("http://tk.eduapp.example/stutest/submitQuestion")
    override fun submitQuestion(@c_2("userTestPageId") userTestPageId: Int,
                                @c_2("questionId") questionId: Int,
                                @c_2("userAnswer") userAnswer: String,
                                @c_2("answer") answer: String,
                                @c_2("testType") testType: Int,
                                @c_2("pastTime") pastTime: Int) : b_2<BaseData<Any>> {

        return api.submitQuestion(userTestPageId, questionId, userAnswer, answer, testType, pastTime)
    }

    @e_2
    @o("http://tk.eduapp.example/stutest/addCollect")
    override fun addCollect(@c_2("questionId") questionId: Int,
                            @c_2("testPageId") testPageId: Int,
                            @c_2("state") state: Int): b_2<BaseData<Any>> {

        return api.addCollect(questionId, testPageId, state)
    }

    fun addCollectByFlag(questionId: Int,
                         testPageId: Int,
                         flag: Boolean): b_2<BaseData<Any>> {

        return addCollect(questionId, testPageId, if (flag) 1 else 0)
    }

    @e_2
    @o("http://tk.eduapp.example/stutest/getGroupList")
    override fun getGroupList(@c_2("testPageId") testPageId: Int): b_2<BaseData<String>> {

        return api.getGroupList(testPageId)
    }

    @e_2
    @o("http://course.eduapp.example/videoParsingApp/getMealId")
    override fun getMealIds(@c_2("resourceId") resourceId: Int): b_2<BaseData<ArrayList<VideoMeal>>> {

        return api.getMealIds(resourceId)
    }

    @o("http://course.eduapp.example/myTestType")
    override fun getTestTypes(): b_2<BaseData<List<TestType>>> {

        return api.getTestTypes()
    }
}
