/*
 * Lets the buyer write a review for one order and posts it with the order number, meal id and meal
 * group id that start put into the intent. A Retrofit service built once in the companion sends
 * the form. submit trims the text and stops when it is empty; after the call it resets OrderEvents
 * and closes the screen.
 */
package com.solrarel.ui.order.comment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.api.BaseData
import app.api.dataOrNull
import app.http.ApiClients
import app.state.OrderEvents
import app.util.GsonHelper
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import kotlinx.android.synthetic.main.order_comment_activity.*
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * 晒单: the buyer's review of a finished order; it then shows in the course's comment list.
 */
class CommentActivity : BaseActivity() {

    interface CommentService {
        @FormUrlEncoded
        @POST("http://course.example/commentOrder")
        fun commentOrder(@Field("orderNo") orderNo: String, @Field("mealId") mealId: Int, @Field("mealGroupId") mealGroupId: Int, @Field("content") content: String): Call<BaseData<Any>>
    }

    companion object {
        /**
         * Built once when the companion is first loaded and shared by every instance of the
         * screen, with the app's API client and Gson converter.
         */
        private val service = Retrofit.Builder()
            .baseUrl("http://course.example")
            .addConverterFactory(GsonHelper.converterFactory)
            .client(ApiClients.apiClient)
            .build()
            .create(CommentService::class.java)

        /**
         * These extra keys must stay the same as the ones submit reads.
         */
        fun start(context: Context, orderNo: String, mealId: Int, mealGroupId: Int) {
            context.startActivity(Intent(context, CommentActivity::class.java)
                .putExtra("intent_orderNo", orderNo)
                .putExtra("intent_mealId", mealId)
                .putExtra("intent_mealGroupId", mealGroupId))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.order_comment_activity)
        btn_submit.setOnClickListener { submit() }
    }

    private fun submit() = loadingDialog.launch(this) {
        val content = et_content.text.toString().trim()
        // Blank or whitespace-only text sends nothing and leaves the screen open.
        if (content.isEmpty()) return@launch
        // Missing extras fall back to an empty order number and ids of 0.
        service.commentOrder(intent.getStringExtra("intent_orderNo") ?: "", intent.getIntExtra("intent_mealId", 0),
            intent.getIntExtra("intent_mealGroupId", 0), content).dataOrNull()
        // The order list reloads, and the commented order then shows no buttons.
        OrderEvents.resetFirst()
        finish()
    }
}
