/*
 * Drives the activity's two menus through the helpers: menu() taps an entry in the sheet opened by
 * clicking the more button, and tools() taps one in the sheet opened by long-pressing it. Each
 * test checks an entry's effect on tabs, WebView settings, preferences or toasts. Bookmarks and
 * history live in prefs() as string sets whose fields are joined by "|||"; history also carries a
 * millisecond timestamp. Tests seed those sets before launch() and read them back afterwards. The
 * start-page bridges must return the same stored data as JSON.
 */
package com.jaltanex.browser

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import app.bridge.BookmarksBridge
import app.bridge.HistoryBridge
import app.bridge.SettingsBridge
import app.bridge.VoiceSearchBridge
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MenusTest {

    @Test
    fun mainMenuEntriesOpenTheirTabsAndQuit() {
        val activity = launch()
        val start = activity.currentTab
        activity.menu(R.id.menuNewTab)
        activity.menu(R.id.menuNewPrivateTab)
        assertTrue(activity.currentTab.isPrivate)
        val beforeHidden = activity.currentTabId
        activity.menu(R.id.menuNewHideTab)
        // A hidden tab opens without becoming current, so the current id stays the private tab's.
        assertEquals(beforeHidden, activity.currentTabId)
        activity.menu(R.id.menuNewVpnTab)
        assertEquals("file:///android_asset/vpn.html", loadedUrl(activity.currentTab))
        // The start tab plus the four opened here gives five tab bar children.
        assertEquals(5, activity.tabBarLayout.childCount)
        // Opening new tabs leaves the first tab on its start page.
        assertEquals(activity.homeUrl(), loadedUrl(start))

        activity.menu(R.id.menuQuit)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun desktopModeGivesTheTabADesktopUserAgentAndReloadsIt() {
        val activity = launch()
        val tab = activity.openTab("https://example.com/")
        activity.menu(R.id.desktopModeSwitch)
        assertTrue(tab.isDesktopMode)
        // The user agent must carry the X11 Linux marker, and exactly one reload must follow the
        // switch.
        assertTrue(tab.webView.settings.userAgentString.contains("X11; Linux"))
        assertEquals(1, shadowOf(tab.webView).reloadInvocations)
    }

    @Test
    fun nightModeAndAutoScrollSwitchesTakeEffect() {
        val activity = launch()
        activity.menu(R.id.nightModeSwitch)
        assertTrue(prefs().getBoolean("night_mode", false))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The default night mode is process-wide, so it is set back to follow-system before the
        // next check and later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

        activity.menu(R.id.autoScrollSwitch)
        assertTrue(activity.currentTab.isAutoScrolling)
        // Once the looper idles after auto-scroll starts, the current WebView has already moved to
        // scrollY 1.
        assertEquals(1, activity.currentTab.webView.scrollY)
    }

    @Test
    fun adBlockSwitchTurnsTheBlockerOnAndShowsItsState() {
        val activity = launch()
        // The switch with id zoomModeSwitch turns the ad blocker on, as the toast and
        // adBlockEnabled show.
        activity.menu(R.id.zoomModeSwitch)
        assertEquals("Ad Blocker ON", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.adBlockEnabled)
        activity.moreBtn.performClick()
        // The reopened menu must show the blocker's switch as checked, and pull-to-refresh must be
        // suppressed along with it.
        assertTrue(dialogView<SwitchCompat>(R.id.zoomModeSwitch).isChecked)
        assertTrue(activity.swipeRefresh.suppressRefresh)
    }

    @Test
    fun addBookmarkStoresAPageOnce() {
        val activity = launch()
        val tab = activity.openTab("https://example.com/")
        tab.title = "Example"
        activity.tools(R.id.toolAddBookmark)
        assertEquals("Added to Bookmarks", ShadowToast.getTextOfLatestToast())
        activity.tools(R.id.toolAddBookmark)
        assertEquals("Already bookmarked!", ShadowToast.getTextOfLatestToast())
        // The second add stores nothing new: one entry remains, with title and URL joined by
        // "|||".
        assertEquals(setOf("Example|||https://example.com/"), prefs().getStringSet("bookmarks", null))

        activity.activateTab(activity.tabs[0])
        activity.tools(R.id.toolAddBookmark)
        // The asset start page is refused.
        assertEquals("Cannot bookmark start page", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bookmarksSheetListsAnEntryAndItsRemoveControlDeletesIt() {
        prefs().edit().putStringSet("bookmarks", setOf("Example|||https://example.com/")).commit()
        val activity = launch()
        activity.tools(R.id.toolBookmarks)
        val list = dialogView<LinearLayout>(R.id.entryList)
        assertEquals("https://example.com/", list.getChildAt(0).findViewById<TextView>(R.id.entry_url).text.toString())

        list.getChildAt(0).findViewById<View>(R.id.entry_remove).performClick()
        // Removing the last entry leaves an empty set rather than deleting the key, and the list
        // then shows a single "No items found" text view.
        assertTrue(prefs().getStringSet("bookmarks", null)!!.isEmpty())
        assertEquals("No items found", (list.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun historyEntryOpensInTheCurrentTab() {
        prefs().edit().putStringSet("history", setOf("Example|||https://example.com/|||1")).commit()
        val activity = launch()
        activity.menu(R.id.menu_history)
        // Tapping a history row loads its URL in the current tab.
        dialogView<LinearLayout>(R.id.entryList).getChildAt(0).performClick()
        assertEquals("https://example.com/", loadedUrl(activity.currentTab))
    }

    @Test
    fun clearTodayKeepsOlderHistory() {
        val now = System.currentTimeMillis()
        // 24 * 60 * 60 * 1000 = 86,400,000 ms before now, so only the first entry counts as today.
        val yesterday = now - 24 * 60 * 60 * 1000L
        prefs().edit().putStringSet("history", setOf("Today|||https://today.example/|||$now", "Old|||https://old.example/|||$yesterday")).commit()
        val activity = launch()
        activity.tools(R.id.toolHistory)
        dialogView<View>(R.id.clearToday).performClick()
        // Lets the clear finish before the stored set is read back.
        idle()
        assertEquals(setOf("Old|||https://old.example/|||$yesterday"), prefs().getStringSet("history", null))

        dialogView<View>(R.id.clearAll).performClick()
        // Clear all removes the key itself, not just its entries.
        assertFalse(prefs().contains("history"))
    }

    @Test
    fun choosingASearchEngineStoresIt() {
        val activity = launch()
        activity.tools(R.id.toolSettings)
        dialogView<View>(R.id.engineDuckDuckGo).performClick()
        // The engine is stored under "search-engine" as a lowercase id, while the toast shows its
        // display name.
        assertEquals("duckduckgo", prefs().getString("search-engine", null))
        assertEquals("Search engine: DuckDuckGo", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startPageBridgesReturnTheStoredData() {
        prefs().edit().putStringSet("bookmarks", setOf("Example|||https://example.com/"))
            .putStringSet("history", setOf("Org|||https://example.org/|||1234"))
            .putString("search-engine", "brave").commit()
        val activity = launch()
        val home = activity.currentTab

        // Each start-page bridge returns a JSON string built from the keys seeded above; the
        // history timestamp comes back as a number.
        val bookmarks = JSONArray(bridge<BookmarksBridge>(home, "JaltanexBookmarks").getBookmarksJson())
        assertEquals("https://example.com/", bookmarks.getJSONObject(0).getString("url"))
        val history = JSONArray(bridge<HistoryBridge>(home, "JaltanexHistory").getHistoryJson())
        assertEquals(1234L, history.getJSONObject(0).getLong("timestamp"))
        val settings = JSONObject(bridge<SettingsBridge>(home, "JaltanexSettings").getSettingsJson())
        assertEquals("brave", settings.getString("searchEngine"))
    }

    @Test
    fun voiceSearchWithoutARecognizerSaysSo() {
        val activity = launch()
        // With no speech recognizer in the test environment, the bridge answers with a toast.
        bridge<VoiceSearchBridge>(activity.currentTab, "JaltanexVoiceSearch").startVoiceSearch()
        assertEquals("Voice search is not available on this device", ShadowToast.getTextOfLatestToast())
    }
}
