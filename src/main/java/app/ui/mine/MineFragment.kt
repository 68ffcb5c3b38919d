/*
 * Builds the mine tab: the account label, shortcut buttons and the list row showing cache size and
 * contact info. onInitView wires the clicks once the view exists. onLazyLoad fetches contact info
 * once per view. onResume refreshes the login label and the cache size each time the fragment
 * returns.
 */
package app.ui.mine

import android.content.Intent
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.account.info.LogoutDialog
import app.android.storage.StorageUtils
import app.api.RequestLauncher
import app.api.data
import app.api2.ApiServiceImpl
import app.state.UiEvents
import app.toast.showToast
import app.viewer.BaseFragment
import com.solrarel.R
import com.solrarel.UserSession
import com.solrarel.ui.SettingActivity
import com.solrarel.ui.account.login.LoginActivity
import com.solrarel.ui.coupon.CouponListActivity
import com.solrarel.ui.download.DirectoryListActivity
import com.solrarel.ui.meal.collect.MealCollectActivity
import com.solrarel.ui.order.list.OrderListActivity
import kotlinx.android.synthetic.main.mine_fragment.*

/**
 * 我的：账号、个人入口和 [com.solrarel.ui.main.mine.MineListView] 的设置列表
 */
class MineFragment : BaseFragment() {

    // What "清除缓存" clears: the contents of the app's cache folders.
    private val cacheFiles
        get() = listOfNotNull(requireContext().cacheDir, requireContext().externalCacheDir).flatMap { it.listFiles()?.toList() ?: listOf() }

    override fun getContentView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.mine_fragment, container, false)

    override fun onInitView() {
        adjustStatusBar(v_header)
        tv_userName.setOnClickListener {
            // Logged out opens login. Logged in asks through LogoutDialog, and on confirm clears
            // the session, calls UiEvents.postFalse and resets the label.
            if (!UserSession.isLogin()) LoginActivity.start(requireContext())
            else LogoutDialog(requireContext()) { UserSession.clear(); UiEvents.postFalse(); tv_userName.text = "登录/注册" }.show()
        }
        // Orders, coupons and collections need login; downloads and settings open without it.
        btn_order.setOnClickListener { open(OrderListActivity::class.java, true) }
        btn_coupon.setOnClickListener { open(CouponListActivity::class.java, true) }
        btn_collect.setOnClickListener { open(MealCollectActivity::class.java, true) }
        btn_download.setOnClickListener { open(DirectoryListActivity::class.java, false) }
        btn_setting.setOnClickListener { open(SettingActivity::class.java, false) }
        // Deletes and then recomputes from cacheFiles again, so the shown size reflects whatever
        // the delete left.
        mineListView.onDeleteCache = {
            StorageUtils.deleteFiles(cacheFiles)
            updateCache()
            showToast("缓存已清除")
        }
    }

    override fun onLazyLoad() {
        // Runs in this fragment's scope, which BaseFragment cancels in onDestroy. No onFailure is
        // given, so a failed fetch is only printed and leaves the contact row as it was.
        RequestLauncher.launch(this, { mineListView.updateContact(ApiServiceImpl.getKefuInfo().data()) })
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, so a login finished in LoginActivity shows on return.
        tv_userName.text = if (UserSession.isLogin()) UserSession.phone else "登录/注册"
        updateCache()
    }

    // formatFileSize turns the byte total into a localized size string; on platforms using units
    // of 1000, 2000000 bytes shows as about 2.0 MB.
    private fun updateCache() = mineListView.updateCache(Formatter.formatFileSize(requireContext(), StorageUtils.getTotalSize(cacheFiles)))

    private fun open(activity: Class<*>, needLogin: Boolean) {
        if (needLogin && !UserSession.isLogin()) {
            LoginActivity.start(requireContext())
        } else {
            startActivity(Intent(requireContext(), activity))
        }
    }
}
