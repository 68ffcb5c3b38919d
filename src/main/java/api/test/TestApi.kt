/*
 * Declares the question-bank and course requests as Retrofit POSTs: listing subjects, test types
 * and papers; starting tests, practice and chapter sessions; submitting answers; saving or handing
 * in papers; managing collected and wrong questions; and loading records, hot courses, combos and
 * video explanations. Every URL is absolute, so requests go to one of two hosts whatever base URL
 * the Retrofit instance has. Calls about one paper share its testPageId, and calls about one user
 * attempt (submitQuestion, savePage, submitPage, getPageDetails and the chapter save and submit)
 * share its userTestPageId. Each method only builds a Call, which is sent when executed or
 * enqueued.
 */
package api.test

import app.api.BaseData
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
import app.course.model.Course
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface TestApi {

    //题库
    @POST("http://tk.example/stutest/questionBank")
    fun getQuestionBank() : Call<BaseData<List<Subject>>>

    //测试类型
    @POST("http://course.example/myTestType")
    fun getTestTypes() : Call<BaseData<List<TestType>>>

    /**
     * Fields are written in parameter order, so getSubjectList(5) sends "typeId=5" and
     * getTestPageList(3, 1) sends "subjectId=3&pageType=1". Retrofit URL-encodes String values
     * before sending, such as submitQuestion's userAnswer and answer, getComboList's ids, and
     * addTest's courseName and subjects. Every response is read as BaseData wrapping the declared
     * type, so the element class of a list endpoint (Subject, PaperInfoBean, QuestionBean,
     * VideoLesson, Chapter) must match the JSON the server returns.
     */
    @FormUrlEncoded
    @POST("http://course.example/myTestSubject")
    fun getSubjectList(@Field("typeId") typeId: Int) : Call<BaseData<List<Subject>>>

    //获取科目有多少试卷
    @FormUrlEncoded
    @POST("http://tk.example/stutest/testPageList")
    fun getTestPageList(@Field("subjectId") subjectId: Int, @Field("pageType") pageType : Int) : Call<BaseData<List<PaperInfoBean>>>

    //错题重做
    @FormUrlEncoded
    @POST("http://tk.example/sth/mistasks")
    fun getMistakeTasks(@Field("subjectId") subjectId: Int) : Call<BaseData<ArrayList<QuestionBean>>>

    //收藏夹
    @FormUrlEncoded
    @POST("http://tk.example/sth/collect")
    fun getCollectTasks(@Field("subjectId") subjectId: Int) : Call<BaseData<ArrayList<QuestionBean>>>

    //获取试卷(某张)
    @FormUrlEncoded
    @POST("http://tk.example/stutest/start")
    fun startTest(@Field("testPageId") testPageId : Int,
                  @Field("pattren") pattern : Int,
                  @Field("restart") restart : Int) : Call<BaseData<TestPaper>>

    //开始
    @FormUrlEncoded
    @POST("http://tk.example/stutest/startPractice")
    fun startPractice(@Field("subjectId") subjectId: Int) : Call<BaseData<TestPaper>>

    //提交答案
    @FormUrlEncoded
    @POST("http://tk.example/stutest/submitQuestion")
    fun submitQuestion(@Field("userTestPageId") userTestPageId : Int,
                       @Field("questionId") questionId : Int,
                       @Field("userAnswer") userAnswer : String,
                       @Field("answer") answer : String,
                       @Field("testType") testType : Int,
                       @Field("pastTime") pastTime : Int) : Call<BaseData<Any>>

    //获取试卷分组列表
    @FormUrlEncoded
    @POST("http://tk.example/stutest/getGroupList")
    fun getGroupList(@Field("testPageId") testPageId : Int) : Call<BaseData<String>>

    //保存用户做题状态
    @FormUrlEncoded
    @POST("http://tk.example/stutest/savePage")
    fun savePage(@Field("userTestPageId") userTestPageId : Int,
                 @Field("testPageId") testPageId : Int) : Call<BaseData<Any>>

    //新增收藏
    @FormUrlEncoded
    @POST("http://tk.example/stutest/addCollect")
    fun addCollect(@Field("questionId") questionId : Int,
                   @Field("testPageId") testPageId : Int,
                   @Field("state") state : Int) : Call<BaseData<Any>>

    //交试卷
    @FormUrlEncoded
    @POST("http://tk.example/stutest/submitPage")
    fun submitPage(@Field("userTestPageId") userTestPageId : Int,
                @Field("testPageId") testPageId : Int) : Call<BaseData<Any>>

    //获取试卷状态
    @FormUrlEncoded
    @POST("http://tk.example/stutest/pageState")
    fun getPageState(@Field("testPageId") testPageId : Int) : Call<BaseData<PaperInfoBean>>

    //根据试卷类型获取课程
    @FormUrlEncoded
    @POST("http://course.example/hotCourseForTest")
    fun getHotCourses(@Field("typeId") typeId : Int) : Call<BaseData<ArrayList<Course>>>

    //套餐
    @FormUrlEncoded
    @POST("http://course.example/combo/getComboList")
    fun getComboList(@Field("ids") ids : String) : Call<BaseData<Int>>

    //新增考试
    @FormUrlEncoded
    @POST("http://tk.example/stutest/add")
    fun addTest(@Field("courseId") courseId : Int,
                @Field("courseName") courseName : String,
                @Field("subjects") subjectIds : String) : Call<BaseData<Any>>

    //获取考试记录
    @FormUrlEncoded
    @POST("http://tk.example/sth/pageRecord")
    fun getPageRecords(@Field("subjectId") subjectId: Int) : Call<BaseData<List<PageHistory>>>

    //根据记录Id获取详情
    @FormUrlEncoded
    @POST("http://tk.example/sth/pageDetails")
    fun getPageDetails(@Field("userTestPageId") userTestPageId : Int) : Call<BaseData<PageDetail>>

    //获取视频解析列表(根据subjectId)
    @FormUrlEncoded
    @POST("http://course.example/videoParsingApp/VideoParsingList")
    fun getVideoParsingList(@Field("subjectId") subjectId : Int) : Call<BaseData<ArrayList<VideoLesson>>>

    //根据视频Id获取套餐
    @FormUrlEncoded
    @POST("http://course.example/videoParsingApp/getMealId")
    fun getMealIds(@Field("resourceId") resourceId : Int) : Call<BaseData<ArrayList<VideoMeal>>>

    //显示app的视频列表
    @FormUrlEncoded
    @POST("http://course.example/videoParsingApp/VideoParsingShowList")
    fun getVideoParsingShowList(@Field("subjectId") subjectId: Int) : Call<BaseData<ArrayList<VideoLesson>>>

    //章节列表
    @FormUrlEncoded
    @POST("http://tk.example/chapterApp/chapterList")
    fun getChapterList(@Field("subjectId") subjectId: Int) : Call<BaseData<ArrayList<Chapter>>>

    //开始做章节题目
    @FormUrlEncoded
    @POST("http://tk.example/chapterApp/startChapter")
    fun startChapter(@Field("testPageId") testPageId : Int,
                     @Field("userPageId") userPageId : Int) : Call<BaseData<TestPaper>>

    //中间保存做题
    @FormUrlEncoded
    @POST("http://tk.example/chapterApp/savePage")
    fun saveChapterPage(@Field("userTestPageId") userTestPageId : Int,
                        @Field("testPageId") testPageId : Int) : Call<BaseData<Any>>

    //提交章节测试
    @FormUrlEncoded
    @POST("http://tk.example/chapterApp/submitPage")
    fun submitChapterPage(@Field("userTestPageId") userTestPageId : Int,
                          @Field("testPageId") testPageId : Int) : Call<BaseData<Any>>

}
