package com.jaltanex.browser

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

import kotlin.math.abs

import util.ActivityHolder

/**
 * Pull-to-refresh container: intercepts a downward drag that starts while the child
 * is at the top, reports pull progress and fires the refresh callback once the pull
 * passes [highThresholdPx].
 */
class JaltanexSwipeRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    // ---- Touch state ----
    var webViewAtTop = true

    /**
     * Touch position at ACTION_DOWN. downY is shifted once interception starts, so pull distance
     * is measured from there.
     */
    private var downX = 0f; private var downY = 0f
    private var isIntercepting = false
    /**
     * The at-top check is captured at DOWN and checked again on MOVE. A drag that began mid-page
     * never turns into a pull, even after scrolling to the top.
     */
    private var wasAtTopOnDown = false
    private val touchSlop: Float

    // ---- Pull to refresh threshold ----
    var highThresholdPx = 0f
    private var cancelSentToChild = false

    /** Reports whether the child can scroll up; when null, [webViewAtTop] is used. */
    var canScrollUpProvider: (() -> Boolean)? = null
    var onPullProgressChanged: ((isPulling: Boolean, progress: Float) -> Any?)? = null
    var onRefreshCallback: (() -> Any)? = null
    var suppressRefresh = false      // When true, suppress all refresh detection

    init {
        val density = context.resources.displayMetrics.density
        // The pull distance needed to refresh is 120dp. For example, at density 2.75 that is
        // 330px.
        highThresholdPx = 120f * density
        val rawSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
        // Slop is at least 10dp. For example, at density 3 a system slop of 24px becomes 30px,
        // which filters small jitters.
        touchSlop = if (rawSlop < 10f * density) 10f * density else rawSlop
    }

    fun setOnRefreshListener(listener: (() -> Any)?) { onRefreshCallback = listener }

    /** Returns true if the child content is at the top (can't scroll further up). */
    private fun isChildAtTop(): Boolean {
        val provider = canScrollUpProvider
        return if (provider != null) { !provider() } else { webViewAtTop }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Multi-touch and suppression cancel any pull in progress and pass events to the child.
        if (suppressRefresh || ev.pointerCount > 1) { resetState(); return false }
        when (ev.actionMasked) {
            android.view.MotionEvent.ACTION_DOWN -> {
                downX = ev.x; downY = ev.y
                isIntercepting = false; cancelSentToChild = false
                wasAtTopOnDown = isChildAtTop()
            }
            android.view.MotionEvent.ACTION_MOVE -> {
                if (!isIntercepting) {
                    val dy = ev.y - downY; val dx = ev.x - downX
                    // A pull needs a downward move past slop that is mostly vertical (dy more than
                    // 1.5 × |dx|). For example, dy 40 with dx 30 fails, because 40 < 45.
                    if (wasAtTopOnDown && dy > touchSlop && dy > 1.5f * abs(dx) && isChildAtTop()) {
                        // downY is moved so progress starts at 0 at the slop point and does not
                        // jump by the slop distance.
                        isIntercepting = true; downY = ev.y - touchSlop
                        return true   // Intercept to start pull-to-refresh
                    }
                }
            }
            android.view.MotionEvent.ACTION_UP,
            android.view.MotionEvent.ACTION_CANCEL -> resetState()
        }
        return isIntercepting
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!isIntercepting) return false
        when (ev.actionMasked) {
            android.view.MotionEvent.ACTION_MOVE -> {
                // Upward movement past the start clamps to 0, so progress never goes negative.
                val dy = (ev.y - downY).coerceAtLeast(0f)
                onPullProgressChanged?.invoke(true, ActivityHolder.clamp(dy / highThresholdPx))
            }
            android.view.MotionEvent.ACTION_UP -> {
                val dy = (ev.y - downY).coerceAtLeast(0f)
                onPullProgressChanged?.invoke(false, 0f)
                // Refresh fires only if the finger lifts at or beyond the threshold. Progress is
                // reset first either way.
                if (dy >= highThresholdPx) onRefreshCallback?.invoke()
                resetState()
            }
            android.view.MotionEvent.ACTION_CANCEL,
            android.view.MotionEvent.ACTION_POINTER_DOWN -> {
                onPullProgressChanged?.invoke(false, 0f)
                resetState()
            }
        }
        // Once intercepting, every event is consumed so the child gets no further touches for this
        // gesture.
        return true  // Consumed while intercepting
    }

    private fun resetState() { isIntercepting = false; cancelSentToChild = false }
}
