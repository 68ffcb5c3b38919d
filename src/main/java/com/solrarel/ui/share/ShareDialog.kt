/*
 * Shows a share panel as a translucent activity, hands the chosen channel and content to the Umeng
 * share API, and reports back through a static callback. start stores the content and callback in
 * companion fields and launches the activity. onCreate reads them, builds a four-column channel
 * grid and a preview image, and slides the sheet in. A tap on an installed channel builds a web or
 * image payload and calls share. Every close path goes through the overridden finish, which
 * animates out first. onDestroy calls the callback's dismiss and clears both static fields.
 */
package com.solrarel.ui.share

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import app.android.dimens.dp2px
import app.bitmap.save
import app.imageutil.loadUrl
import app.toast.showToast
import app.share.*
import app.share.ShareContent
import app.share.ShareTarget
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class ShareDialog : BaseActivity() {
    companion object {
        /**
         * Static hand-off read by onCreate and shareOnChannel. A second start before the first
         * dialog is destroyed overwrites it, and the first dialog's onDestroy then clears the
         * values the second one set.
         */
        var pendingShare: ShareContent? = null
        var pendingCallback: OnListener? = null
        /**
         * The content and callback must be stored before startActivity, because onCreate reads
         * pendingShare and closes at once if it is null.
         */
        fun start(context: Context, baseShare: ShareContent, callback: OnListener? = null) {
            pendingShare = baseShare
            pendingCallback = callback
            context.startActivity(Intent(context, ShareDialog::class.java))
        }
    }

    /**
     * Milliseconds used for both the fade and the slide, on entry and on exit.
     */
    private val animateDuration = 150L
    private val umShareAPI: UMShareAPI by lazy { UMShareAPI.get(this) }
    /**
     * The order here is the grid order. WEIXIN_CIRCLE reuses the WX not-installed message.
     */
    private val list = object : ArrayList<ShareTarget>() {
        init {
            add(ShareTarget(R.drawable.share_icon_wx, R.string.share_channel_name_wx, SHARE_MEDIA.WEIXIN, R.string.share_channel_not_install_wx))
            add(ShareTarget(R.drawable.share_icon_qq, R.string.share_channel_name_qq, SHARE_MEDIA.QQ, R.string.share_channel_not_install_qq))
            add(ShareTarget(R.drawable.share_icon_wx_circle, R.string.share_channel_name_wx_circle, SHARE_MEDIA.WEIXIN_CIRCLE, R.string.share_channel_not_install_wx))
            add(ShareTarget(R.drawable.share_icon_sina, R.string.share_channel_name_sina, SHARE_MEDIA.SINA, R.string.share_channel_not_install_sina))
        }
    }
    /**
     * The loading dialog appears only when shareOnChannel returns true, which happens whenever
     * pendingShare is non-null. onRestart hides it again.
     */
    private val adapter = ShareListAdapter(object : ShareListAdapter.ChannelClickListener {
        override fun onChannelClick(channel: ShareTarget) {
            if (isInstall(channel)) {
                if (shareOnChannel(channel)) {
                    loadingDialog.show()
                }
            } else {
                showToast(this@ShareDialog, getString(channel.notInstallRes))
            }
        }
    })

    private fun init(baseShare: ShareContent) {
        this.findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            this.finish()
        }

        // Four columns, so the four channels fill exactly one row.
        this.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false)
        this.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        this.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(object : RecyclerView.ItemDecoration() {

            val edgeMargin = this@ShareDialog.dp2px(16)

            // Only the first and last items get a 16dp outer margin. With four items, position 0
            // gets a left margin, position 3 gets a right margin, and positions 1 and 2 keep what
            // super set. A detached view reports a position of -1 and falls into the first branch.
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                outRect.top = 0
                outRect.bottom = 0
                val position = this@ShareDialog.findViewById<RecyclerView>(R.id.recyclerView).getChildAdapterPosition(view)
                if (position <= 0) {
                    outRect.left = edgeMargin
                    outRect.right = 0
                } else if (position >= adapter.itemCount - 1) {
                    outRect.left = 0
                    outRect.right = edgeMargin
                }
            }
        })
        adapter.setChannels(list)
        // The preview uses the first available source: bitmap, then URL, then file path. Web
        // content never gets a preview.
        val imageView = this.findViewById<ImageView>(R.id.image)
        if (baseShare is ShareImageContent) {
            val bitmap = baseShare.bitmap
            val url = baseShare.imageUrl
            val file = baseShare.file
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap)
            } else if (url.isNotEmpty()) {
                imageView.loadUrl(this, url)
            } else if (file != null) {
                imageView.loadUrl(this, file.path)
            } else {
                imageView.setBackgroundResource(0)
            }
        } else {
            imageView.setBackgroundResource(0)
        }
    }

    /**
     * The name comes from the current milliseconds. If that file already exists, the method calls
     * itself until the clock gives an unused name. The !! throws NullPointerException when there
     * is no external cache directory.
     */
    private fun getTempFile(): File {
        val tmpPath = this.externalCacheDir!!.path + "/share" + System.currentTimeMillis() + ".jpg"
        val tmpFile = File(tmpPath)
        val parentFile = tmpFile.parentFile
        if (parentFile != null) {
            parentFile.mkdirs()
        }
        // Try again until an unused file name is found
        if (tmpFile.exists()) {
            return getTempFile()
        }
        return tmpFile
    }

    /**
     * Overridden so that the cancel button, a background tap and every share result animate out.
     * The background fades to 0 and the sheet slides down by its own height. The real finish runs
     * when the slide ends or is cancelled.
     */
    override fun finish() {
        this.findViewById<LinearLayout>(R.id.btn_background).alpha = 1f
        this.findViewById<LinearLayout>(R.id.btn_background).animate().alpha(0f).setDuration(animateDuration).start()
        this.findViewById<LinearLayout>(R.id.ll_bottom).animate().translationY(this.findViewById<LinearLayout>(R.id.ll_bottom).height.toFloat()).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                super@ShareDialog.finish()
            }

            override fun onAnimationCancel(animation: Animator?) {
                super@ShareDialog.finish()
            }

            override fun onAnimationStart(animation: Animator?) {

            }

        }).setDuration(animateDuration).start()
    }

    /**
     * Forwards results to Umeng so that the share listener can fire after control returns from the
     * target app.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        umShareAPI.onActivityResult(requestCode, resultCode, data)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A transparent window lets the previous screen show behind the dimmed background.
        this.window.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)))
        this.setContentView(R.layout.share_activity)
        this.setDarkStatusBar(false)
        this.findViewById<LinearLayout>(R.id.btn_background).setOnClickListener {
            this.finish()
        }
        // With no pending content there is nothing to show, so the dialog closes immediately.
        val baseShare = pendingShare
        if (baseShare != null) {
            init(baseShare)
        } else {
            this.finish()
        }
        // Turns off the system transition because the sheet animates itself.
        overridePendingTransition(0, 0)
        this.findViewById<LinearLayout>(R.id.btn_background).alpha = 0f
        // The sheet stays hidden until layout. post runs after layout, when height is known. For
        // example, a 600px sheet is moved to translationY 600 (just off screen) and then animated
        // to 0 over 150 ms.
        this.findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.INVISIBLE
        this.findViewById<LinearLayout>(R.id.ll_bottom).post {
            this.findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.VISIBLE
            this.findViewById<LinearLayout>(R.id.btn_background).animate().alpha(1f).setDuration(animateDuration).start()
            this.findViewById<LinearLayout>(R.id.ll_bottom).translationY = this.findViewById<LinearLayout>(R.id.ll_bottom).height.toFloat()
            this.findViewById<LinearLayout>(R.id.ll_bottom).animate().translationY(0f).setDuration(animateDuration).start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // dismiss fires every time the dialog is destroyed, whether or not a share succeeded.
        // onSuccess comes only from onResult.
        pendingCallback?.dismiss()
        pendingShare = null
        pendingCallback = null
    }

    override fun onPause() {
        // Also suppresses the transition when the activity leaves the foreground.
        overridePendingTransition(0, 0)
        super.onPause()
    }

    override fun onRestart() {
        super.onRestart()
        // Runs when the user returns from the target app, so the loading dialog shown at tap time
        // is removed.
        loadingDialog.dismiss()
    }

    private fun isInstall(channel: ShareTarget): Boolean {
        // Sina is treated as always available. Every other channel is checked through Umeng.
        if (SHARE_MEDIA.SINA == channel.channel) {
            return true
        } else {
            return umShareAPI.isInstall(this, channel.channel)
        }
    }

    private fun shareOnChannel(channel: ShareTarget): Boolean {
        val baseShare = pendingShare
        return when {
            baseShare == null -> false
            else -> share(channel, baseShare)
        }
    }

    /**
     * Attaches the listener, then builds media only for web or image content. The method returns
     * true for every content type. onResult, onCancel and onError each end with finish.
     */
    private fun share(channel: ShareTarget, baseShare: ShareContent): Boolean {
        val action = ShareAction(this)
        action.setPlatform(channel.channel)
                .setCallback(object : UMShareListener {
                    override fun onResult(platform: SHARE_MEDIA) {
                        pendingCallback?.onSuccess()
                        finish()
                    }

                    override fun onCancel(platform: SHARE_MEDIA) {
                        finish()
                    }

                    override fun onError(platform: SHARE_MEDIA, t: Throwable) {
                        // Concatenating with "" turns a null message into the text "null" instead
                        // of failing.
                        showToast(this@ShareDialog, "" + t.message)
                        finish()
                    }

                    override fun onStart(platform: SHARE_MEDIA) {

                    }
                })
        if (baseShare is ShareWebContent) {
            val bitmap = baseShare.bitmap
            val url = baseShare.imageUrl
            val image: UMImage
            // Thumbnail source order: a bitmap saved to a fresh temp file, then the image URL,
            // then the app logo decoded from resources.
            if (bitmap != null) {
                image = UMImage(this, bitmap.save(getTempFile()))
            } else if (!url.isEmpty()) {
                image = UMImage(this, url)
            } else {
                image = UMImage(this, BitmapFactory.decodeResource(this.resources, R.drawable.app_logo))
            }
            // Both payload types use JPEG output with scale-style compression.
            image.compressFormat = Bitmap.CompressFormat.JPEG
            image.compressStyle = UMImage.CompressStyle.SCALE
            val web = UMWeb(baseShare.url)
            // Only Sina gets sinaSubject appended to the description. The title is the same in
            // both branches.
            if (channel.channel == SHARE_MEDIA.SINA) {
                web.setTitle(baseShare.title)
                web.setDescription(baseShare.description + baseShare.sinaSubject)
            } else {
                web.setTitle(baseShare.title)
                web.setDescription(baseShare.description)
            }
            web.setThumb(image)
            action.withMedia(web)
            action.share()
        } else if (baseShare is ShareImageContent) {
            val bitmap = baseShare.bitmap
            val url = baseShare.imageUrl
            val file = baseShare.file
            val image: UMImage
            if (bitmap != null) {
                image = UMImage(this, bitmap)
            } else if (!url.isEmpty()) {
                image = UMImage(this, url)
            } else if (file != null) {
                image = UMImage(this, copyFile(file, getTempFile()))
            } else {
                image = UMImage(this, BitmapFactory.decodeResource(this.resources, R.drawable.app_logo))
            }
            image.compressFormat = Bitmap.CompressFormat.JPEG
            image.compressStyle = UMImage.CompressStyle.SCALE
            if (channel.channel == SHARE_MEDIA.SINA) {
                action.withSubject(baseShare.title)
                action.withText(baseShare.description + baseShare.sinaSubject)
            } else {
                action.withSubject(baseShare.title)
                action.withText(baseShare.description)
            }
            // The image serves as its own thumbnail.
            image.setThumb(image)
            action.withMedia(image)
            action.share()
        }
        return true
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. use closes both streams, even when an
     * exception occurs. An existing target is overwritten, and the target is returned for
     * chaining.
     */
    private fun copyFile(src: File, tar: File): File {
        FileInputStream(src).use { input ->
            FileOutputStream(tar).use { output ->
                val buf = ByteArray(1024)
                while (true) {
                    val size = input.read(buf)
                    if (size == -1) {
                        break
                    }
                    output.write(buf, 0, size)
                }
            }
        }
        return tar
    }

    /**
     * onSuccess fires after a successful share result, just before the dialog closes. dismiss
     * fires on every destroy.
     */
    interface OnListener {
        fun onSuccess()
        fun dismiss()
    }
}
