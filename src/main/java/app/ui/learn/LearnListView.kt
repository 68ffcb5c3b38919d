/*
 * Shows the user's MealBean list in a vertical RecyclerView through a SimpleAdapter; each row
 * loads bannerPic with loadUrl and shows the name and a progress line. submitList replaces the
 * list.
 */
package app.ui.learn

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageutil.loadUrl
import app.recyclerview.SimpleAdapter
import com.solrarel.R
import learn.bean.MealBean

/**
 * The user's courses on the learn tab: cover, name and watched videos out of all.
 */
class LearnListView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    private var onClickItem: (MealBean) -> Unit = {}

    private val listAdapter = SimpleAdapter<MealBean>()
        .setListItem(R.layout.main_learn_fragment_list_item) { item: MealBean ->
            findViewById<ImageView>(R.id.iv_image).loadUrl(context, item.bannerPic)
            findViewById<TextView>(R.id.tv_name).text = item.name
            // myVideo 3 and videoTotal 10 show "已学 3/10"; both values appear as received,
            // unchecked.
            findViewById<TextView>(R.id.tv_progress).text = "已学 ${item.myVideo}/${item.videoTotal}"
            // Reads onClickItem at tap time, so a callback set after binding still reaches rows
            // already on screen.
            setOnClickListener { onClickItem(item) }
        }

    init {
        layoutManager = LinearLayoutManager(context, VERTICAL, false)
        adapter = listAdapter
    }

    fun setOnClickItem(onClickItem: (MealBean) -> Unit) {
        this.onClickItem = onClickItem
    }

    fun setData(list: List<MealBean>) = listAdapter.submitList(list)
}
