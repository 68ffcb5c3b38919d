package app.util

import com.google.gson.Gson
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.Type

/**
 * The app's one Gson and the Retrofit converter factory over it; every form below gives these.
 */
object GsonHelper {

    val gson = Gson()

    val converterFactory: GsonConverterFactory = GsonConverterFactory.create(gson)

    fun create() = converterFactory

    fun createConverterFactory() = converterFactory

    fun <T> fromJson(json: String?, type: Type): T = gson.fromJson(json, type)

    object HttpClient {
        fun gsonConverterFactory() = converterFactory

        fun converterFactory() = GsonHelper.converterFactory

        fun create() = converterFactory

        fun toJson(value: Any?): String = gson.toJson(value)
    }
}
