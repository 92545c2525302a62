/*
 * Records in the swipe-refresh layout's webViewAtTop flag whether the current tab's WebView is
 * scrolled to the very top, and ignores scrolls from background tabs.
 */
package app.bridge

import android.view.View
import com.jaltanex.browser.BrowserTab
import com.jaltanex.browser.MainActivity

class ScrollTopListener(private val tab: BrowserTab, private val activity: MainActivity) : View.OnScrollChangeListener {
    override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        if (tab.id == activity.currentTabId) {
            activity.swipeRefresh.webViewAtTop = scrollY == 0
        }
    }
}
