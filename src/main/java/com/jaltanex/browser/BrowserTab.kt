package com.jaltanex.browser

import android.view.View
import android.webkit.WebView

/**
 * Represents a single browser tab.
 */
data class BrowserTab(
    val id: Int,
    var webView: WebView,
    val tabChipView: View,              // chip in the tab strip
    var title: String = "New tab",
    var url: String = "",
    var isLoading: Boolean = false,
    var isPrivate: Boolean = false,
    var isDesktopMode: Boolean = false,
    var isAutoScrolling: Boolean = false,
    var zoomPercent: Int = 100,

    // Base scale for zoom.
    var baseScale: Float = 0f,

    // ── Crash recovery ──
    var crashCount: Int = 0,
    var lastCrashTime: Long = 0         // timestamp of last crash
)
