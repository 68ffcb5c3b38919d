/*
 * Declares the Retrofit calls for account, course-type and delivery-address endpoints. Each method
 * gives an absolute URL, so the base URL of the Retrofit that creates it does not choose these
 * hosts. Form methods send their parameters as url-encoded fields, modifyIcon sends one multipart
 * part, and the others send an empty POST. Every call returns an unexecuted Call of BaseData;
 * login and quickLogin carry a String payload.
 */
package app.network.user

import app.api.BaseData
import app.common.ChannelConfig
import app.network.user.model.CourseType
import app.network.user.model.DeliveryAddress
import app.network.user.model.UserInfo
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface UserService {

    @POST("https://course.api.example/getChooesCourseType")
    fun getCourseTypes(): Call<BaseData<CourseType>>

    @FormUrlEncoded
    @POST("https://course.api.example/updateChooesCourseType")
    fun updateCourseType(@Field("courseTypeId") courseTypeId: Int): Call<BaseData<Any>>

    /**
     * Each SMS-code request pairs with the call that later takes smscode for the same phone:
     * register, quickLogin and forgetPassword.
     */
    @FormUrlEncoded
    @POST("https://user.api.example/smscodeForRegister")
    fun sendRegisterSmsCode(@Field("phone") phone: String): Call<BaseData<Any>>

    /**
     * channalId's default runs ChannelConfig.channelCode() on every call, so callers normally
     * leave it out. Both password and againPassword go to the server exactly as passed; nothing
     * here compares them.
     */
    @FormUrlEncoded
    @POST("https://user.api.example/register")
    fun register(@Field("phone") phone: String, @Field("password") password: String, @Field("againPassword") againPassword: String, @Field("smscode") smscode: String, @Field("channalId") channalId: String = ChannelConfig.channelCode()): Call<BaseData<Any>>

    /**
     * client defaults to "app"; the String payload is handed back unparsed inside BaseData.
     */
    @FormUrlEncoded
    @POST("https://user.api.example/login")
    fun login(@Field("phone") phone: String, @Field("password") password: String, @Field("client") client: String = "app"): Call<BaseData<String>>

    @POST("https://user.api.example/userinfo")
    fun getUserInfo(): Call<BaseData<UserInfo>>

    @FormUrlEncoded
    @POST("https://user.api.example/modifyName")
    fun modifyName(@Field("name") name: String): Call<BaseData<Any>>

    @FormUrlEncoded
    @POST("https://user.api.example/modifyNickname")
    fun modifyNickname(@Field("nickname") nickname: String): Call<BaseData<Any>>

    @FormUrlEncoded
    @POST("https://user.api.example/modifyPassword")
    fun modifyPassword(@Field("oldPassword") oldPassword: String, @Field("newPassword") newPassword: String): Call<BaseData<Any>>

    /**
     * The Part is sent as built by the caller, so its form name, file name and content type are
     * all set there.
     */
    @Multipart
    @POST("https://user.api.example/modifyIcon")
    fun modifyIcon(@Part file: MultipartBody.Part): Call<BaseData<Any>>

    @FormUrlEncoded
    @POST("https://user.api.example/smscodeForQuickLogin")
    fun sendQuickLoginSmsCode(@Field("phone") phone: String): Call<BaseData<Any>>

    /**
     * Takes the same client default as login and the same channel default as register.
     */
    @FormUrlEncoded
    @POST("https://user.api.example/quicklogin")
    fun quickLogin(@Field("phone") phone: String, @Field("smscode") smscode: String, @Field("client") client: String = "app", @Field("channalId") channalId: String = ChannelConfig.channelCode()): Call<BaseData<String>>

    // type 1: an Android device's push token
    @FormUrlEncoded
    @POST("https://user.api.example/uploadumengtoken")
    fun uploadUmengToken(@Field("umengToken") umengToken: String, @Field("type") type: Int = 1): Call<BaseData<Any>>

    @FormUrlEncoded
    @POST("https://user.api.example/smscodeForForgetPassword")
    fun sendForgetPasswordSmsCode(@Field("phone") phone: String): Call<BaseData<Any>>

    /**
     * Same shape as register without the channel field; smscode comes from
     * sendForgetPasswordSmsCode.
     */
    @FormUrlEncoded
    @POST("https://user.api.example/forgetPassword")
    fun forgetPassword(@Field("phone") phone: String, @Field("password") password: String, @Field("againPassword") againPassword: String, @Field("smscode") smscode: String): Call<BaseData<Any>>

    @POST("https://course.api.example/deliveryList")
    fun getDeliveryList(): Call<BaseData<ArrayList<DeliveryAddress>>>

    @POST("https://course.api.example/defaultDelivery")
    fun getDefaultDelivery(): Call<BaseData<DeliveryAddress>>

    /**
     * isDefault goes as an Int form field, and the address is split into province, city, area and
     * a detail line.
     */
    @FormUrlEncoded
    @POST("https://course.api.example/addDelivery")
    fun addDelivery(@Field("nickname") nickname: String, @Field("phone") phone: String, @Field("address") address: String, @Field("isDefault") isDefault: Int, @Field("province") province: String, @Field("city") city: String, @Field("area") area: String): Call<BaseData<Any>>

    /**
     * Sends addDelivery's fields plus the record's id under the form name "deliveryId".
     */
    @FormUrlEncoded
    @POST("https://course.api.example/modifyDelivery")
    fun modifyDelivery(@Field("deliveryId") id: Int, @Field("nickname") nickname: String, @Field("phone") phone: String, @Field("address") address: String, @Field("isDefault") isDefault: Int, @Field("province") province: String, @Field("city") city: String, @Field("area") area: String): Call<BaseData<Any>>

    @FormUrlEncoded
    @POST("https://course.api.example/deleteDelivery")
    fun deleteDelivery(@Field("deliveryId") id: Int): Call<BaseData<Any>>
}
