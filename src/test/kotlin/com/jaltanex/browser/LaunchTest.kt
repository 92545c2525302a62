/*
 * Launches the main activity under Robolectric and checks its start-up path. With nothing saved,
 * it opens one tab on the start page and shows no prompt. A tab list under "saved_tabs" brings up
 * a restore dialog: its positive button reopens the tabs, and its negative button deletes the
 * entry. Tests seed preferences before launch(), since the session is read during setup.
 */
package com.jaltanex.browser

import android.content.DialogInterface
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    /**
     * Two entries of url and title, in the JSON shape that restore reads back; the second title is
     * checked after restoring.
     */
    private val twoPages = """[{"url":"https://example.com/","title":"Example"},{"url":"https://example.org/","title":"Org"}]"""

    @Test
    fun startsOnTheStartPageInOneTab() {
        val activity = launch()
        assertEquals(1, activity.tabs.size)
        assertEquals(activity.homeUrl(), loadedUrl(activity.currentTab))
        assertEquals(View.GONE, activity.splashOverlay.visibility)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun restoreOpensTheSavedTabs() {
        prefs().edit().putString("saved_tabs", twoPages).commit()
        val activity = launch()
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(prompt.isShowing)
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Drains the main looper so the tabs the restore posts exist before the assertions.
        idle()

        assertEquals(listOf("https://example.com/", "https://example.org/"), activity.tabs.map { loadedUrl(it) })
        assertEquals("Org", activity.tabs[1].title)
    }

    @Test
    fun discardDropsTheSavedSession() {
        prefs().edit().putString("saved_tabs", twoPages).commit()
        val activity = launch()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(prefs().contains("saved_tabs"))
        assertEquals(1, activity.tabs.size)
    }

    @Test
    fun aSessionOfOnlyTheStartPageIsNotOfferedAndIsCleared() {
        // A list holding only the asset start page counts as nothing to restore: no dialog appears
        // and the key is removed.
        prefs().edit().putString("saved_tabs", """[{"url":"file:///android_asset/home.html","title":"Start"}]""").commit()
        launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(prefs().contains("saved_tabs"))
    }

    @Test
    fun anUncaughtExceptionLeavesItsStackTraceInLastCrash() {
        val activity = launch()
        val thread = Thread { throw IllegalStateException("boom in background") }
        thread.start()
        // join() ensures the thread has died, and the crash file has been written, before it is
        // read.
        thread.join()
        val crash = File(activity.filesDir, "last_crash.txt").readText()
        assertTrue(crash.contains("IllegalStateException: boom in background"))
    }
}
