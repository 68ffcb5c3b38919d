/*
 * Shows the signed-in user's course list and reloads it through networkStateView on lazy load, on
 * pull-to-refresh and whenever a login, payment, player, IntHolder.second or order event fires.
 * Tapping a course either opens it directly or, when it carries an order number, first fetches the
 * order and the latest agreement to fill a protocol dialog. Confirming the dialog signs the
 * agreement, posts an order event and then opens the course.
 */
package app.ui.learn

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.solrarel.R
import com.solrarel.UserSession
import app.api.data
import app.api.dataOrNull
import learn.api.LearnClient
import app.order.OrderRepository
import com.solrarel.player.Player
import com.solrarel.setOnRefreshListener
import app.state.IntHolder
import app.state.OrderEvents
import app.state.UiEvents
import com.solrarel.ui.BaseActivity
import app.viewer.BaseFragment
import com.solrarel.ui.account.login.LoginActivity
import com.solrarel.ui.learn.LearnActivity
import app.pay.PayUtil
import app.pay.protocol.ProtocolDialog
import kotlinx.android.synthetic.main.main_learn_fragment.*

class LearnFragment : BaseFragment() {

    // Built on first use by showProtocol and reused afterwards; inside the callback, this is the
    // receiver passed to agreeProtocol as the Dialog to dismiss.
    private val protocolDialog by lazy {
        ProtocolDialog(activity as BaseActivity) { bean, name, id ->

            agreeProtocol(this, bean, name, id)
        }
    }

    init {
        // Reload the list whenever one of these events fires
        UiEvents.loginStatus.observe(this) {

            refresh()
        }
        PayUtil.callback.observe(this) {

            refresh()
        }
        Player.getSharedState().observe(this) {

            refresh()
        }
        IntHolder.second.observe(this) {

            refresh()
        }
        OrderEvents.orderEvent.observe(this) {

            refresh()
        }
    }

    private fun refresh() {

        networkStateView.launch(this) {

            loadData()
        }
    }

    override fun onInitView() {

        adjustStatusBar(fl_titleBar)

        learnListView.setOnClickItem { mealBean ->

            if (mealBean.orderNo.isEmpty()) {

                LearnActivity.start(requireContext(), mealBean.id)
            }
            else {

                showProtocol(mealBean.orderNo, mealBean.id)
            }
        }

        swipeRefreshLayout.setColorSchemeColors(0xFF2358FC.toInt())
        swipeRefreshLayout.setOnRefreshListener(this) {

            // Logged-out users get an empty list from loadData anyway, so the spinner is stopped
            // here or it would keep spinning, and login is opened instead.
            if (UserSession.isLogin()) {

                loadData()
            }
            else {

                swipeRefreshLayout.isRefreshing = false
                LoginActivity.start(requireContext())
            }
        }
    }

    override fun onLazyLoad() {

        networkStateView.launch(this) {

            loadData()
        }
    }

    override fun getContentView(inflater: LayoutInflater, container: ViewGroup?): View {

        return inflater.inflate(R.layout.main_learn_fragment, container, false)
    }

    //===============================================//

    private fun showProtocol(orderNo: String, mealId: Int) = loadingDialog.launch(this) {

        val orderInfo = OrderRepository.fetchOrderInfo(orderNo).data()

        // The latest agreement is optional; when absent, the ID number and username in the bean
        // become empty strings.
        val lastAgreement = OrderRepository.fetchLastAgreement().dataOrNull()

        // For example, mealName "A" and mealGroupName "B" give the title "A - B".
        val name = "${orderInfo.mealName} - ${orderInfo.mealGroupName}"

        val bean = ProtocolDialog.Bean(
            name,
            orderInfo.orderNo,
            orderInfo.protocolFile,
            lastAgreement?.idNumber ?: "",
            lastAgreement?.username ?: "",
            mealId
        )

        protocolDialog.setData(bean)
        protocolDialog.show()
    }

    private fun agreeProtocol(dialog: Dialog, bean: ProtocolDialog.Bean, name: String, id: String) = loadingDialog.launch(this) {

        OrderRepository.signAgreement(bean.orderNo, name, id).dataOrNull()
        dialog.dismiss()
        OrderEvents.postOrder(bean.orderNo)
        LearnActivity.start(requireContext(), bean.mealId)
    }

    //================================================//

    suspend fun loadData() {

        // Logged-out users get an empty list, which also clears courses shown before logout.
        val list = if (UserSession.isLogin()) LearnClient.getMyCourses().data() else mutableListOf()
        learnListView.setData(list)
    }
}
