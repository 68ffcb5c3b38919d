/*
 * Builds one Retrofit service over the shared ApiClients client and Gson converter and exposes its
 * three POST calls. fetchNotifyList and clearNotifications return unexecuted Calls for the caller
 * to run.
 */
package app.message

import app.api.BaseData
import app.api.dataOrNull
import app.common.LiveEvent
import app.http.ApiClients
import app.util.GsonHelper
import com.solrarel.api.message.bean.MessageBean
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.POST

/**
 * 消息：列表、未读数、全部标为已读。未读数只保存在内存中，由 [updateCount] 从服务器刷新。
 */
object MessageRepository {

    private val service: MessageService = Retrofit.Builder()
        .baseUrl("https://user.api.example")
        .addConverterFactory(GsonHelper.converterFactory)
        .client(ApiClients.apiClient)
        .build().create(MessageService::class.java)

    val unreadCount = LiveEvent(0)

    fun fetchNotifyList() = service.messageList()

    fun clearNotifications() = service.clearUnread()

    /**
     * Posts to unreadCount only when dataOrNull gives a value, so a null result leaves the last
     * posted count in place.
     */
    suspend fun updateCount() = service.unreadCount().dataOrNull()?.also { unreadCount.postValue(it) }

    interface MessageService {
        @POST("https://user.api.example/messageList")
        fun messageList(): Call<BaseData<List<MessageBean>>>

        @POST("https://user.api.example/unreadCount")
        fun unreadCount(): Call<BaseData<Int>>

        @POST("https://user.api.example/clearUnread")
        fun clearUnread(): Call<BaseData<Any>>
    }
}
