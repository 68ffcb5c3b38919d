/*
 * A vertical RecyclerView of Question rows, each showing an avatar, a name, and optional text,
 * image grid and nested reply list. The adapter's binder fills each recycled row, and callers
 * replace the whole list through setData.
 */
package com.solrarel.ui.learn.question

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R
import learn.bean.Question
import app.recyclerview.SimpleAdapter
import app.imageutil.loadUrl
import com.solrarel.view.ImageGridView
import de.hdodenhof.circleimageview.CircleImageView

class QuestionListView(
	context: Context, attrs: AttributeSet?
) : RecyclerView(context, attrs) {

	/**
	 * Each optional part sets visibility in both branches because rows are recycled, so a reused
	 * view would otherwise keep the previous question's shown or hidden state.
	 */
	private val adapter = SimpleAdapter<Question>().setListItem(
		R.layout.learn_video_question_list_item
	) { view, item, _ ->
		view.findViewById<CircleImageView>(R.id.iv_head).loadUrl(
			context,
			item.userImageUrl, R.drawable.ic_default_avatar
		)
		view.findViewById<TextView>(R.id.tv_name).text = item.userName
		if (item.content.isEmpty()) {
			view.findViewById<TextView>(R.id.tv_content).isVisible = false
		} else {
			view.findViewById<TextView>(R.id.tv_content).text = item.content
			view.findViewById<TextView>(R.id.tv_content).isVisible = true
		}
		// imageUrls is checked for null as well as empty, while content and comments are only
		// checked for empty.
		if (item.imageUrls.isNullOrEmpty()) {
			view.findViewById<ImageGridView>(R.id.imageGridView).isVisible = false
		} else {
			view.findViewById<ImageGridView>(R.id.imageGridView).isVisible = true
			view.findViewById<ImageGridView>(R.id.imageGridView).setData(item.imageUrls)
		}
		if (item.comments.isEmpty()) {
			view.findViewById<ReplyListView>(R.id.replyListView).isVisible = false
		} else {
			view.findViewById<ReplyListView>(R.id.replyListView).isVisible = true
			view.findViewById<ReplyListView>(R.id.replyListView).setData(item.comments)
		}
	}

	init {
		// The final false keeps the normal top-to-bottom order rather than reversing it.
		layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
		setAdapter(adapter)
	}

	fun setData(list: List<Question>) {
		adapter.setData(list)
	}
}
