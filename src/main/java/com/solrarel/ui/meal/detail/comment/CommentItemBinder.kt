/*
 * Fills one comment row by loading the avatar URL into the circular image, with the default avatar
 * drawable passed along, and copying nickname, time and content into their text views.
 */
package com.solrarel.ui.meal.detail.comment

import android.view.View
import android.widget.TextView
import com.solrarel.R
import app.course.model.Comment
import app.imageutil.loadUrl
import de.hdodenhof.circleimageview.CircleImageView

object CommentItemBinder {
    fun bindItem(
        view: View, item: Comment
    ) {
        val headView = view.findViewById<CircleImageView>(R.id.iv_head)
        headView.loadUrl(view, item.imageUrl, R.drawable.ic_default_avatar)
        view.findViewById<TextView>(R.id.tv_name).text = item.nickname
        view.findViewById<TextView>(R.id.tv_time).text = item.createTime
        view.findViewById<TextView>(R.id.tv_content).text = item.content
    }
}
