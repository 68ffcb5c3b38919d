package app.imageutil

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * Glide's generated API, written by hand because no annotation processor runs in this build:
 * GlideApp.with gives Glide's own RequestManager.
 */
typealias GlideRequests = RequestManager

object GlideApp {
    fun with(context: Context): GlideRequests = Glide.with(context)

    fun with(activity: FragmentActivity): GlideRequests = Glide.with(activity)

    fun with(fragment: Fragment): GlideRequests = Glide.with(fragment)

    fun with(view: View): GlideRequests = Glide.with(view)
}
