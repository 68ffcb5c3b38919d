/*
 * Switches a FrameLayout between content, loading and failed panels, fading them with 200 ms alpha
 * animations. The content panel is the first inflated child whose id is neither state id, while
 * the loading and failed panels are inflated lazily and inserted at index 0 the first time a
 * transition needs them. The public loading, success and error methods post to the view's queue,
 * so the change runs on the UI thread, and all of them go through updateStateView, which holds the
 * single current state. launch wraps a suspend block with RequestLauncher so that its start,
 * success and failure drive those transitions.
 */
package com.solrarel.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import app.api.RequestLauncher
import com.solrarel.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * <pre>
 * NetworkStateView   : 网络请求，能够自动变换页面显示的View.(content,loading,failed)
 * </pre>
 */
open class NetworkStateView(
    context: Context,
    attrs: AttributeSet? = null
) :
    FrameLayout(context, attrs) {

    /**
     * Starting at STATE_CONTENT makes the first switch to loading in onFinishInflate a real
     * change, fading the content out while the loading panel fades in.
     */
    private var state = STATE_CONTENT

    private val v_loading: View by lazy {
        LayoutInflater.from(context)
            .inflate(
                R.layout.network_state_loading_view,
                this,
                false
            )
            .apply {
                alpha = 0f
                visibility = View.GONE
                // Index 0 puts the panel first in drawing order, beneath children that are already
                // present; it starts hidden and transparent until a transition fades it in.
                addView(this, 0)
            }
    }

    private val v_failed: View by lazy {
        LayoutInflater.from(context)
            .inflate(
                R.layout.network_state_failed_view,
                this,
                false
            )
            .apply {
                alpha = 0f
                visibility = View.GONE
                addView(this, 0)
            }
    }
    private val tv_state_failed_msg: TextView by lazy {
        v_failed.findViewById<TextView>(R.id.tv_state_failed_msg)
    }
    private val btn_state_failed_retry: View by lazy {
        v_failed.findViewById<View>(R.id.btn_state_failed_retry)
    }

    // The first child that is not one of the state views holds the content.
    private val v_content: View by lazy {
        (0 until childCount)
            .map {
                getChildAt(it)
            }
            .firstOrNull {
                // The id check skips the two state panels, and the lookup throws if no other child
                // exists.
                it.id != R.id.v_state_loading && it.id != R.id.v_state_failed
            }
            ?.apply {
                alpha = 0f
                visibility = View.GONE
            }
            ?: throw Exception("NetworkStateView childView <= 0")
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The editor preview keeps the content visible without inflating panels or running
        // animations.
        if (isInEditMode) return
        updateStateView(STATE_LOADING)
    }

    fun loading() {
        post { updateStateView(STATE_LOADING) }
    }

    fun success() {
        post { updateStateView(STATE_CONTENT) }
    }

    fun error(msg: String?, retry: () -> Unit) {
        // A null message is shown as empty text.
        post { updateStateView(STATE_FAILED, msg ?: "", retry) }
    }

    fun launch(coroutineScope: CoroutineScope, block: suspend () -> Unit): Job {
        return RequestLauncher.launch(
            coroutineScope,
            block,
            onStart = { loading() },
            onFinally = null,
            onSuccess = {
                success()
            },
            onFailure = { msg ->
                error(msg) {
                    // Retry launches the same block in the same scope again, so each failure
                    // installs a fresh retry that repeats the whole cycle.
                    refresh(coroutineScope, block)
                }
            }
        )
    }

    private fun refresh(coroutineScope: CoroutineScope, block: suspend () -> Unit) {
        launch(coroutineScope, block)
    }

    private fun updateStateView(newState: Int, msg: String = "", retry: () -> Unit = {}) {
        // Repeated calls for the current state do nothing, so a second error while the failed
        // panel is showing keeps the earlier message and retry handler.
        if (state == newState) return
        val oldState = state
        state = newState
        val oldView: View? = when (oldState) {
            STATE_CONTENT -> {
                v_content
            }
            STATE_LOADING -> {
                v_loading
            }
            STATE_FAILED -> {
                v_failed
            }
            else -> {
                null
            }
        }
        val newView: View? = when (newState) {
            STATE_CONTENT -> {
                v_content
            }
            STATE_LOADING -> {
                v_loading
            }
            STATE_FAILED -> {
                tv_state_failed_msg.text = msg
                // Each entry into the failed state replaces the listener; a click shows loading
                // first and then runs retry.
                btn_state_failed_retry.setOnClickListener {
                    loading()
                    retry()
                }
                v_failed
            }
            else -> {
                null
            }
        }
        // The outgoing panel stays visible while it fades and is set to GONE when the animation
        // ends.
        oldView?.apply {
            animate()
                .alpha(0f)
                .setDuration(200)
                .setInterpolator(LinearInterpolator())
                .setListener(
                    getAnimatorListener(
                        { oldView.visibility = View.VISIBLE },
                        { oldView.visibility = View.GONE }
                    )
                )
                .start()
        }
        // The incoming panel becomes visible at the start and fades from its current alpha to 1.
        newView?.apply {
            animate()
                .alpha(1f)
                .setDuration(200)
                .setInterpolator(LinearInterpolator())
                .setListener(
                    getAnimatorListener(
                        { newView.visibility = View.VISIBLE },
                        { newView.visibility = View.VISIBLE }
                    )
                )
                .start()
        }
    }

    /**
     * Adapts two lambdas into the start and end callbacks of an animator listener.
     */
    private fun getAnimatorListener(
        start: () -> Unit,
        end: () -> Unit
    ): AnimatorListenerAdapter {
        return object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator?) {
                start()
            }

            override fun onAnimationEnd(animation: Animator?) {
                end()
            }
        }
    }

    companion object {
        /**
         * updateStateView maps only these three values; any other value gives a null view, and
         * that side's animation is skipped.
         */
        const val STATE_CONTENT = 1
        const val STATE_LOADING = 2
        const val STATE_FAILED = 3
    }

}
