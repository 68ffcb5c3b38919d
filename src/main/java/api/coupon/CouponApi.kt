/*
 * Declares the coupon requests as Retrofit form-encoded POSTs: applying a coupon to meal groups,
 * loading a coupon's meal info, redeeming a code, receiving a coupon by id, and listing coupons.
 * Each method only builds a Call, and nothing is sent until that Call is executed or enqueued.
 */
package api.coupon

import api.coupon.bean.CouponDetail
import api.coupon.bean.CouponItem
import app.api.BaseData
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface CouponApi {

    @FormUrlEncoded
    @POST("http://course.example/useCoupon")
    fun useCoupon(@Field("couponDetailId") couponDetailId : Int,
                  @Field("mealGroupIds") mealGroupIds : String) : Call<BaseData<Any>>

    @FormUrlEncoded
    @POST("http://course.example/mealInfoForCoupon")
    fun getMealInfo(@Field("couponDetailId") couponDetailId : Int) : Call<BaseData<CouponDetail>>

    @FormUrlEncoded
    @POST("http://course.example/receiveCoupon")
    fun receiveCoupon(@Field("code") code : String) : Call<BaseData<Any>>

    @FormUrlEncoded
    @POST("http://course.example/popReceiveCoupon")
    fun popReceiveCoupon(@Field("couponId") couponId : Int) : Call<BaseData<String>>

    @FormUrlEncoded
    @POST("http://course.example/myCouponList")
    fun listMyCoupons(@Field("type") type : Int?,
                      @Field("state") state : Int?) : Call<BaseData<ArrayList<CouponItem>?>>

}
