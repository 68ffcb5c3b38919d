/*
 * Declares the order and payment endpoints as a Retrofit interface, and OrderRepository implements
 * it by delegating every method to a Retrofit proxy over the shared client and Gson converter.
 * Each method returns an unexecuted Call of BaseData for the caller to run. The object adds one
 * overload of payOrderWithChannel that takes a PayType and sends its value string.
 */
package app.order

import api.coupon.bean.CouponItem
import app.api.BaseData
import app.http.ApiClients
import app.order.model.IdentityInfo
import app.order.model.OrderBean
import app.order.model.PayInfoBean
import app.order.model.PayType
import app.util.GsonHelper
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface OrderService {

    /**
     * A null state (all orders) is left out of the form.
     */
    @FormUrlEncoded
    @POST("http://course.example/orderList")
    fun fetchOrderList(@Field("state") state: Int?): Call<BaseData<List<OrderBean>>>

    @FormUrlEncoded
    @POST("http://course.example/orderInfo")
    fun fetchOrderInfo(@Field("orderNo") orderNo: String): Call<BaseData<OrderBean>>

    @FormUrlEncoded
    @POST("http://course.example/cancelOrder")
    fun cancelOrder(@Field("orderNo") orderNo: String): Call<BaseData<Any>>

    /**
     * Pays an unpaid order.
     */
    @FormUrlEncoded
    @POST("http://course.example/payOrder")
    fun completePayment(@Field("orderNo") orderNo: String): Call<BaseData<PayInfoBean>>

    /**
     * The name and ID number of the user's last signed agreement.
     */
    @POST("http://course.example/lastAgreement")
    fun fetchLastAgreement(): Call<BaseData<IdentityInfo>>

    @FormUrlEncoded
    @POST("http://course.example/signAgreement")
    fun signAgreement(@Field("orderNo") orderNo: String, @Field("name") name: String, @Field("idNumber") idNumber: String): Call<BaseData<Any>>

    /**
     * mealGroupId here is the same key payOrderWithChannel orders by.
     */
    @FormUrlEncoded
    @POST("http://course.example/orderCoupons")
    fun fetchCouponsForOrder(@Field("mealGroupId") mealGroupId: Int): Call<BaseData<ArrayList<CouponItem>>>

    /**
     * Places an order for a meal group; a null coupon is left out of the form.
     */
    @FormUrlEncoded
    @POST("http://course.example/createOrder")
    fun payOrderWithChannel(@Field("mealGroupId") mealGroupId: Int, @Field("addressId") addressId: Int, @Field("price") price: String, @Field("payType") payType: String, @Field("couponDetailId") couponDetailId: Int?): Call<BaseData<PayInfoBean>>
}

/**
 * Kotlin's by delegation evaluates this builder chain once, when the object is first initialized;
 * every interface call then goes to that one proxy.
 */
object OrderRepository : OrderService by Retrofit.Builder()
    .baseUrl("http://course.example")
    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
    .addConverterFactory(GsonHelper.converterFactory)
    .client(ApiClients.apiClient)
    .build()
    .create(OrderService::class.java) {

    /**
     * The PayType overload sends payType.value, so PayType.wx goes out as "wechatpay" and
     * PayType.zfb as "alipay".
     */
    fun payOrderWithChannel(mealGroupId: Int, addressId: Int, price: String, payType: PayType, couponDetailId: Int?) =
        payOrderWithChannel(mealGroupId, addressId, price, payType.value, couponDetailId)
}
