/*
 * Shows one or more images full-screen in a swipeable pager, opened at a chosen page. Callers
 * launch it through start, which packs the path list and start index into the intent. onCreate
 * reads them back and builds one ImageBrowseFragment per path. It then jumps to the index once the
 * pager has been laid out. Each fragment takes its path from its arguments and loads it into
 * photoView, and a tap on the image or its page closes the activity.
 */
package com.solrarel.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.imageutil.loadUrl
import app.viewer.BaseFragment
import androidx.fragment.app.FragmentPagerAdapter
import com.solrarel.R
import kotlinx.android.synthetic.main.image_browse_activity.*
import kotlinx.android.synthetic.main.image_browse_fragment.*

class ImageBrowseActivity : BaseActivity() {

    companion object {
        private const val EXTRA_PATHS = "intent_paths"
        private const val EXTRA_INDEX = "intent_index"
        /**
         * A single path becomes a one-item list opened at index 0, and an empty path starts
         * nothing.
         */
        fun start(context: Context, path: String) {
            if (path.isNotEmpty()) {
                start(context, arrayListOf(path), 0)
            }
        }

        fun start(context: Context, paths: ArrayList<String>, index: Int) {
            val intent = Intent(context, ImageBrowseActivity::class.java)
            intent.putStringArrayListExtra(EXTRA_PATHS, paths)
            intent.putExtra(EXTRA_INDEX, index)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.image_browse_activity)
        // The non-null assertion means that launching without the path list, for example not
        // through start, throws here.
        val paths = intent.getStringArrayListExtra(EXTRA_PATHS)!!
        val index = intent.getIntExtra(EXTRA_INDEX, 0)
        // Using the list size as the offscreen limit keeps every created page's fragment alive, so
        // memory grows with the number of images.
        viewPager.offscreenPageLimit = paths.size
        // With this behaviour only the visible page's fragment reaches the resumed state.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment {
                return ImageBrowseFragment.newInstance(paths[position])
            }

            override fun getCount(): Int {
                return paths.size
            }
        }
        // The jump is posted so it runs after the pager has attached its adapter and laid out, and
        // false skips the scroll animation.
        viewPager.post {
            viewPager.setCurrentItem(index, false)
        }
    }


    class ImageBrowseFragment : BaseFragment() {
        companion object {
            private const val BUNDLE_PATH_KEY = "bundle_path"
            fun newInstance(path: String): ImageBrowseFragment {
                val bundle = Bundle()
                bundle.putString(BUNDLE_PATH_KEY, path)
                return ImageBrowseFragment().also {
                    it.arguments = bundle
                }
            }
        }

        /**
         * Read lazily from the arguments on first use, this falls back to an empty string when the
         * arguments or the key are missing.
         */
        private val path by lazy { arguments?.getString(BUNDLE_PATH_KEY, "") ?: "" }

        override fun getContentView(inflater: LayoutInflater, parent: ViewGroup?): View {
            return inflater.inflate(R.layout.image_browse_fragment, parent, false)
        }

        override fun onInitView() {
            photoView.setOnClickListener {
                activity?.finish()
            }
            // The root view also closes the activity, so tapping outside the image works as well
            // as tapping the image.
            view?.setOnClickListener {
                activity?.finish()
            }
            photoView.loadUrl(this, path)
        }

        override fun onLazyLoad() {
        }
    }
}
