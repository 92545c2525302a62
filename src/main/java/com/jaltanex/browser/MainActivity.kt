/*
 * Runs a WebView browser in which each tab pairs a WebView with a chip in the tab strip; tabs are
 * kept in `tabs`, and the shown one is picked by `currentTabId`. openTab builds, wires and loads a
 * WebView, then activateTab shows only that WebView and refreshes the address bar and the strip,
 * while closeTab tears a tab down and opens a home tab once none remain. One shared WebViewClient
 * tracks each tab's URL, loading state and zoom, records history, blocks listed ad hosts when
 * enabled and hands renderer loss to a recovery task. History and bookmarks are SharedPreferences
 * string sets of "title|||url|||timestamp" entries, read by the suggestion list and the lists
 * sheet, and the non-private tabs are saved as JSON in onStop.
 */
package com.jaltanex.browser

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.util.Base64
import android.view.Gravity
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import app.address.AddressFocusListener
import app.bridge.BlobDownloadBridge
import app.bridge.BookmarksBridge
import app.bridge.BottomSheetShowListener
import app.bridge.BridgeUiAction
import app.bridge.BrowserChromeClient
import app.bridge.CanScrollCallback
import app.bridge.ClickAction
import app.bridge.CrashHandler
import app.bridge.DelimitedMatchFilter
import app.bridge.DevToolsBridge
import app.bridge.DownloadActionClickListener
import app.bridge.DownloadHandler
import app.bridge.DownloadManager
import app.bridge.DownloadsBridge
import app.bridge.EditorActionListener
import app.bridge.HistoryBridge
import app.bridge.HistoryClearClickListener
import app.bridge.MainActivityAction
import app.bridge.MediaControlReceiver
import app.bridge.MenuActionListener
import app.bridge.PullProgressListener
import app.bridge.PlaybackBridge
import app.bridge.ProgressTicker
import app.bridge.RemoveEntryClickListener
import app.bridge.ScrollTopListener
import app.bridge.SearchEngineClickListener
import app.bridge.SearchTextWatcher
import app.bridge.SettingsBridge
import app.bridge.SuggestionAdapter
import app.bridge.SuggestionClickListener
import app.bridge.SuggestionItem
import app.bridge.TabClickListener
import app.bridge.TabRecoveryTask
import app.bridge.TabSwitchListener
import app.bridge.ThreadDispatcher
import app.bridge.ToolbarClickListener
import app.bridge.UiTask
import app.bridge.VoiceSearchBridge
import app.bridge.VpnBridge
import app.state.ListTypeRef
import app.util.SynchronizedLazy
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.lang.ref.WeakReference
import java.net.URLEncoder
import kotlin.math.roundToInt

/**
 * The browser window: the toolbar and address bar, the tab strip, one WebView a tab, and the
 * menus, sheets and panels that the listeners in app.bridge drive.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Weak, so a finished activity is not kept alive; it is set in onCreate and cleared in
         * onDestroy only while it still points to that instance.
         */
        @JvmField var instanceRef: WeakReference<MainActivity>? = null
        /**
         * Lives in the companion, so it outlasts single activities and keeps the handler that was
         * installed before any CrashHandler.
         */
        private var systemCrashHandler: Thread.UncaughtExceptionHandler? = null

        const val DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        private const val VOICE_SEARCH_REQUEST = 42
        /**
         * Matched in shouldInterceptRequest against the request host, either exactly or as a
         * parent domain.
         */
        private val AD_HOSTS = listOf("doubleclick.net", "googlesyndication.com", "googleadservices.com", "adservice.google.com", "adnxs.com", "taboola.com", "outbrain.com", "popads.net")

        /** Reports the first video or audio element and the page's at-top state to JaltanexPlayback. */
        private const val PLAYBACK_SCRIPT = """(function() {
  if (window.__jaltanexPlayback || !window.JaltanexPlayback) return;
  window.__jaltanexPlayback = true;
  function report() {
    var m = document.querySelector('video') || document.querySelector('audio');
    if (m) JaltanexPlayback.updatePlayback(document.title || 'Web Media', !m.paused, m.currentTime || 0, isFinite(m.duration) ? m.duration : 0);
  }
  ['play', 'pause', 'timeupdate'].forEach(function(e) { document.addEventListener(e, report, true); });
  window.addEventListener('scroll', function() { JaltanexPlayback.setPageScrollState(window.scrollY === 0); }, { passive: true });
})();"""

        /** Desktop tabs get a desktop user agent; the others the WebView's own. */
        fun applyTabSettings(tab: BrowserTab) {
            // A null user agent string makes the WebView fall back to its default one.
            tab.webView.settings.userAgentString = if (tab.isDesktopMode) DESKTOP_USER_AGENT else null
        }

        @JvmStatic
        fun selectSearchEngine(prefs: SharedPreferences, activity: MainActivity, dialog: BottomSheetDialog, key: String, name: String) {
            // The key read back by searchUrl; apply() writes in the background, which is enough
            // because later reads go through the same preferences object.
            prefs.edit().putString("search-engine", key).apply()
            Toast.makeText(activity, "Search engine: $name", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }

        /** Fills the sheet's list with the entries of the list that [listType] names, newest first. */
        @JvmStatic
        fun showTabContent(listType: ListTypeRef, contentView: View, container: LinearLayout, activity: MainActivity, dialog: BottomSheetDialog) {
            // The clear-history actions are shown only on the history list.
            val isHistory = listType.value == "history"
            contentView.findViewById<View>(R.id.historyActions).visibility = if (isHistory) View.VISIBLE else View.GONE
            container.removeAllViews()
            // The set is copied to a list, and a missing set gives an empty list, which ends in
            // the placeholder below.
            val entries = (activity.prefs().getStringSet(listType.value, emptySet()) ?: emptySet()).toList()
            // History sorts by the timestamp field, newest first; bookmarks are shown in the
            // reverse of the set's iteration order.
            val sorted = if (isHistory) entries.sortedByDescending { timestampOf(it) } else entries.reversed()
            for (entry in sorted) {
                val parts = entry.split("|||")
                // Entries without at least a title and a URL field are skipped.
                if (parts.size < 2) continue
                val row = activity.layoutInflater.inflate(R.layout.item_entry, container, false)
                row.findViewById<TextView>(R.id.entry_title).text = parts[0].ifEmpty { parts[1] }
                row.findViewById<TextView>(R.id.entry_url).text = parts[1]
                // Tapping a row goes through HistoryClearClickListener with the entry's URL, while
                // the remove button gets the whole raw entry so it can take out that exact string.
                row.setOnClickListener(HistoryClearClickListener(dialog, activity, parts[1]))
                row.findViewById<View>(R.id.entry_remove).setOnClickListener(RemoveEntryClickListener(activity, listType, entry, contentView, container, dialog))
                container.addView(row)
            }
            // Shown when no entry passed the checks, including when the set is empty.
            if (container.childCount == 0) container.addView(TextView(activity).apply {
                text = "No items found"; gravity = Gravity.CENTER; textSize = 14f
                setTextColor(ContextCompat.getColor(activity, R.color.text_hint)); setPadding(0, 48, 0, 0)
            })
        }

        private fun timestampOf(entry: String) = entry.split("|||").getOrNull(2)?.toLongOrNull() ?: 0L
    }

    // ── Views ──
    lateinit var toolbarLayout: View
    lateinit var securityDot: View
    lateinit var addressInput: EditText
    lateinit var cancelInputBtn: View
    lateinit var clearInputBtn: View
    lateinit var forwardBtn: View
    lateinit var moreBtn: View
    lateinit var tabBarLayout: LinearLayout
    lateinit var progressBar: ProgressBar
    lateinit var swipeRefresh: JaltanexSwipeRefreshLayout
    lateinit var webContainer: FrameLayout
    lateinit var pullRefreshIndicator: View
    lateinit var pullRefreshIcon: View
    lateinit var zoomOverlayBadge: TextView
    lateinit var suggestionsList: ListView
    lateinit var findInPageBar: View
    lateinit var findInput: EditText
    lateinit var downloadsPanel: View
    private lateinit var downloadsList: LinearLayout
    lateinit var fullscreenContainer: FrameLayout
    lateinit var splashOverlay: View

    // ── Tabs ──
    @JvmField val tabs = ArrayList<BrowserTab>()
    /**
     * Stays -1 until the first tab opens; tab ids come from nextTabId, start at 1 and are not
     * reused.
     */
    @JvmField var currentTabId = -1
    private var nextTabId = 1
    var inspectedTabId = -1
    /**
     * Per tab id, whether its page was last reported at the top; activateTab treats a missing id
     * as true, and closeTab removes the entry.
     */
    val pageAtTopStates = HashMap<Int, Boolean>()
    var blockPopups = true
    /**
     * Worked out once, on first use, through MainActivityAction code 1, and compared with 1500 in
     * isLowMemoryDevice.
     */
    val totalMemoryMb = SynchronizedLazy { MainActivityAction(this, 1).invoke() as Long }
    var customView: View? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null

    // ── Session ──
    @JvmField var restorePromptShowing = false
    var isRestoringSession = true

    // ── Settings ──
    var desktopMode = false
    var adBlockEnabled = false
    /**
     * Read from preferences on every access, so it reflects setNightMode right away.
     */
    val nightMode: Boolean get() = prefs().getBoolean("night_mode", false)

    // ── Timers, downloads and VPN ──
    val handler = Handler(Looper.getMainLooper())
    val zoomBadgeHider = UiTask(this, 0)
    var autoScrollRunnable: Runnable? = null
    var downloadsPanelClosed = false
    var downloadHandled = false
    var vpnEnabled = false
    var activeProxy: String? = null
    var activeLocation: String? = null
    var notificationBuilder: NotificationCompat.Builder? = null
    val notificationRefresher = ProgressTicker(this, 1)

    private val mediaReceiver = MediaControlReceiver(this, 0)
    private val vpnReceiver = MediaControlReceiver(this, 1)

    fun prefs(): SharedPreferences = getSharedPreferences("jaltanex_browser", Context.MODE_PRIVATE)

    fun homeUrl() = "file:///android_asset/home.html"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the activity is created with the stored night setting
        // already applied.
        if (nightMode) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        super.onCreate(savedInstanceState)
        instanceRef = WeakReference(this)
        // The handler of this activity replaces that of an earlier one, and hands on to the system's.
        if (Thread.getDefaultUncaughtExceptionHandler() !is CrashHandler) systemCrashHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(this, systemCrashHandler))
        setContentView(R.layout.activity_main)
        bindViews()
        // Notification channels exist only from Android O, and notifications on that channel need
        // it to be created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("jaltanex_downloads", "Downloads", NotificationManager.IMPORTANCE_LOW))
        }
        // The notification permission is requested at runtime only from API 33, and its result is
        // not checked here.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)

        // The home tab opens before any intent is handled, so tabs is not empty when handleIntent
        // or the receivers run.
        openTab(homeUrl())
        // Not exported, so broadcasts from other apps are not delivered; both receivers are
        // unregistered in onDestroy.
        ContextCompat.registerReceiver(this, mediaReceiver, IntentFilter("com.jaltanex.browser.action.CONTROL_WEBVIEW"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, vpnReceiver, IntentFilter("com.jaltanex.browser.action.DISCONNECT_VPN"), ContextCompat.RECEIVER_NOT_EXPORTED)
        handleIntent(intent)
        // Posted to the splash view, so UiTask code 8 runs only after onCreate has returned.
        splashOverlay.post(UiTask(this, 8))
    }

    private fun bindViews() {
        toolbarLayout = findViewById(R.id.toolbarLayout)
        securityDot = findViewById(R.id.securityDot)
        addressInput = findViewById(R.id.addressInput)
        cancelInputBtn = findViewById(R.id.cancelInputBtn)
        clearInputBtn = findViewById(R.id.clearInputBtn)
        forwardBtn = findViewById(R.id.forwardBtn)
        moreBtn = findViewById(R.id.moreBtn)
        tabBarLayout = findViewById(R.id.tabBarLayout)
        progressBar = findViewById(R.id.progressBar)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        webContainer = findViewById(R.id.webContainer)
        pullRefreshIndicator = findViewById(R.id.pullRefreshIndicator)
        pullRefreshIcon = findViewById(R.id.pullRefreshIcon)
        zoomOverlayBadge = findViewById(R.id.zoomOverlayBadge)
        suggestionsList = findViewById(R.id.suggestionsList)
        findInPageBar = findViewById(R.id.findInPageBar)
        findInput = findViewById(R.id.findInput)
        downloadsPanel = findViewById(R.id.downloadsPanel)
        downloadsList = findViewById(R.id.downloadsList)
        fullscreenContainer = findViewById(R.id.fullscreenContainer)
        splashOverlay = findViewById(R.id.splashOverlay)

        // Each view's index in this list is the code given to ToolbarClickListener, so findClose
        // is 0 and cancelInputBtn is 8; reordering the list changes what every button does.
        val toolbarCodes = listOf(R.id.findClose, R.id.findPrevious, R.id.findNext, R.id.downloadsClose, R.id.homeBtn,
            R.id.forwardBtn, R.id.moreBtn, R.id.clearInputBtn, R.id.cancelInputBtn)
        toolbarCodes.forEachIndexed { code, id -> findViewById<View>(id).setOnClickListener(ToolbarClickListener(this, code)) }
        // Returning true consumes the long press, so no normal click follows it.
        moreBtn.setOnLongClickListener { showToolsMenu(); true }
        addressInput.setOnEditorActionListener(EditorActionListener(this, 0))
        addressInput.addTextChangedListener(SearchTextWatcher(this, 0))
        addressInput.onFocusChangeListener = AddressFocusListener(this, 2)
        findInput.setOnEditorActionListener(EditorActionListener(this, 1))
        findInput.addTextChangedListener(SearchTextWatcher(this, 1))
        suggestionsList.onItemClickListener = SuggestionClickListener(this)
        // MainActivityAction code 0 runs when a pull-to-refresh completes, and
        // PullProgressListener follows the drag as it happens.
        swipeRefresh.setOnRefreshListener(MainActivityAction(this, 0))
        swipeRefresh.onPullProgressChanged = PullProgressListener(this)
    }

    // ── Tabs ──

    fun openTab(url: String, isPrivate: Boolean = false): BrowserTab {
        // Inflated with the strip as parent only for layout params; it is attached by addView
        // below.
        val chip = layoutInflater.inflate(R.layout.item_tab, tabBarLayout, false)
        // Post-increment, so the first tab gets id 1 and the next gets 2; the tab takes the
        // current desktopMode setting.
        val tab = BrowserTab(nextTabId++, createWebView(), chip, url = url, isPrivate = isPrivate, isDesktopMode = desktopMode)
        tabBarLayout.addView(chip)
        webContainer.addView(tab.webView)
        // Clients and bridges are wired before loadUrl, so the first page's events and scripts
        // already reach them.
        setupTabWebView(tab)
        applyTabSettings(tab)
        // The tab is added before loading and activating it, because pageClient finds a tab by its
        // WebView in this list and activateTab walks the list.
        tabs.add(tab)
        tab.webView.loadUrl(url)
        activateTab(tab)
        return tab
    }

    private fun createWebView(): WebView = JaltanexWebView(this).apply {
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // Overscroll is turned off, leaving pull-to-refresh to the surrounding swipe layout.
        overScrollMode = View.OVER_SCROLL_NEVER
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        with(settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            allowFileAccess = true
            mediaPlaybackRequiresUserGesture = false
            // Together with multiple-window support, this lets pages ask for new windows, which
            // reach the chrome client set for each tab.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
        }
        // Low-memory devices render in software and the others in hardware.
        setLayerType(if (useSoftwareRendering()) View.LAYER_TYPE_SOFTWARE else View.LAYER_TYPE_HARDWARE, null)
    }

    /** Joins a tab's WebView to the activity: its clients, download handling and the page bridges. */
    fun setupTabWebView(tab: BrowserTab) {
        val webView = tab.webView
        // One client is shared by every tab, so each callback looks up its tab by WebView.
        webView.webViewClient = pageClient
        webView.webChromeClient = BrowserChromeClient(tab, this)
        webView.setDownloadListener(DownloadHandler(tab, this))
        webView.setOnScrollChangeListener(ScrollTopListener(tab, this))
        webView.addJavascriptInterface(BlobDownloadBridge(this), "JaltanexBlobHandler")
        // This name is the one PLAYBACK_SCRIPT checks and calls; the bridge carries the tab id, so
        // reports can be tied to their tab.
        webView.addJavascriptInterface(PlaybackBridge(this, tab.id), "JaltanexPlayback")
        webView.addJavascriptInterface(DevToolsBridge(this, webView), "JaltanexDevTools")
        webView.addJavascriptInterface(VpnBridge(this, webView), "JaltanexVpn")
        webView.addJavascriptInterface(DownloadsBridge(this), "JaltanexDownloads")
        webView.addJavascriptInterface(SettingsBridge(this), "JaltanexSettings")
        webView.addJavascriptInterface(BookmarksBridge(this), "JaltanexBookmarks")
        webView.addJavascriptInterface(HistoryBridge(this), "JaltanexHistory")
        webView.addJavascriptInterface(VoiceSearchBridge(this), "JaltanexVoiceSearch")
    }

    fun activateTab(tab: BrowserTab) {
        currentTabId = tab.id
        // Compared by identity, so only the chosen tab's WebView is visible.
        for (t in tabs) t.webView.visibility = if (t === tab) View.VISIBLE else View.GONE
        showAddress(tab)
        // A tab with no stored state counts as at the top, so pull-to-refresh is allowed.
        swipeRefresh.webViewAtTop = pageAtTopStates[tab.id] ?: true
        swipeRefresh.canScrollUpProvider = CanScrollCallback(tab, 0)
        refreshTabBar()
    }

    fun closeTab(index: Int) {
        // The index must be valid; removeAt throws for one out of range.
        val tab = tabs.removeAt(index)
        tabBarLayout.removeView(tab.tabChipView)
        webContainer.removeView(tab.webView)
        pageAtTopStates.remove(tab.id)
        // Destroyed only after it is detached from the container and the state map.
        tab.webView.destroy()
        when {
            tabs.isEmpty() -> openTab(homeUrl())
            // The same position is kept, or the new last one: closing index 2 of three tabs leaves
            // two and picks min(2, 1) = 1, while closing index 0 picks the tab that was to its
            // right.
            tab.id == currentTabId -> activateTab(tabs[minOf(index, tabs.size - 1)])
            else -> refreshTabBar()
        }
    }

    fun refreshTabBar() {
        tabs.forEachIndexed { index, tab ->
            tab.tabChipView.isSelected = tab.id == currentTabId
            tab.tabChipView.findViewById<TextView>(R.id.tab_title).text = tab.title
            // Listeners capture the index, not the tab, so this must rerun after every change to
            // the list, as openTab and closeTab do.
            tab.tabChipView.setOnClickListener(TabClickListener(this, index, 0))
            tab.tabChipView.findViewById<View>(R.id.tab_close).setOnClickListener(TabClickListener(this, index, 1))
        }
    }

    fun currentWebView(): WebView? = tabs.find { it.id == currentTabId }?.webView

    fun isLowMemoryDevice(): Boolean =
        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice || totalMemoryMb.value < 1500L

    fun useSoftwareRendering() = isLowMemoryDevice()

    /** The first SurfaceView or TextureView in a fullscreen video view, or null. */
    fun findVideoView(view: View): View? {
        if (view is SurfaceView || view is TextureView) return view
        // Depth-first, in child order, so the first match in layout order wins.
        if (view is ViewGroup) for (i in 0 until view.childCount) findVideoView(view.getChildAt(i))?.let { return it }
        return null
    }

    // ── Address bar ──

    private fun showAddress(tab: BrowserTab) {
        // Text the user is editing is not overwritten, and the home page shows an empty field.
        if (!addressInput.hasFocus()) addressInput.setText(if (tab.url == homeUrl()) "" else tab.url)
        // The dot is selected only for https URLs.
        securityDot.isSelected = tab.url.startsWith("https://")
    }

    /** Loads text with a scheme, or that looks like a host, as a URL; searches for anything else. */
    fun navigateTo(text: String) {
        val input = text.trim()
        if (input.isEmpty()) return
        val url = when {
            input.contains("://") || input.startsWith("about:") || input.startsWith("data:") || input.startsWith("javascript:") -> input
            input.contains('.') && !input.contains(' ') -> "https://$input"
            else -> searchUrl(input)
        }
        suggestionsList.visibility = View.GONE
        // Clearing focus lets later page events write the URL into the field again, because
        // showAddress skips it only while it has focus.
        addressInput.clearFocus()
        hideKeyboard(addressInput)
        // Nothing loads if no tab is current.
        currentWebView()?.loadUrl(url)
    }

    fun searchUrl(query: String): String {
        // Form-encoded, so "a b&c" becomes "a+b%26c".
        val q = URLEncoder.encode(query, "UTF-8")
        // An unset key or any unlisted value falls back to Google.
        return when (prefs().getString("search-engine", "google")) {
            "duckduckgo" -> "https://duckduckgo.com/?q=$q"
            "bing" -> "https://www.bing.com/search?q=$q"
            "brave" -> "https://search.brave.com/search?q=$q"
            "ecosia" -> "https://www.ecosia.org/search?q=$q"
            else -> "https://www.google.com/search?q=$q"
        }
    }

    /** History entries whose title or URL holds the query, newest first, then the query as a search. */
    fun updateSuggestions(query: String) {
        if (query.isEmpty()) {
            suggestionsList.visibility = View.GONE
            return
        }
        // At most five matches, case-insensitive on title or URL, newest first; entries without a
        // URL field are dropped.
        val history = (prefs().getStringSet("history", emptySet()) ?: emptySet())
            .sortedByDescending { timestampOf(it) }.map { it.split("|||") }
            .filter { it.size >= 2 && (it[0].contains(query, true) || it[1].contains(query, true)) }
            .take(5).map { SuggestionItem(it[0].ifEmpty { it[1] }, it[1], it[1], true) }
        // The typed query is always the last item, with an empty URL and the flag false, which
        // sets it apart from the history rows.
        suggestionsList.adapter = SuggestionAdapter(this, history + SuggestionItem(query, query, "", false))
        suggestionsList.visibility = View.VISIBLE
    }

    fun closeFindBar() {
        findInPageBar.visibility = View.GONE
        // Emptying the field lets the find-field text watcher see a cleared query.
        findInput.setText("")
        currentWebView()?.clearMatches()
        hideKeyboard(findInput)
    }

    private fun hideKeyboard(view: View) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    // ── Page events ──

    private val pageClient = object : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            // Requests without a host, such as data: URLs, are never blocked.
            val host = request.url.host ?: return null
            // "ads.doubleclick.net" matches through the ".doubleclick.net" suffix, but
            // "notdoubleclick.net" does not; nothing is blocked while adBlockEnabled is false.
            if (!adBlockEnabled || AD_HOSTS.none { host == it || host.endsWith(".$it") }) return null
            // An empty body in place of the real response.
            return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Events from a WebView that is no longer in tabs are ignored.
            val tab = tabs.find { it.webView == view } ?: return
            tab.url = url
            tab.isLoading = true
            if (tab.id == currentTabId) showAddress(tab)
        }

        override fun onPageFinished(view: WebView, url: String) {
            val tab = tabs.find { it.webView == view } ?: return
            tab.url = url
            tab.isLoading = false
            if (tab.id == currentTabId) showAddress(tab)
            // Private tabs leave no history; a page without a title is recorded under its URL.
            if (!tab.isPrivate) recordHistory(view.title ?: url, url)
            // Injected on every finished load; the flag the script sets on window keeps a document
            // from getting its listeners twice.
            view.evaluateJavascript(PLAYBACK_SCRIPT, null)
        }

        override fun onScaleChanged(view: WebView, oldScale: Float, newScale: Float) {
            val tab = tabs.find { it.webView == view } ?: return
            // 0 means no base yet, so the scale before the first change counts as 100%.
            if (tab.baseScale == 0f) tab.baseScale = oldScale
            // With a base of 2.0 and a new scale of 3.0 this gives 150; the value is kept on the
            // tab even when it is not shown.
            tab.zoomPercent = (newScale / tab.baseScale * 100).roundToInt()
            // Only the current tab's zoom is posted to the UI, with the percentage as the task's
            // value.
            if (tab.id == currentTabId) handler.post(app.ui.UiTask(this@MainActivity, tab.zoomPercent, 1))
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Recovery is posted to run after the callback returns, and it gets whether the
            // renderer crashed.
            handler.post(TabRecoveryTask(this@MainActivity, detail.didCrash(), view))
            // Returning true tells the WebView that the app handled the lost renderer, so the app
            // is not ended for it.
            return true
        }
    }

    /** Stores a visit as title|||url|||timestamp, dropping the older entry of the same URL. */
    private fun recordHistory(title: String, url: String) {
        // Only http and https pages are recorded, so asset and data pages stay out of history.
        if (!url.startsWith("http://") && !url.startsWith("https://")) return
        // The delimiter is removed from titles, so each entry still splits into exactly three
        // fields.
        val cleanTitle = title.replace("|||", " ")
        // Edited on a copy, because the set returned by getStringSet must not be changed in place.
        val history = (prefs().getStringSet("history", emptySet()) ?: emptySet()).toMutableSet()
        // Entries that DelimitedMatchFilter selects for this title and URL are removed before the
        // new entry is added.
        history.removeAll(DelimitedMatchFilter(cleanTitle, url))
        history.add("$cleanTitle|||$url|||${System.currentTimeMillis()}")
        prefs().edit().putStringSet("history", history).apply()
    }

    // ── Menus and sheets ──

    private fun showToolsMenu() {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.menu_tools, null)
        dialog.setContentView(view)
        // A view's index is its MenuActionListener code, so toolReload is 0 and toolDownloads is
        // 8.
        listOf(R.id.toolReload, R.id.toolBookmarks, R.id.toolHistory, R.id.toolAddBookmark, R.id.toolSettings, R.id.toolFind,
            R.id.toolPrivateStart, R.id.toolDevTools, R.id.toolDownloads)
            .forEachIndexed { code, id -> view.findViewById<View>(id).setOnClickListener(MenuActionListener(dialog, this, code)) }
        dialog.setOnShowListener(BottomSheetShowListener(dialog))
        dialog.show()
    }

    fun showBookmarks() = showLists(false)

    fun showHistory() = showLists(true)

    private fun showLists(history: Boolean) {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_lists, null)
        dialog.setContentView(view)
        val list = view.findViewById<LinearLayout>(R.id.entryList)
        val bookmarksTab = view.findViewById<TextView>(R.id.tabBookmarks)
        val historyTab = view.findViewById<TextView>(R.id.tabHistory)
        // One mutable holder shared by both tab listeners and the row listeners, so all of them
        // see which list is showing.
        val listType = ListTypeRef("bookmarks")
        bookmarksTab.setOnClickListener(TabSwitchListener(listType, bookmarksTab, this, historyTab, view, list, dialog, 0))
        historyTab.setOnClickListener(TabSwitchListener(listType, historyTab, this, bookmarksTab, view, list, dialog, 1))
        view.findViewById<View>(R.id.clearToday).setOnClickListener(HistoryClearClickListener(this, list, dialog))
        view.findViewById<View>(R.id.clearAll).setOnClickListener(ClickAction(this, list, 0))
        (if (history) historyTab else bookmarksTab).performClick()
        dialog.show()
    }

    fun showSettings() {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_settings, null)
        dialog.setContentView(view)
        // The index is the engine code passed to SearchEngineClickListener, in this order, with
        // Google as 0.
        listOf(R.id.engineGoogle, R.id.engineDuckDuckGo, R.id.engineBing, R.id.engineBrave, R.id.engineEcosia)
            .forEachIndexed { index, id -> view.findViewById<View>(id).setOnClickListener(SearchEngineClickListener(prefs(), this, dialog, index)) }
        dialog.show()
    }

    fun setNightMode(enabled: Boolean) {
        // Saved first, so nightMode and the next onCreate agree with the mode applied here.
        prefs().edit().putBoolean("night_mode", enabled).apply()
        AppCompatDelegate.setDefaultNightMode(if (enabled) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
    }

    /** A sheet was closed: the toolbar and the tab strip show the current tab again. */
    fun onDialogDismissed() {
        // Does nothing if the current id matches no tab.
        tabs.find { it.id == currentTabId }?.let { activateTab(it) }
    }

    /** Voice search: Android's speech recognizer, whose first result is navigated to. */
    fun startVoiceSearch() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // No activity can handle speech recognition, so nothing is launched.
        if (intent.resolveActivity(packageManager) == null) {
            Toast.makeText(this, "Voice search is not available on this device", Toast.LENGTH_SHORT).show()
            return
        }
        startActivityForResult(intent, VOICE_SEARCH_REQUEST)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val heard = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // Only this request's successful result with at least one phrase is used, and it goes
        // through the same URL-or-search rule as typed text.
        if (requestCode == VOICE_SEARCH_REQUEST && resultCode == RESULT_OK && heard != null) navigateTo(heard)
    }

    // ── Downloads ──

    /** Lists the downloads in the panel, shows it unless the user closed it, and refreshes downloads pages. */
    fun refreshDownloads() {
        // Marks that a download reached the UI, for whichever code reads this flag.
        downloadHandled = true
        val manager = DownloadManager.instance
        // Copied while holding the list's lock, so other threads can't change it during the loop
        // below.
        val items = synchronized(manager.items) { manager.items.toList() }
        downloadsList.removeAllViews()
        for (item in items) {
            val row = layoutInflater.inflate(R.layout.item_download, downloadsList, false)
            row.findViewById<TextView>(R.id.download_name).text = item.fileName
            row.findViewById<TextView>(R.id.download_status).text = DownloadManager.buildStatusText(item)
            row.findViewById<View>(R.id.download_cancel).setOnClickListener(DownloadActionClickListener(this, item, 0))
            row.findViewById<View>(R.id.download_remove).setOnClickListener(DownloadActionClickListener(this, item, 1))
            row.findViewById<View>(R.id.download_open).setOnClickListener(DownloadActionClickListener(item, this))
            downloadsList.addView(row)
        }
        // Hidden when there is nothing to list or after the user closed it.
        downloadsPanel.visibility = if (items.isNotEmpty() && !downloadsPanelClosed) View.VISIBLE else View.GONE
        // Pages ending in downloads.html re-render only if they define renderDownloads.
        for (tab in tabs) if (tab.url.endsWith("downloads.html")) tab.webView.evaluateJavascript("if (window.renderDownloads) renderDownloads()", null)
    }

    /** Saves a data: URL (base64 or percent-encoded) to Downloads under a name from its MIME type. */
    fun handleDataUrlDownload(url: String) {
        try {
            // For "data:image/png;base64,..." the header is "image/png;base64", so the MIME type
            // is image/png and the payload is decoded as base64.
            val header = url.substringAfter("data:").substringBefore(",")
            val payload = url.substringAfter(",")
            // "data:,abc" has an empty header, so the type is text/plain and the payload is
            // percent-decoded.
            val mimeType = header.substringBefore(";").ifEmpty { "text/plain" }
            val bytes = if (header.endsWith(";base64")) Base64.decode(payload, Base64.DEFAULT) else Uri.decode(payload).toByteArray()
            // Types with no known extension are saved as .bin.
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "bin"
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
            // The millisecond timestamp gives each save its own name.
            val file = File(dir, "download_${System.currentTimeMillis()}.$extension")
            file.writeBytes(bytes)
            Toast.makeText(this, "Saved to Downloads: ${file.name}", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Download failed: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // ── VPN ──

    /** Clears the proxy override; its callback tears down the toast, ticker and notification. */
    fun disconnectVpn() {
        // State is cleared before the proxy call, so it is off even while the asynchronous clear
        // is still pending.
        vpnEnabled = false
        activeProxy = null
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            // ThreadDispatcher(1) is the executor that runs UiTask code 7 once the override is
            // cleared.
            ProxyController.getInstance().clearProxyOverride(ThreadDispatcher(1), UiTask(this, 7))
        } else {
            // Without proxy-override support the same task runs at once on the calling thread.
            UiTask(this, 7).run()
        }
    }

    // ── Session and intents ──

    fun restoreTabs(saved: JSONArray) {
        // The home tabs are taken before restoring, so they can be closed afterwards.
        val startTabs = tabs.filter { it.url == homeUrl() }
        for (i in 0 until saved.length()) {
            val entry = saved.optJSONObject(i) ?: continue
            val url = entry.optString("url")
            // Entries with no URL are skipped; the title defaults to the URL.
            if (url.isNotEmpty()) openTab(url).title = entry.optString("title", url)
        }
        // Each home tab closes only while another tab remains, and indexOf is read again each time
        // because closing shifts positions; if nothing was restored, the single home tab stays.
        for (tab in startTabs) if (tabs.size > 1) closeTab(tabs.indexOf(tab))
        // Rebuilds the chips so their titles show the restored titles set above.
        refreshTabBar()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        when (intent?.action) {
            // Only http and https links from outside open a tab.
            Intent.ACTION_VIEW -> intent.dataString?.takeIf { it.startsWith("http://") || it.startsWith("https://") }?.let { openTab(it) }
            "com.jaltanex.browser.action.OPEN_MEDIA_TAB" ->
                tabs.find { it.id == intent.getIntExtra("extra_tab_id", -1) }?.let { runOnUiThread(BridgeUiAction(4, this, it)) }
        }
    }

    /** Saves the open tabs, private ones left out, unless the restore prompt still waits for an answer. */
    override fun onStop() {
        super.onStop()
        // Saving now would overwrite the stored session before the user has chosen whether to
        // restore it.
        if (restorePromptShowing) return
        val saved = JSONArray()
        for (tab in tabs) if (!tab.isPrivate) saved.put(JSONObject().put("url", tab.url).put("title", tab.title))
        // Every stop replaces the whole saved list.
        prefs().edit().putString("saved_tabs", saved.toString()).apply()
    }

    override fun onDestroy() {
        unregisterReceiver(mediaReceiver)
        unregisterReceiver(vpnReceiver)
        // A null token removes every pending callback and message, so none runs on the destroyed
        // activity.
        handler.removeCallbacksAndMessages(null)
        for (tab in tabs) tab.webView.destroy()
        // Cleared only if it still points here, so a newer instance's reference is kept.
        if (instanceRef?.get() === this) instanceRef = null
        super.onDestroy()
    }
}
