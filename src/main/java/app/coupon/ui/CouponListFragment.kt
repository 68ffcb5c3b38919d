/*
 * Holds a coupon list in data and shows it in a CouponListView. A caller can call setData before
 * or after the view exists, and bindData pushes the stored list once the view is built. Tapping a
 * coupon that is not expired opens a screen chosen by its type.
 */
package app.coupon.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import api.coupon.bean.CouponItem
import app.viewer.BaseFragment
import com.solrarel.R
import com.solrarel.ui.coupon.CouponListView
import com.solrarel.ui.coupon.SelectCourseActivity
import com.solrarel.ui.main.MainActivity

class CouponListFragment : BaseFragment() {

    /**
     * Falls back to 0 when there are no arguments or the key is absent.
     */
    private val index by lazy { arguments?.getInt(ARG_INDEX, 0) ?: 0 }


    private var data = arrayListOf<CouponItem>()


    override fun bindListeners() {
        requireView().findViewById<CouponListView>(R.id.couponListView).clickItem = {
            if (!it.isExpired) {
                // Type 1 opens the hot course page and type 2 opens course selection for that
                // coupon. Any other type, and any expired coupon, does nothing.
                when (it.type) {
                    1 -> {
                        MainActivity.startHotCourse(requireContext())
                    }
                    2 -> {
                        SelectCourseActivity.start(requireContext(), it)
                    }
                }
            }
        }
    }

    override fun bindData() {
        requireView().findViewById<CouponListView>(R.id.couponListView).setData(data)
    }

    override fun createContentView(layoutInflater: LayoutInflater, container: ViewGroup?): View? {
        return layoutInflater.inflate(R.layout.coupon_list_fragment, container, false)
    }

    /**
     * 设置数据
     */
    fun setData(list: ArrayList<CouponItem>) {
        // The list is stored first so that bindData can apply it later if the view is not yet
        // created. The safe call below then skips the view update.
        data = list
        view?.findViewById<CouponListView>(R.id.couponListView)?.setData(list)
    }


    companion object {
        const val ARG_INDEX = "bundle_index"
        fun newInstance(index: Int): CouponListFragment {
            val fragment = CouponListFragment()
            // The index travels in the arguments Bundle, so the lazy index above can read it back
            // after the fragment is recreated.
            fragment.arguments = Bundle().also { it.putInt(ARG_INDEX, index) }

            return fragment
        }
    }
}
