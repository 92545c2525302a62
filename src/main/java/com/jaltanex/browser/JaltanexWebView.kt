/*
 * Overrides window visibility so the WebView is told its window is VISIBLE unless the hosting
 * activity is finishing or changing configuration, in which case the real value is forwarded.
 */
package com.jaltanex.browser

import android.content.Context
import android.view.View
import android.webkit.WebView

/**
 * WebView that reports its window as visible unless the hosting activity is
 * finishing or changing configuration.
 */
class JaltanexWebView(context: Context) : WebView(context) {

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        // Example: the window goes GONE while the activity stays alive, so VISIBLE is forwarded; a
        // context that is not an Activity always falls through to VISIBLE.
        val effectiveVisibility = when {
            context is android.app.Activity && (context as android.app.Activity).isFinishing -> visibility
            context is android.app.Activity && (context as android.app.Activity).isChangingConfigurations -> visibility
            else -> android.view.View.VISIBLE
        }
        super.onWindowVisibilityChanged(effectiveVisibility)
    }
}
