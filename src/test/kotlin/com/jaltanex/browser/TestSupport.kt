package com.jaltanex.browser

import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Builds the activity and drives it through create, start, resume and visible before returning it.
 */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * Runs every task queued on the main looper, so posted work has finished before assertions.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun prefs(): SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("jaltanex_browser", 0)

/**
 * Throws if no tab carries the current id.
 */
val MainActivity.currentTab: BrowserTab get() = tabs.first { it.id == currentTabId }

fun loadedUrl(tab: BrowserTab): String? = shadowOf(tab.webView).lastLoadedUrl

fun lastScript(tab: BrowserTab): String? = shadowOf(tab.webView).lastEvaluatedJavascript

/**
 * The cast is unchecked: a wrong type surfaces only where the result is used, not here.
 */
@Suppress("UNCHECKED_CAST")
fun <T> bridge(tab: BrowserTab, name: String): T = shadowOf(tab.webView).getJavascriptInterface(name) as T

/** A view of the sheet or dialog shown last. */
fun <T : View> dialogView(id: Int): T = ShadowDialog.getLatestDialog().findViewById(id)

/** Opens the main menu and taps an entry. */
fun MainActivity.menu(id: Int) {
    // The click opens the sheet; the lookup then reads the newest dialog, so no other dialog may
    // open in between.
    moreBtn.performClick()
    dialogView<View>(id).performClick()
    idle()
}

/** Opens the tools menu (long press on the menu button) and taps an entry. */
fun MainActivity.tools(id: Int) {
    moreBtn.performLongClick()
    dialogView<View>(id).performClick()
    idle()
}
