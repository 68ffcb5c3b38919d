package app.viewer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.android.dimens.getStatusBarHeight
import com.solrarel.view.LoadingProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Base of the app's fragments, a coroutine scope that ends with the fragment. Subclasses override
 * one of the view hooks (getContentView, createContentView or the two-argument onCreateView), the
 * set-up hooks that run once the view exists (onInitView, setupViews, setupRecyclerView,
 * bindListeners) and the load hooks that run on the first resume of each view (onLazyLoad,
 * initData, bindData).
 */
abstract class BaseFragment : Fragment(), CoroutineScope by MainScope() {

    private var isLoaded = false

    val loadingDialog by lazy { LoadingProgress(requireActivity()) }

    open fun getContentView(inflater: LayoutInflater, container: ViewGroup?): View? = null

    open fun createContentView(inflater: LayoutInflater, container: ViewGroup?): View? =
        getContentView(inflater, container)

    open fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View? =
        createContentView(inflater, container)

    open fun onInitView() {}

    open fun setupViews() {}

    open fun setupRecyclerView() {}

    open fun bindListeners() {}

    open fun onLazyLoad() {}

    open fun initData() {}

    open fun bindData() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        onCreateView(inflater, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onInitView()
        setupViews()
        setupRecyclerView()
        bindListeners()
    }

    override fun onResume() {
        super.onResume()
        if (!isLoaded) {
            isLoaded = true
            onLazyLoad()
            initData()
            bindData()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A view made again (a pager page coming back) loads again.
        isLoaded = false
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }

    /** Keeps the view's content clear of the status bar. */
    fun adjustStatusBar(view: View) =
        view.setPadding(view.paddingLeft, view.context.getStatusBarHeight(), view.paddingRight, view.paddingBottom)
}
