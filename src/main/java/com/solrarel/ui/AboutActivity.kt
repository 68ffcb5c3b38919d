/*
 * Shows the about screen with the version name and channel code. It links to the app's store page
 * and to the feedback screen.
 */
package com.solrarel.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import app.android.meta.VersionInfo.getVersionName
import app.common.ChannelConfig
import com.solrarel.R
import com.solrarel.ui.feedback.FeedbackActivity

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.about_activity)
        val versionName = getVersionName(this)

        // The version name fills the argument of the about_item_version format string.
        findViewById<TextView>(R.id.tv_version).text =
            getString(R.string.about_item_version, versionName)

        findViewById<TextView>(R.id.btn_comment).setOnClickListener {
            // The Boolean result is ignored, so a tap does nothing when no store app is installed.
            openMarket(this, this.packageName)
        }

        findViewById<TextView>(R.id.btn_feedback).setOnClickListener {
            startActivity(Intent(this, FeedbackActivity::class.java))
        }

        findViewById<TextView>(R.id.tv_channelCode).text = ChannelConfig.channelCode()

    }


    /**
     * Opens the store details page for packageName and returns whether any activity could handle
     * the market URI.
     */
    private fun openMarket(context: Context, packageName: String): Boolean {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$packageName")
        )
        // resolveActivity gives null when no app handles the URI; in that case nothing is started
        // and false is returned, which avoids an ActivityNotFoundException.
        val flag = intent.resolveActivity(context.packageManager) != null
        if (flag) {
            context.startActivity(intent)
        }
        return flag
    }

}
