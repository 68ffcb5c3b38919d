/*
 * Extension functions that start Glide loads into an ImageView. The GlideRequests extensions build
 * each request: one drawable serves as placeholder, error and fallback image, the memory cache
 * stays on, and disk caching uses DiskCacheStrategy.ALL. The ImageView extensions get a request
 * manager from GlideApp.with on a view, context, activity or fragment and pass themselves as the
 * target. Overloads taking a @DrawableRes Int resolve it to a Drawable first, and treat 0 as no
 * placeholder.
 */
package app.imageutil

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * @Description Glide 加载工具类
 */
/**
 * url ： 图片地址
 * imageView : 加载图片控件
 * placeholder : 加载中的占位图
 */

fun GlideRequests.loadUri(uri: Uri?, imageView: ImageView, placeholder: Drawable? = null) {
    // Glide shows fallback when the uri is null and error when the load fails, so the same
    // drawable covers loading, failure and a missing uri; a null placeholder leaves the view with
    // no image in those states.
    this.load(uri)
        .placeholder(placeholder)
        .error(placeholder)
        .fallback(placeholder)
        .skipMemoryCache(false)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .into(imageView)
}

/**
 * The resource id is resolved with the ImageView's own context; 0 skips ContextCompat.getDrawable,
 * so no lookup is made for it.
 */
fun ImageView.loadUri(view: View, url: Uri?, @DrawableRes resourceId: Int = 0) {
    GlideApp.with(view)
        .loadUri(url, this, if (resourceId == 0) null else ContextCompat.getDrawable(context, resourceId))
}

/**
 * asGif decodes the result as an animated GIF, and the Int model is loaded as a drawable resource
 * id.
 */
fun GlideRequests.loadGif(integer: Int?, imageView: ImageView, placeholder: Drawable? = null) {
    this.asGif()
        .load(integer)
        .placeholder(placeholder)
        .error(placeholder)
        .fallback(placeholder)
        .skipMemoryCache(false)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .into(imageView)
}

fun ImageView.loadGif(view: View, integer: Int?, placeholder: Drawable? = null) {
    GlideApp.with(view)
        .loadGif(integer, this, placeholder)
}

fun GlideRequests.loadUrl(url: String?, imageView: ImageView, placeholder: Drawable? = null) {
    this.load(url)
        .placeholder(placeholder)
        .error(placeholder)
        .fallback(placeholder)
        .skipMemoryCache(false)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .into(imageView)
}

/**
 * Resolves the id against imageView.context and delegates to the Drawable overload above, for
 * example 0 becomes a null placeholder.
 */
fun GlideRequests.loadUrl(url: String?, imageView: ImageView, @DrawableRes resourceId: Int = 0) {
    this.loadUrl(
        url,
        imageView,
        if (resourceId == 0) null else ContextCompat.getDrawable(imageView.context, resourceId)
    )
}

fun ImageView.loadUrlWithDefault(view: View, url: String?, default: Drawable? = null) {
    GlideApp.with(view)
        .loadUrl(url, this, default)
}

/**
 * The request is tied to the given view through GlideApp.with(view), while the target is this
 * ImageView.
 */
fun ImageView.loadUrl(view: View, url: String?, @DrawableRes resourceId: Int) {
    GlideApp.with(view)
        .loadUrl(url, this, resourceId)
}

fun ImageView.loadUrlWithDefault(context: Context, url: String?, default: Drawable) {
    GlideApp.with(context)
        .loadUrl(url, this, default)
}

fun ImageView.loadUrl(
    context: Context,
    url: String?,
    @DrawableRes resourceId: Int = 0
) {
    GlideApp.with(context)
        .loadUrl(url, this, resourceId)
}

fun ImageView.loadUrl(
    activity: FragmentActivity,
    url: String?,
    @DrawableRes resourceId: Int = 0
) {
    GlideApp.with(activity)
        .loadUrl(url, this, resourceId)
}

fun ImageView.loadUrl(
    fragment: Fragment,
    url: String?,
    @DrawableRes resourceId: Int = 0
) {
    GlideApp.with(fragment)
        .loadUrl(url, this, resourceId)
}
