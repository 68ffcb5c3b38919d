package com.solrarel.api.message.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 一条消息。type：0 通知，1 公告
 */
data class MessageBean(
    @SerializedName("title") val title: String = "",
    @SerializedName("desc") val desc: String = "",
    @SerializedName("time") val time: String = "",
    @SerializedName("type") val type: Int = 0
) : Serializable
