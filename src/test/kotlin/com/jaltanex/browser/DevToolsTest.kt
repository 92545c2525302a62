/*
 * Checks the DevTools tab: opening it from the tools menu, the bridge it exposes under the name
 * JaltanexDevTools, and what that bridge does to the tab it inspects. openDevTools gives a page
 * tab a title, opens DevTools and returns both tabs. Each test then calls bridge methods and reads
 * back the scripts evaluated in either tab. Only the tab opened as DevTools acts through the
 * bridge, and calls made from the page tab leave no script behind.
 */
package com.jaltanex.browser

import app.bridge.DevToolsBridge
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class DevToolsTest {

    /** A page tab titled "Example", inspected through the tools menu's DevTools entry. */
    private fun openDevTools(activity: MainActivity, url: String = "https://example.com/"): Pair<BrowserTab, BrowserTab> {
        val page = activity.openTab(url)
        shadowOf(page.webView).webChromeClient.onReceivedTitle(page.webView, "Example")
        // DevTools opens as a new current tab, so currentTab is read after this call.
        activity.tools(R.id.toolDevTools)
        return page to activity.currentTab
    }

    private fun devTools(tab: BrowserTab) = bridge<DevToolsBridge>(tab, "JaltanexDevTools")

    @Test
    fun devToolsOpensInANewTabNamedAfterThePage() {
        val activity = launch()
        val (page, tools) = openDevTools(activity)
        // The title is the page title with "DevTools - " in front. The page is a bundled asset,
        // and the inspected tab id is that of the page.
        assertEquals("DevTools - Example", tools.title)
        assertEquals("file:///android_asset/devtools.html", loadedUrl(tools))
        assertEquals(page.id, activity.inspectedTabId)
    }

    @Test
    fun requestInfoReportsTheInspectedPage() {
        val activity = launch()
        val (page, tools) = openDevTools(activity)
        devTools(tools).requestInfo()
        // The expected script passes the URL, the title and the user agent, each as a JSON string
        // literal, separated by commas.
        val info = listOf("https://example.com/", page.webView.title, page.webView.settings.userAgentString)
        assertEquals("updatePageInfo(${info.joinToString(", ") { JSONObject.quote(it) }})", lastScript(tools))
    }

    @Test
    fun scriptsAndStylesRunInTheInspectedTab() {
        val activity = launch()
        val (page, tools) = openDevTools(activity)
        // Scripts run verbatim in the inspected page, and nothing runs in the tools tab.
        devTools(tools).executeJs("1+1")
        assertEquals("1+1", lastScript(page))
        assertNull(lastScript(tools))

        devTools(tools).applyCss("body{color:red}")
        // The CSS is embedded as a quoted JS string and assigned to the textContent of a style
        // element.
        assertTrue(lastScript(page)!!.contains("style.textContent = \"body{color:red}\""))
    }

    @Test
    fun setViewportAppliesAPresetWidthAndResetsOtherwise() {
        val activity = launch()
        val (page, tools) = openDevTools(activity)
        // A width-by-height preset writes that width into a viewport meta. "reset" reloads the
        // page once instead.
        devTools(tools).setViewport("1280x800")
        assertTrue(lastScript(page)!!.contains("width=1280,initial-scale=1.0"))
        devTools(tools).setViewport("reset")
        assertEquals(1, shadowOf(page.webView).reloadInvocations)
    }

    @Test
    fun aResourceThePageCannotReadIsFetchedNatively() {
        // A local server on a free port serves a single script file.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/app.js") { exchange ->
            val source = "console.log('served');".toByteArray()
            exchange.sendResponseHeaders(200, source.size.toLong())
            exchange.responseBody.use { it.write(source) }
        }
        server.start()
        try {
            val activity = launch()
            val (page, tools) = openDevTools(activity)
            devTools(tools).fetchResourceContent("http://127.0.0.1:${server.address.port}/app.js")
            // evaluateJavascript results come back JSON-encoded, which is why the sentinel is
            // quoted. Answering the page's read with it makes the app fetch the URL itself, and
            // since that happens asynchronously the loop polls for up to ten seconds for the
            // source viewer update.
            shadowOf(page.webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"__JALTANEX_NEED_NATIVE_FETCH__\"")
            val deadline = System.currentTimeMillis() + 10_000
            while (lastScript(tools)?.startsWith("updateSourceViewer") != true && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                idle()
            }
            // The served text arrives as a single JSON-quoted argument.
            assertEquals("updateSourceViewer(\"console.log('served');\")", lastScript(tools))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun theBridgeOnAnyOtherPageRefuses() {
        val activity = launch()
        val (page, _) = openDevTools(activity)
        // The bridge of the inspected page itself is refused, so neither call evaluates anything.
        devTools(page).executeJs("1+1")
        devTools(page).requestInfo()
        assertNull(lastScript(page))
    }
}
