/*
 * Declares the form-encoded POST endpoints for the order flow. Each method returns an unexecuted
 * Retrofit Call whose body is wrapped in BaseData.
 */
package app.order.api

import app.api.BaseData
import app.settings.model.PreferenceItem
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface OrderApi {

    @FormUrlEncoded
    @POST("https://course.example/QRAdapter")
    fun scanQrCode(@Field("code") qrcode: String): Call<BaseData<String>>

    /**
     * 学员签到
     */
    @FormUrlEncoded
    @POST("https://course.example/checkinto")
    fun checkIn(@Field("web_token") token: String,
                @Field("state") state: Int): Call<BaseData<Any>>

    @FormUrlEncoded
    @POST("https://course.example/checkuserinfo")
    fun getUserInfo(@Field("web_token") token: String,
                    @Field("lessonId") lessonId: Int?): Call<BaseData<PreferenceItem>>

}
