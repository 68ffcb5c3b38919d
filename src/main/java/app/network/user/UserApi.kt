/*
 * Gives callers one object for the user and course HTTP endpoints: SMS codes, registration,
 * password and SMS-code login, profile edits, avatar upload, push token, course type choice and
 * delivery addresses. The constructor builds a Retrofit client once and generates a UserService
 * from it. Every override forwards to that generated service and hands back its Call without
 * running it, so the caller decides whether to execute or enqueue. The companion delegates the
 * whole interface to one lazily created instance, so UserApi.login(...) and
 * UserApi.instance.login(...) reach the same service. Two extra overloads and uploadFile convert
 * convenient arguments before forwarding.
 */
package app.network.user

import app.http.ApiClients
import app.http.addFilePart
import app.api.BaseData
import app.network.user.model.CourseType
import app.network.user.model.DeliveryAddress
import app.network.user.model.UserInfo
import app.util.GsonHelper
import java.io.File
import java.util.ArrayList
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

class UserApi : UserService {
    /**
     * Generated Retrofit implementation that every override delegates to; it is built once per
     * UserApi object, and the holder below keeps that to one object.
     */
    private val service: UserService
    init {
        // Gson decodes each response body into BaseData, and the RxJava2 adapter also lets the
        // interface declare reactive return types, although every call shown returns a plain Call.
        service = Retrofit.Builder()
            .baseUrl("https://user.api.example")
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonHelper.converterFactory)
            .client(ApiClients.apiClient)
            .build()
            .create(UserService::class.java)
    }

    /**
     * The companion answers every UserService call too, so callers can write UserApi.login(...).
     */
    companion object : UserService by Shared.instance {
        /**
         * Returns the same object on every read, because Shared creates it only once.
         */
        val instance: UserApi get() = Shared.instance
    }

    /**
     * A Kotlin object is initialised once, on first access, so UserApi() runs once, both for the
     * companion's delegation and for instance.
     */
    private object Shared {
        val instance = UserApi()
    }

    /**
     * Wraps the file as a multipart part named "file" and sends it through modifyIcon. The
     * extension's result must be a MultipartBody.Part, since that is the type modifyIcon accepts.
     */
    fun uploadFile(file: File): Call<BaseData<Any>> {
        return modifyIcon(
            MultipartBody.Builder().addFilePart("file", file)
        )
    }

    /**
     * The course endpoints use full URLs on a different host from the baseUrl given above.
     */
    @POST("https://course.api.example/getChooesCourseType")
    override fun getCourseTypes(): Call<BaseData<CourseType>> {
        return service.getCourseTypes()
    }

    @FormUrlEncoded
    @POST("https://course.api.example/updateChooesCourseType")
    override fun updateCourseType(@Field("courseTypeId") courseTypeId: Int): Call<BaseData<Any>> {
        return service.updateCourseType(courseTypeId)
    }

    @FormUrlEncoded
    @POST("https://user.api.example/smscodeForRegister")
    override fun sendRegisterSmsCode(@Field("phone") phone: String): Call<BaseData<Any>> {
        return service.sendRegisterSmsCode(phone)
    }

    @FormUrlEncoded
    @POST("https://user.api.example/register")
    override fun register(@Field("phone") phone: String, @Field("password") password: String, @Field("againPassword") againPassword: String, @Field("smscode") smscode: String, @Field("channalId") channalId: String): Call<BaseData<Any>> {
        return service.register(phone, password, againPassword, smscode, channalId)
    }

    @FormUrlEncoded
    @POST("https://user.api.example/login")
    override fun login(@Field("phone") phone: String, @Field("password") password: String, @Field("client") client: String): Call<BaseData<String>> {
        return service.login(phone, password, client)
    }

    @POST("https://user.api.example/userinfo")
    override fun getUserInfo(): Call<BaseData<UserInfo>> {
        return service.getUserInfo()
    }

    @FormUrlEncoded
    @POST("https://user.api.example/modifyName")
    override fun modifyName(@Field("name") name: String): Call<BaseData<Any>> {
        return service.modifyName(name)
    }

    @FormUrlEncoded
    @POST("https://user.api.example/modifyNickname")
    override fun modifyNickname(@Field("nickname") nickname: String): Call<BaseData<Any>> {
        return service.modifyNickname(nickname)
    }

    @FormUrlEncoded
    @POST("https://user.api.example/modifyPassword")
    override fun modifyPassword(@Field("oldPassword") oldPassword: String, @Field("newPassword") newPassword: String): Call<BaseData<Any>> {
        return service.modifyPassword(oldPassword, newPassword)
    }

    @Multipart
    @POST("https://user.api.example/modifyIcon")
    override fun modifyIcon(@Part file: MultipartBody.Part): Call<BaseData<Any>> {
        return service.modifyIcon(file)
    }

    @FormUrlEncoded
    @POST("https://user.api.example/smscodeForQuickLogin")
    override fun sendQuickLoginSmsCode(@Field("phone") phone: String): Call<BaseData<Any>> {
        return service.sendQuickLoginSmsCode(phone)
    }

    @FormUrlEncoded
    @POST("https://user.api.example/quicklogin")
    override fun quickLogin(@Field("phone") phone: String, @Field("smscode") smscode: String, @Field("client") client: String, @Field("channalId") channalId: String): Call<BaseData<String>> {
        return service.quickLogin(phone, smscode, client, channalId)
    }

    @FormUrlEncoded
    @POST("https://user.api.example/uploadumengtoken")
    override fun uploadUmengToken(@Field("umengToken") umengToken: String, @Field("type") type: Int): Call<BaseData<Any>> {
        return service.uploadUmengToken(umengToken, type)
    }

    @FormUrlEncoded
    @POST("https://user.api.example/smscodeForForgetPassword")
    override fun sendForgetPasswordSmsCode(@Field("phone") phone: String): Call<BaseData<Any>> {
        return service.sendForgetPasswordSmsCode(phone)
    }

    @FormUrlEncoded
    @POST("https://user.api.example/forgetPassword")
    override fun forgetPassword(@Field("phone") phone: String, @Field("password") password: String, @Field("againPassword") againPassword: String, @Field("smscode") smscode: String): Call<BaseData<Any>> {
        return service.forgetPassword(phone, password, againPassword, smscode)
    }

    @POST("https://course.api.example/deliveryList")
    override fun getDeliveryList(): Call<BaseData<ArrayList<DeliveryAddress>>> {
        return service.getDeliveryList()
    }

    @POST("https://course.api.example/defaultDelivery")
    override fun getDefaultDelivery(): Call<BaseData<DeliveryAddress>> {
        return service.getDefaultDelivery()
    }

    /**
     * Boolean convenience overload that maps default to the 1/0 isDefault form value. For example,
     * default = true sends isDefault=1, and default = false sends isDefault=0.
     */
    fun addDelivery(nickname: String, phone: String, address: String, default: Boolean, province: String, city: String, area: String): Call<BaseData<Any>> {
        return addDelivery(nickname, phone, address, if (default) 1 else 0, province, city, area)
    }

    @FormUrlEncoded
    @POST("https://course.api.example/addDelivery")
    override fun addDelivery(@Field("nickname") nickname: String, @Field("phone") phone: String, @Field("address") address: String, @Field("isDefault") isDefault: Int, @Field("province") province: String, @Field("city") city: String, @Field("area") area: String): Call<BaseData<Any>> {
        return service.addDelivery(nickname, phone, address, isDefault, province, city, area)
    }

    /**
     * Same Boolean-to-1/0 mapping as addDelivery. id identifies which address to change and goes
     * out as the deliveryId field.
     */
    fun modifyDelivery(id: Int, nickname: String, phone: String, address: String, default: Boolean, province: String, city: String, area: String): Call<BaseData<Any>> {
        return modifyDelivery(id, nickname, phone, address, if (default) 1 else 0, province, city, area)
    }

    @FormUrlEncoded
    @POST("https://course.api.example/modifyDelivery")
    override fun modifyDelivery(@Field("deliveryId") id: Int, @Field("nickname") nickname: String, @Field("phone") phone: String, @Field("address") address: String, @Field("isDefault") isDefault: Int, @Field("province") province: String, @Field("city") city: String, @Field("area") area: String): Call<BaseData<Any>> {
        return service.modifyDelivery(id, nickname, phone, address, isDefault, province, city, area)
    }

    @FormUrlEncoded
    @POST("https://course.api.example/deleteDelivery")
    override fun deleteDelivery(@Field("deliveryId") id: Int): Call<BaseData<Any>> {
        return service.deleteDelivery(id)
    }

}
