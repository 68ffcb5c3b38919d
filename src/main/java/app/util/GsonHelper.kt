package app.util

import com.google.gson.Gson
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.Type

/**
 * The app's one Gson and the Retrofit converter factory over it.
 */
object GsonHelper {

    val gson = Gson()

    val converterFactory: GsonConverterFactory = GsonConverterFactory.create(gson)

    fun <T> fromJson(json: String?, type: Type): T = gson.fromJson(json, type)
}
