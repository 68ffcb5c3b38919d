/*
 * A singleton OrderApi that forwards every call to one Retrofit-generated service, so callers
 * never build Retrofit themselves.
 */
package app.order.api

import app.http.ApiClients
import app.util.GsonHelper
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

object OrderApiClient : OrderApi {
    /**
     * Built once, on first access to the object. Every endpoint carries an absolute URL, so this
     * base URL is not used by these calls. The RxJava2 adapter is registered, but all three
     * methods return a plain Call.
     */
    private val service: OrderApi = Retrofit.Builder()
                .baseUrl("https://course.example")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonHelper.converterFactory)
                .client(ApiClients.apiClient)
                .build()
                .create(OrderApi::class.java)

    override fun scanQrCode(qrcode: String)
            = service.scanQrCode(qrcode)

    override fun checkIn(token: String, state: Int)
            = service.checkIn(token, state)

    override fun getUserInfo(token: String, lessonId: Int?)
            = service.getUserInfo(token, lessonId)
}
