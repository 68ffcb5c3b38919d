/*
 * Serves CouponApi through one Retrofit proxy held in a singleton that is built the first time the
 * object is accessed. Every override passes its arguments unchanged to the proxy and returns the
 * Call the proxy builds. The shape of each request comes from the CouponApi annotations the proxy
 * was created from, and Gson turns each response into BaseData.
 */
package api.coupon

import api.coupon.bean.CouponDetail
import api.coupon.bean.CouponItem
import app.api.BaseData
import app.http.ApiClients
import app.util.GsonHelper
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

object CouponApiService : CouponApi {

    private val api : CouponApi

    init {
        // Retrofit needs a base URL before build() succeeds, but every CouponApi endpoint is an
        // absolute URL, so requests go to those URLs rather than to this host.
        val retrofit = Retrofit.Builder()
                .baseUrl("http://user.example")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonHelper.converterFactory)
                .client(ApiClients.apiClient)
                .build()
        // The proxy is created once, during object initialisation, and every caller shares it
        // along with its OkHttp client.
        api = retrofit.create(CouponApi::class.java)
    }

    @FormUrlEncoded
    @POST("http://course.example/useCoupon")
    override fun useCoupon(@Field("couponDetailId") couponDetailId: Int,
                           @Field("mealGroupIds") mealGroupIds: String): Call<BaseData<Any>> {
        return api.useCoupon(couponDetailId, mealGroupIds)
    }

    @FormUrlEncoded
    @POST("http://course.example/mealInfoForCoupon")
    override fun getMealInfo(@Field("couponDetailId") couponDetailId: Int): Call<BaseData<CouponDetail>> {
        return api.getMealInfo(couponDetailId)
    }

    @FormUrlEncoded
    @POST("http://course.example/receiveCoupon")
    override fun receiveCoupon(@Field("code") code: String): Call<BaseData<Any>> {
        return api.receiveCoupon(code)
    }

    @FormUrlEncoded
    @POST("http://course.example/popReceiveCoupon")
    override fun popReceiveCoupon(@Field("couponId") couponId: Int): Call<BaseData<String>> {
        return api.popReceiveCoupon(couponId)
    }

    @FormUrlEncoded
    @POST("http://course.example/myCouponList")
    override fun listMyCoupons(@Field("type") type: Int?,
                               @Field("state") state: Int?): Call<BaseData<ArrayList<CouponItem>?>> {
        return api.listMyCoupons(type, state)
    }

}
