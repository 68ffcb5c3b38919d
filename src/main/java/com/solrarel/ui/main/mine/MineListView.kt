/*
 * Renders a fixed six-row list for the "mine" screen as a vertical RecyclerView with nested
 * scrolling turned off. Each Item carries an icon, a title, a click handler and an end text; the
 * SimpleAdapter binds them and shows the end text only when it is not empty. A custom decoration
 * reads the same items list by adapter position to leave a gap above each row (8dp above the
 * contact row, 1px elsewhere) and paints those gaps. The host pushes values in through updateCache
 * and updateContact, which change one item's end text and rebind that row, and reacts to cache-row
 * clicks through onDeleteCache.
 */
package com.solrarel.ui.main.mine

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.Constants
import com.solrarel.R
import com.solrarel.UserSession
import app.course.model.Contact
import app.android.dimens.dp2px
import app.recyclerview.SimpleAdapter
import app.share.ShareWebContent
import com.solrarel.ui.AboutActivity
import com.solrarel.ui.account.login.LoginActivity
import com.solrarel.ui.address.AddressActivity
import com.solrarel.ui.share.ShareDialog
import com.solrarel.ui.web.WebViewActivity

/**************************************
* 我的列表
***************************************/
class MineListView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    /**
     * Without a signed-in user, the address row opens login instead of the address screen.
     */
    private val addressItem = Item(R.drawable.mine_fragment_list_item_address, R.string.mine_fragment_list_item_address,
            View.OnClickListener {
                if (UserSession.isLogin()) {
                    val intent = Intent(context, AddressActivity::class.java)
                    context.startActivity(intent)
                } else {
                    LoginActivity.start(context)
                }
            })
    /**
     * The lambda reads onDeleteCache when it is clicked, not when it is built, so the host can
     * assign the callback after construction.
     */
    private val cacheItem = Item(R.drawable.mine_fragment_list_item_cache, R.string.mine_fragment_list_item_cache,
            View.OnClickListener { onDeleteCache.invoke() })
    private val agreementItem = Item(R.drawable.mine_fragment_list_item_agreement, R.string.mine_fragment_list_item_agreement,
            View.OnClickListener { WebViewActivity.start(context, Constants.protocolUrl) })
    private val shareItem = Item(R.drawable.mine_fragment_list_item_share, R.string.mine_fragment_list_item_share, View.OnClickListener {
        // The logo bitmap is decoded again on each click and passed as the share image, along with
        // a fixed link, title and description.
        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.app_logo)
        ShareDialog.start(context, ShareWebContent("http://static.company.example/static/share/index.html",
                "示例学堂", "示例学堂教育APP是示例学堂教育旗下一款针对建工类执业资格考试培训的学习软件。",
                bitmap
        ))
    })
    private val aboutItem = Item(R.drawable.mine_fragment_list_item_about, R.string.mine_fragment_list_item_about,
            View.OnClickListener { context.startActivity(Intent(context, AboutActivity::class.java)) })
    private val contactItem = Item(R.drawable.mine_fragment_list_item_contact, R.string.mine_fragment_list_item_contact,
            View.OnClickListener {
                try {
                    val phone = contact.phone
                    // An empty phone ends the click with no dialer. ACTION_DIAL only opens the
                    // dialer with the number filled in, and any exception from parsing or starting
                    // it is caught and printed.
                    if (phone.isEmpty()) return@OnClickListener

                    val uri = Uri.parse("tel:$phone")
                    val intent = Intent(Intent.ACTION_DIAL, uri)
                    context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
    /**
     * This order is the on-screen order. The decoration and both update methods find rows by their
     * index in this list, so the adapter's data must keep the same order.
     */
    private val items = arrayListOf(addressItem, cacheItem, agreementItem, shareItem, aboutItem, contactItem)

    /**
     * Until updateContact runs, clicks use a default Contact.
     */
    private var contact = Contact()
    /**
     * Starts as a no-op, so the cache row does nothing on click until the host replaces it.
     */
    var onDeleteCache: () -> Unit = {}

    init {
        isNestedScrollingEnabled = false
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        addItemDecoration(object : RecyclerView.ItemDecoration() {

            val rectF = RectF()
            val paint = Paint()

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                // All four offsets are reset and then only top is set. For example, position 5 is
                // contactItem and gets dp2px(8) on top, while position 0 (the address row) gets a
                // 1px top gap.
                outRect.top = 0
                outRect.left = 0
                outRect.bottom = 0
                outRect.right = 0

                val position = parent.getChildAdapterPosition(view)

                val item = items[position]
                if (item == contactItem) {
                    outRect.top = context.dp2px(8)
                } else {
                    outRect.top = 1
                }
            }

            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                super.onDraw(c, parent, state)
                val childCount = parent.childCount
                for (i in 0 until childCount) {
                    val view = parent.getChildAt(i)
                    val position = parent.getChildAdapterPosition(view)
                    // Position 0 gets no painted strip, although getItemOffsets still gives it a
                    // 1px gap. Negative positions, for children not bound to the adapter, are
                    // skipped.
                    if (position <= 0) continue

                    val item = items[position]
                    if (item == contactItem) {
                        rectF.left = 0f
                        rectF.right = view.width.toFloat()
                        // The strip fills exactly the offset area above the contact row, full
                        // width, from 8dp above view.top down to view.top.
                        rectF.top = view.top.toFloat() - context.dp2px(8)
                        rectF.bottom = view.top.toFloat()
                        paint.color = 0xffF4F4F4.toInt()
                        c.drawRect(rectF, paint)
                    } else {
                        // The 1px gap is first painted full width in one colour and then overdrawn
                        // from 44dp in to 16dp short of the right edge in a second colour. The
                        // divider is therefore inset, and its two ends keep the first colour.
                        rectF.left = 0f
                        rectF.right = view.width.toFloat()
                        rectF.top = view.top.toFloat() - 1
                        rectF.bottom = view.top.toFloat()
                        paint.color = 0xffffffff.toInt()
                        c.drawRect(rectF, paint)

                        rectF.left = context.dp2px(44).toFloat()
                        rectF.right = view.width.toFloat() - context.dp2px(16)
                        rectF.top = view.top.toFloat() - 1
                        rectF.bottom = view.top.toFloat()
                        paint.color = 0xffDDDDDD.toInt()
                        c.drawRect(rectF, paint)
                    }
                }
            }
        })

        val listAdapter = SimpleAdapter<Item>()
                .setListItem(R.layout.mine_fragment_list_item) { item: Item ->
                    // "this" is the item view
                    findViewById<TextView>(R.id.tv_text).setText(item.titleRes)
                    findViewById<ImageView>(R.id.iv_icon).setImageResource(item.iconRes)

                    val endTextView = findViewById<TextView>(R.id.tv_endText)
                    // Only rows whose endText was set through updateCache or updateContact show
                    // the end label; all other rows remove it from the layout.
                    if (item.endText.isEmpty()) {
                        endTextView.visibility = View.GONE
                    } else {
                        endTextView.visibility = View.VISIBLE
                        endTextView.text = item.endText
                    }
                    // The listener goes on the whole item view, so a tap anywhere in the row
                    // triggers it.
                    setOnClickListener(item.clickListener)
                }

        // The adapter gets a copy of the list that holds the same Item objects. Updates change
        // those objects in place and then notify by index in items.
        listAdapter.setData(items.toList())
        adapter = listAdapter
    }

    /**
     * iconRes and titleRes are resource ids used at bind time. endText is the only field changed
     * after construction, and only by the update methods below.
     */
    class Item(
            var iconRes: Int,
            var titleRes: Int,
            val clickListener: View.OnClickListener
    ) {
        var endText = ""
    }

    fun updateCache(string: String) {
        cacheItem.endText = string
        // For example, updateCache("12MB") sets the cache row's text and rebinds index 1, which
        // then shows the label.
        adapter?.notifyItemChanged(items.indexOf(cacheItem))
    }

    fun updateContact(contact: Contact) {
        // The stored contact is what later contact-row clicks dial. Its time becomes the end text,
        // and row 5 is rebound to show it.
        this.contact = contact
        contactItem.endText = contact.time
        adapter?.notifyItemChanged(items.indexOf(contactItem))
    }
}
