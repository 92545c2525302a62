package com.jaltanex.browser

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun startsOnTheStartPageInOneTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(1, activity.tabs.size)
        assertEquals(activity.homeUrl(), shadowOf(activity.currentWebView()).lastLoadedUrl)
        assertEquals(View.GONE, activity.splashOverlay.visibility)
    }
}
