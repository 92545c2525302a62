/*
 * Drives MainActivity under Robolectric through its views, menus and the WebView callbacks that
 * ShadowWebView exposes, and checks what the activity loads, shows and stores. Each test starts
 * from launch(), and most of them work on the current tab. WebViewClient and WebChromeClient
 * callbacks are fired by hand in place of real page events, and the shadows record loads, reloads
 * and evaluated scripts. Where an effect follows a callback, several tests call idle() before
 * asserting. FindRecordingWebView replaces two WebView methods, and only the find-in-page test
 * installs it.
 */
package com.jaltanex.browser

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import app.bridge.PlaybackBridge
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BrowsingTest {

    @Test
    fun addressBarLoadsUrlsAndSearchesWithTheChosenEngine() {
        val activity = launch()
        activity.addressInput.setText("example.com")
        activity.forwardBtn.performClick()
        assertEquals("https://example.com", loadedUrl(activity.currentTab))

        // Input that contains a space is treated as a search, and the space becomes + in the
        // query. Google is the engine before any choice is made.
        activity.addressInput.setText("kotlin coroutines")
        activity.addressInput.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://www.google.com/search?q=kotlin+coroutines", loadedUrl(activity.currentTab))

        // Picking Bing in the settings dialog changes the engine for every later search.
        activity.tools(R.id.toolSettings)
        dialogView<View>(R.id.engineBing).performClick()
        activity.addressInput.setText("kotlin coroutines")
        activity.addressInput.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://www.bing.com/search?q=kotlin+coroutines", loadedUrl(activity.currentTab))

        // Empty input loads nothing, so the last search stays the loaded URL.
        activity.addressInput.setText("")
        activity.addressInput.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://www.bing.com/search?q=kotlin+coroutines", loadedUrl(activity.currentTab))
    }

    @Test
    fun focusSwapsTheToolbarButtonsForCancelAndHomeLoadsTheStartPage() {
        val activity = launch()
        activity.openTab("https://example.com/")
        // Focus swaps the tab bar and more button for the cancel button and shows the full URL.
        // The main looper is advanced one second so that changes posted with a delay have run.
        activity.addressInput.requestFocus()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, activity.cancelInputBtn.visibility)
        assertEquals(View.GONE, activity.tabBarLayout.visibility)
        assertEquals(View.GONE, activity.moreBtn.visibility)
        assertEquals("https://example.com/", activity.addressInput.text.toString())

        // Clear only empties the text. Cancel drops focus and brings the tab bar back.
        activity.clearInputBtn.performClick()
        assertEquals("", activity.addressInput.text.toString())
        activity.cancelInputBtn.performClick()
        assertFalse(activity.addressInput.hasFocus())
        assertEquals(View.VISIBLE, activity.tabBarLayout.visibility)
        assertEquals(View.GONE, activity.cancelInputBtn.visibility)

        // Home loads homeUrl() into the current tab rather than opening a new one.
        activity.findViewById<View>(R.id.homeBtn).performClick()
        assertEquals(activity.homeUrl(), loadedUrl(activity.currentTab))
    }

    @Test
    fun suggestionsListMatchingHistoryFirstAndTappingOneLoadsIt() {
        // History entries are stored as a title, a URL and a number joined by |||. Only the first
        // title contains the typed text.
        prefs().edit().putStringSet("history", setOf(
            "Kotlin docs|||https://kotlinlang.org/docs/home.html|||2000",
            "Example Domain|||https://example.com/|||1000")).commit()
        val activity = launch()
        activity.addressInput.requestFocus()
        activity.addressInput.setText("docs")

        // Typing shows the list with two rows, and the matching history title comes first.
        assertEquals(View.VISIBLE, activity.suggestionsList.visibility)
        val adapter = activity.suggestionsList.adapter
        assertEquals(2, adapter.count)
        val row = adapter.getView(0, null, activity.suggestionsList)
        assertEquals("Kotlin docs", row.findViewById<TextView>(R.id.suggestion_text).text.toString())

        // Tapping a row loads its URL and hides the list again.
        activity.suggestionsList.performItemClick(row, 0, 0)
        assertEquals("https://kotlinlang.org/docs/home.html", loadedUrl(activity.currentTab))
        assertEquals(View.GONE, activity.suggestionsList.visibility)
    }

    @Test
    fun tabsOpenAsChipsAndClosingTheCurrentOneSwitchesToANeighbour() {
        val activity = launch()
        // The launch tab plus two new ones gives three chips, and the private tab, opened last,
        // becomes current.
        activity.menu(R.id.menuNewTab)
        activity.menu(R.id.menuNewPrivateTab)
        assertEquals(3, activity.tabBarLayout.childCount)
        val privateTab = activity.currentTab
        assertTrue(privateTab.isPrivate)

        // A page that finishes in a private tab adds nothing to the history set.
        val client = shadowOf(privateTab.webView).webViewClient
        client.onPageFinished(privateTab.webView, "https://private.example/")
        assertTrue(prefs().getStringSet("history", emptySet())!!.isEmpty())

        // Closing the current tab, the last of three, makes the new last tab current. Tapping the
        // first chip then selects the first tab.
        privateTab.tabChipView.findViewById<Button>(R.id.tab_close).performClick()
        assertEquals(2, activity.tabs.size)
        assertEquals(activity.tabs[1].id, activity.currentTabId)
        activity.tabBarLayout.getChildAt(0).performClick()
        assertEquals(activity.tabs[0].id, activity.currentTabId)
    }

    @Test
    fun closingTheLastTabLeavesAFreshStartPage() {
        val activity = launch()
        // Closing the only tab opens a fresh one on the start page, so the tab list never becomes
        // empty.
        activity.closeTab(0)
        assertEquals(1, activity.tabs.size)
        assertEquals(activity.homeUrl(), loadedUrl(activity.currentTab))
    }

    @Test
    fun finishedPagesGoToHistoryOnceAndShowInTheAddressBar() {
        val activity = launch()
        activity.addressInput.setText("example.com")
        activity.forwardBtn.performClick()
        val tab = activity.currentTab
        val client = shadowOf(tab.webView).webViewClient
        // The same URL finishing twice is stored only once.
        client.onPageFinished(tab.webView, "https://example.com/")
        client.onPageFinished(tab.webView, "https://example.com/")

        val history = prefs().getStringSet("history", emptySet())!!
        assertEquals(1, history.size)
        // The stored entry holds the URL between the ||| separators. The address bar shows the
        // URL, the security dot is selected for the https page, and the playback script runs on
        // finish.
        assertTrue(history.first().contains("|||https://example.com/|||"))
        assertEquals("https://example.com/", activity.addressInput.text.toString())
        assertTrue(activity.securityDot.isSelected)
        assertTrue(lastScript(tab)!!.contains("JaltanexPlayback.updatePlayback"))
    }

    @Test
    fun adHostsAreBlockedOnlyWhileTheAdBlockerIsOn() {
        val activity = launch()
        val tab = activity.currentTab
        val client = shadowOf(tab.webView).webViewClient
        // A null result lets the WebView fetch as usual, and a non-null response replaces the
        // request. The ad host therefore passes while blocking is off and is stopped once it is
        // on, and other hosts pass either way.
        assertNull(client.shouldInterceptRequest(tab.webView, request("https://ads.doubleclick.net/x.js")))
        activity.adBlockEnabled = true
        assertNotNull(client.shouldInterceptRequest(tab.webView, request("https://ads.doubleclick.net/x.js")))
        assertNull(client.shouldInterceptRequest(tab.webView, request("https://example.com/app.js")))
    }

    @Test
    fun aGoneRendererGetsItsTabANewWebView() {
        val activity = launch()
        val tab = activity.openTab("https://example.com/")
        val old = tab.webView
        // After a crashed renderer, the tab gets a new WebView that holds the same URL, and that
        // WebView is placed in the web container.
        shadowOf(old).webViewClient.onRenderProcessGone(old, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        idle()
        assertNotSame(old, tab.webView)
        assertEquals("https://example.com/", loadedUrl(tab))
        assertTrue(activity.webContainer.indexOfChild(tab.webView) >= 0)
    }

    @Test
    fun pageEventsDriveTitleAndProgressAndPopupsAreLimited() {
        val activity = launch()
        val tab = activity.currentTab
        val chrome = shadowOf(tab.webView).webChromeClient
        // Progress below 100 shows the bar, and 100 hides it.
        chrome.onProgressChanged(tab.webView, 40)
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        chrome.onProgressChanged(tab.webView, 100)
        assertEquals(View.GONE, activity.progressBar.visibility)
        chrome.onReceivedTitle(tab.webView, "Hello")
        assertEquals("Hello", tab.tabChipView.findViewById<TextView>(R.id.tab_title).text.toString())
        // A scale change from 2 to 3 makes the badge read 150%, visible after idle().
        shadowOf(tab.webView).webViewClient.onScaleChanged(tab.webView, 2f, 3f)
        idle()
        assertEquals("150%", activity.zoomOverlayBadge.text.toString())
        assertEquals(View.VISIBLE, activity.zoomOverlayBadge.visibility)

        // Each popup request carries a fresh WebViewTransport inside a Message bound to the
        // activity handler.
        val transport = { WebView(activity).WebViewTransport() }
        val message = { android.os.Message.obtain(activity.handler, 0).apply { obj = transport() } }
        // A popup without a user gesture is refused. With a gesture it opens as a new tab, giving
        // two tabs.
        assertFalse(chrome.onCreateWindow(tab.webView, false, false, message()))
        assertTrue(chrome.onCreateWindow(tab.webView, false, true, message()))
        assertEquals(2, activity.tabs.size)
        // Robolectric reports no memory, so the low-memory limit of 3 tabs applies.
        assertTrue(chrome.onCreateWindow(tab.webView, false, true, message()))
        // With three tabs open, the next popup is refused.
        assertFalse(chrome.onCreateWindow(tab.webView, false, true, message()))
    }

    @Test
    fun fullscreenVideoHidesTheBrowserUntilItEndsAndPermissionsAreAsked() {
        val activity = launch()
        val tab = activity.currentTab
        val chrome = shadowOf(tab.webView).webChromeClient
        val video = FrameLayout(activity)
        var hidden = false
        // The callback records that the activity ended the custom view. Showing the video makes
        // the fullscreen container visible and hides the toolbar, and hiding it must call back,
        // restore the toolbar and empty the container.
        chrome.onShowCustomView(video) { hidden = true }
        assertEquals(View.VISIBLE, activity.fullscreenContainer.visibility)
        assertEquals(View.GONE, activity.toolbarLayout.visibility)
        chrome.onHideCustomView()
        assertTrue(hidden)
        assertEquals(View.VISIBLE, activity.toolbarLayout.visibility)
        assertEquals(0, activity.fullscreenContainer.childCount)

        var granted: Array<String>? = null
        // A camera request is put to the user in a dialog that names the origin, and accepting it
        // grants exactly the requested resource.
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://meet.example/")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        })
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("https://meet.example/ wants to use: camera", shadowOf(prompt).message.toString())
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted?.toList())
    }

    @Test
    fun pullPastTheThresholdReloadsAndAShortPullDoesNot() {
        val activity = launch()
        val webView = activity.currentTab.webView
        val density = activity.resources.displayMetrics.density
        // density converts dp to pixels, and highThresholdPx is already in pixels.
        val threshold = activity.swipeRefresh.highThresholdPx

        // Down is at y 0, and the first move at 60dp is where the layout takes the gesture. This
        // pull ends 30dp short of highThresholdPx past that move, so it must not reload.
        pull(activity.swipeRefresh, 60 * density, 60 * density + threshold - 30 * density)
        idle()
        assertEquals(0, shadowOf(webView).reloadInvocations)

        // This pull ends exactly highThresholdPx past the 60dp move, and it reloads once.
        pull(activity.swipeRefresh, 60 * density, 60 * density + threshold)
        idle()
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun scrollReportsKeepTheAtTopState() {
        val activity = launch()
        val tab = activity.openTab("https://www.youtube.com/")
        // The bridge reports that the page is not at the top. That state is kept per tab id and
        // passed to the swipe layout.
        bridge<PlaybackBridge>(tab, "JaltanexPlayback").setPageScrollState(false)
        assertEquals(false, activity.pageAtTopStates[tab.id])
        assertFalse(activity.swipeRefresh.webViewAtTop)
        // Scrolling down and back to 0 restores the at-top state, so the scroll position overrides
        // the earlier bridge report.
        tab.webView.scrollTo(0, 40)
        tab.webView.scrollTo(0, 0)
        assertTrue(activity.swipeRefresh.webViewAtTop)
    }

    /**
     * The layout must let the down event through and intercept the 60dp move. The further drag and
     * the release then go to onTouchEvent at upY.
     */
    private fun pull(layout: JaltanexSwipeRefreshLayout, moveY: Float, upY: Float) {
        val t = SystemClock.uptimeMillis()
        assertFalse(layout.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 0f, 0)))
        assertTrue(layout.onInterceptTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100f, moveY, 0)))
        layout.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100f, upY, 0))
        layout.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100f, upY, 0))
    }

    @Test
    @Config(shadows = [FindRecordingWebView::class])
    fun findInPageSearchesTheCurrentPageAndCloses() {
        val activity = launch()
        activity.tools(R.id.toolFind)
        assertEquals(View.VISIBLE, activity.findInPageBar.visibility)
        // Setting the text starts findAllAsync with that text, with no button press needed.
        activity.findInput.setText("needle")
        val page = Shadow.extract<FindRecordingWebView>(activity.currentTab.webView)
        assertEquals("needle", page.lastFind)
        // One press of a hardware Enter key goes to the next match once.
        activity.findInput.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        activity.findInput.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertEquals(1, page.nextCount)

        // Close hides the find bar.
        activity.findViewById<View>(R.id.findClose).performClick()
        assertEquals(View.GONE, activity.findInPageBar.visibility)
    }

    @Test
    fun stoppingSavesTheTabsWithoutPrivateOnes() {
        // setup() takes the activity through create, start and resume. pause() and stop() then
        // write the tabs to preferences.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.openTab("https://example.com/")
        activity.openTab("https://secret.example/", true)
        controller.pause().stop()

        // The private tab is left out, so two entries remain: the launch tab, then the example
        // page at index 1.
        val saved = JSONArray(prefs().getString("saved_tabs", null))
        assertEquals(2, saved.length())
        assertEquals("https://example.com/", saved.getJSONObject(1).getString("url"))
    }

    @Test
    fun aViewIntentOpensItsUrlInANewTab() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A VIEW intent delivered to the running activity opens one more tab and loads its URL
        // there.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page")))
        val activity = controller.get()
        assertEquals(2, activity.tabs.size)
        assertEquals("https://example.org/page", loadedUrl(activity.currentTab))
    }

    /**
     * A subresource GET with no redirect, gesture or headers, the kind of request a page makes for
     * its scripts.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}

/** Records the text that find in page searches for. */
@Implements(WebView::class)
class FindRecordingWebView : ShadowWebView() {
    /**
     * Holds the last text passed to findAllAsync, while nextCount counts findNext calls in either
     * direction.
     */
    var lastFind: String? = null
    var nextCount = 0

    @Implementation
    fun findAllAsync(find: String) {
        lastFind = find
    }

    @Implementation
    fun findNext(forward: Boolean) {
        nextCount++
    }
}
