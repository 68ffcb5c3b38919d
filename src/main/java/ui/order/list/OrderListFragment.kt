/*
 * Shows a list of orders, optionally filtered by a state passed in the arguments, and lets each
 * order be paid, cancelled, commented on or opened. Data flows from OrderRepository through
 * loadData into a SimpleAdapter that binds real orders as Item rows or a lone Empty placeholder.
 * Row buttons call the private actions, which run inside loadingDialog and mostly end by reloading
 * the list. Payment hands off to PayUtil, and its result returns through PayUtil.callback, which
 * the init block observes with this fragment as owner.
 */
package ui.order.list

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.solrarel.R
import app.api.data
import app.api.dataOrNull
import app.order.OrderRepository
import app.order.model.PayType
import app.order.model.OrderBean
import app.order.model.PayInfoBean
import app.recyclerview.SimpleAdapter
import app.imageutil.loadUrlWithDefault
import app.state.OrderEvents
import app.viewer.BaseFragment
import app.viewer.OpenFile
import app.pay.PayUtil
import com.solrarel.ui.order.comment.CommentActivity
import com.solrarel.ui.order.detail.OrderDetailActivity
import kotlinx.android.synthetic.main.order_list_fragment.*
import kotlinx.android.synthetic.main.order_list_fragment_list_item.view.*

class OrderListFragment : BaseFragment() {
    // A stored value of -1 means no state filter
    private val state by lazy { arguments?.getInt(ARG_STATE, -1).takeIf { it != -1 } }

    init {
        PayUtil.callback.observe(this) { success ->
            refreshOrders(success)
        }

        // Each order event triggers a fresh fetch with the same state filter.
        OrderEvents.firstEvent.observe(this) {
            loadData()
        }
        OrderEvents.secondEvent.observe(this) {
            loadData()
        }
    }


    // Runs under networkStateView, so the fetch is tied to that view's loading state.
    private fun loadData() = networkStateView.launch(this) {
        val orders = OrderRepository.fetchOrderList(state).data()
        // An empty result becomes one Empty item, so the adapter shows the empty layout instead of
        // a blank list.
        val items: List<BaseItem> = if(orders.isEmpty()) arrayListOf(Empty())else orders.map { Item(it) }
        adapter.submitList(items)
    }

    private fun openProtocol(url: String) = loadingDialog.launch(this) {
        OpenFile.downloadFile(requireContext(), url)
    }

    private fun cancelOrder(orderNo: String) = loadingDialog.launch(this) {
        // The returned value is not used; only the call itself matters here.
        OrderRepository.cancelOrder(orderNo).dataOrNull()
        OrderEvents.resetFirst()
    }

    private fun pay(orderNo: String) = loadingDialog.launch(this) {
        val result = OrderRepository.completePayment(orderNo).data()
        // When no payment is needed the list is reloaded at once; a payType other than the two
        // listed strings starts nothing.
        if (result.isPayRequired) {
            when (result.payType) {
                "wechatpay" -> startPay(PayType.wx, result)
                "alipay" -> startPay(PayType.zfb, result)
            }
        } else {
            refreshOrders(true)
        }
    }

    // PayType.wx needs the full set of signed fields from PayInfoBean, while PayType.zfb needs
    // only alipayInfo.
    private fun startPay(channel: PayType, result: PayInfoBean) {
        when (channel) {
            PayType.wx -> PayUtil.wx(
                requireActivity(),
                result.appId,
                result.partnerId,
                result.prepayId,
                result.packageValue,
                result.nonceStr,
                result.timeStamp,
                result.sign
            )
            PayType.zfb -> PayUtil.zfb(requireActivity(), result.alipayInfo)
        }
    }

    // Both the PayUtil callback and the no-payment path end here.
    private fun refreshOrders(isSuccess: Boolean) {
        loadData()
    }


    override fun getContentView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.order_list_fragment, container, false)
    }

    override fun onInitView() {
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
    }

    // The first load waits for the lazy-load hook rather than onInitView.
    override fun onLazyLoad() {
        loadData()
    }

    // Rows are bound by item class, so each BaseItem subclass must be registered with its own
    // layout.
    private val adapter = SimpleAdapter<BaseItem>()
        .addClassListItem(Item::class.java, R.layout.order_list_fragment_list_item) {
            val order = it.orderBean
            tv_num.text = getString(R.string.order_list_fragment_list_item_num, order.orderNo)
            tv_name.text = order.mealName + " - " + order.mealGroupName
            iv_image.loadUrlWithDefault(this, order.bannerRootPic, ColorDrawable(0xFFF4F4F4.toInt()))
            tv_type.text = order.courseTypeName
            tv_price.text = order.payedFee
            // An order that is both unpaid and cancelled shows the unpaid text, since isNotPay is
            // checked first.
            tv_state.text = when {
                order.isNotPay -> getString(R.string.order_list_fragment_list_item_state_0)
                order.isCancel -> getString(R.string.order_list_fragment_list_item_state_2)
                else -> ""
            }
            iv_stateFinish.visibility = if(order.isFinish)View.VISIBLE else View.GONE

            // The bottom bar is hidden for cancelled orders and orders in the comment state.
            v_bottom.visibility = if (order.isCancel || order.isCommentState) View.GONE else View.VISIBLE


            //课程已完结的才能晒单
            if (order.isFinish) {
                //晒单
                btn_comment.visibility = View.VISIBLE
                // A finished order offers only the comment button, and an unfinished one offers
                // pay and cancel instead.
                btn_pay.visibility = View.GONE
                btn_cancel.visibility = View.GONE
            } else {
                btn_comment.visibility = View.GONE
                btn_pay.visibility = View.VISIBLE
                btn_cancel.visibility = View.VISIBLE
            }

            btn_protocol.setOnClickListener {
                openProtocol(order.protocolFile)
            }

            btn_cancel.setOnClickListener {
                cancelOrder(order.orderNo)
            }

            btn_pay.setOnClickListener {
                pay(order.orderNo)
            }

            // This listener is set on the row view itself, so tapping anywhere outside the buttons
            // opens the detail screen.
            setOnClickListener {
                OrderDetailActivity.start(requireContext(), order.orderNo, order.mealId)
            }

            btn_comment.setOnClickListener {
                CommentActivity.start(requireContext(), order.orderNo, order.mealId, order.mealGroupId)
            }
        }
        .addClassListItem(Empty::class.java, R.layout.order_list_fragment_list_item_empty) { _ ->

        }


    open class BaseItem

    class Empty : BaseItem()

    class Item(val orderBean: OrderBean) : BaseItem()

    companion object {
        const val ARG_STATE = "bundle_state"

        /**
         * A null state is stored as -1, which the state property reads back as null, meaning no
         * filter.
         */
        fun newInstance(state: Int?) = OrderListFragment().also {
            it.arguments = Bundle().also { bundle ->
                bundle.putInt(ARG_STATE, state ?: -1)
            }
        }
    }

}
