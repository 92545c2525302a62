/*
 * Runs real downloads against a local HttpServer whose paths each behave differently. The ranged,
 * resumed, fallback and plain routes of the download manager can then be checked byte for byte
 * against a seeded random body. setUp starts the server, gives the active network a Wi-Fi
 * transport, empties the shared DownloadManager.instance list and points external storage at a
 * temporary folder, all before launching the activity. Downloads start through the current tab's
 * download listener and finish on other threads. awaitEnd polls each item until it reaches
 * Completed, Failed or Cancelled.
 */
package com.jaltanex.browser

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.view.View
import app.bridge.BlobDownloadBridge
import app.bridge.DownloadItem
import app.bridge.DownloadManager
import app.bridge.DownloadsBridge
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /**
     * The seed gives every run the same bytes. 3 MiB plus 7 is not a multiple of 8, so eight parts
     * cannot all be the same size.
     */
    private val body = Random(7).nextBytes(3 * 1024 * 1024 + 7)
    /**
     * Counts only requests whose Range header was honoured.
     */
    private val rangeRequests = AtomicInteger()
    /**
     * Holds range end offsets already cut short on /short/ paths. add returns false on a repeat,
     * so each range is cut only on its first request.
     */
    private val cutRanges = ConcurrentHashMap.newKeySet<Int>()
    private lateinit var server: HttpServer
    private lateinit var activity: MainActivity
    /**
     * The manager is a shared singleton, so its items outlive a test unless setUp clears them.
     */
    private val manager = DownloadManager.instance
    /**
     * This is evaluated on each read, so it follows the storage folder set in setUp.
     */
    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    @Before
    fun setUp() {
        // Port 0 takes any free port, and url() reads the bound one.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { serve(it) }
        // A pool of twenty threads lets parallel range connections and the slow replies be served
        // at the same time.
        server.executor = Executors.newFixedThreadPool(20)
        server.start()
        // The active network is given a Wi-Fi transport before any download starts.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        // The list is cleared while holding its own monitor.
        synchronized(manager.items) { manager.items.clear() }
        // As on a device, the public Downloads folder lies in the external storage root.
        val storage = Files.createTempDirectory("storage")
        ShadowEnvironment.setExternalStorageDirectory(storage)
        ShadowEnvironment.setExternalStoragePublicDirectory(storage)
        // The activity is launched last, once the network and storage are in place.
        activity = launch()
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * /ranged/ paths take byte ranges; /short/ ones end the first reply for each range halfway;
     * /ignoring/ ones say they take ranges but send the whole body; /stalling/ ones refuse the first
     * range and trickle the last. /slow/ paths trickle; a HEAD gets the length only.
     */
    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        var from = 0
        var to = body.size - 1
        var code = 200
        // Only these four kinds advertise Accept-Ranges. /plain/ and /slow/ never do, so
        // rangeRequests stays 0 for them.
        if (path.matches(Regex("/(ranged|short|ignoring|stalling)/.*"))) {
            exchange.responseHeaders.add("Accept-Ranges", "bytes")
            // /ignoring/ drops the Range header, so it replies 200 with the whole body and is not
            // counted.
            exchange.requestHeaders.getFirst("Range")?.takeUnless { path.startsWith("/ignoring/") }?.let { range ->
                rangeRequests.incrementAndGet()
                // "bytes=a-b" gives from a and to b, inclusive. An open end such as "bytes=100-"
                // runs to the last byte.
                val (start, end) = range.removePrefix("bytes=").split("-")
                from = start.toInt()
                to = if (end.isEmpty()) body.size - 1 else end.toInt()
                code = 206
            }
        }
        // The range is inclusive, so "bytes=0-99" gives a length of 100.
        val length = to - from + 1
        try {
            if (exchange.requestMethod == "HEAD") {
                exchange.responseHeaders.add("Content-Length", "$length")
                // A length of -1 sends the headers with no body, so a HEAD request learns the
                // length alone.
                exchange.sendResponseHeaders(code, -1)
            } else if (path.startsWith("/short/") && code == 206 && cutRanges.add(to)) {
                // A clean end of a chunked reply, halfway through the range.
                exchange.sendResponseHeaders(code, 0)
                // Half the range, rounded down, is written. A later request for the same range end
                // fails the cutRanges check and gets the full reply.
                exchange.responseBody.use { it.write(body, from, length / 2) }
            } else if (path.startsWith("/stalling/") && code == 206 && from == 0) {
                // Any range that starts at byte 0 gets 503 every time, not just once.
                exchange.sendResponseHeaders(503, -1)
            } else if (path.startsWith("/stalling/") && code == 206 && to == body.size - 1) {
                // The last range promises its full length but sends at most 3000 bytes, one every
                // 100 ms. That is about five minutes of trickle before the stream closes short.
                exchange.sendResponseHeaders(code, length.toLong())
                exchange.responseBody.use { out ->
                    for (offset in from until minOf(to, from + 3000)) {
                        out.write(body, offset, 1)
                        out.flush()
                        Thread.sleep(100)
                    }
                }
            } else {
                exchange.sendResponseHeaders(code, length.toLong())
                exchange.responseBody.use { out ->
                    if (path.startsWith("/slow/")) {
                        // 16 KiB steps give 193 writes for the body, the last being the 7 leftover
                        // bytes. With a 50 ms pause after each, a full body takes nearly ten
                        // seconds.
                        for (offset in from..to step 16384) {
                            out.write(body, offset, minOf(16384, to - offset + 1))
                            out.flush()
                            Thread.sleep(50)
                        }
                    } else {
                        out.write(body, from, length)
                    }
                }
            }
        } catch (_: Exception) {
        } finally {
            // Each exchange is closed, whichever reply was sent.
            exchange.close()
        }
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * Fires the WebView's download listener as a page would, then takes the newest manager item.
     * The item must therefore be listed by the time the listener returns.
     */
    private fun startDownload(path: String, contentDisposition: String? = null, mimeType: String = "application/octet-stream"): DownloadItem {
        shadowOf(activity.currentTab.webView).downloadListener.onDownloadStart(url(path), "Test agent", contentDisposition, mimeType, 0)
        return manager.items.last()
    }

    private fun awaitEnd(item: DownloadItem, seconds: Long = 60) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        // Fails once the deadline passes, and calls idle() between polls.
        while (item.status != "Completed" && item.status != "Failed" && item.status != "Cancelled") {
            assertTrue("download still ${item.status}", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            idle()
        }
        // Allows a short pause and one more idle() after the end, before the caller asserts.
        Thread.sleep(50)
        idle()
    }

    @Test
    fun rangedDownloadComesInEightPartsAndMatchesByteForByte() {
        // Eight honoured range requests mean eight parts and no retried range. The completion
        // toast names the file after the last segment of the URL.
        val item = startDownload("/ranged/video.bin")
        awaitEnd(item)
        assertEquals("Completed", item.status)
        assertEquals(8, rangeRequests.get())
        assertArrayEquals(body, File(item.filePath).readBytes())
        assertEquals("Download complete: video.bin", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rangeWritersResumeAShortReplyAndRefuseAWholeBodyAtTheirOffset() {
        // The first reply for every range ends halfway, so each writer must request the rest and
        // still produce the exact body.
        val short = startDownload("/short/clip.bin")
        awaitEnd(short)
        assertEquals("Completed", short.status)
        assertArrayEquals(body, File(short.filePath).readBytes())

        // Each writer but the first is sent the whole body; only the first may write it, from byte 0.
        val whole = startDownload("/ignoring/film.bin")
        // Waits until the counted bytes reach the length, then half a second more, so any late
        // write at a wrong offset would show in the file.
        while (whole.downloadedBytes.get() < body.size) Thread.sleep(20)
        Thread.sleep(500)
        assertArrayEquals(body, File(whole.filePath).readBytes())
        // The cancel only ends the item, since awaitEnd accepts any terminal status.
        manager.cancel(activity, whole.id)
        awaitEnd(whole)
    }

    @Test
    fun aFailedRangeStopsTheOtherWritersBeforeTheSingleConnectionRetry() {
        // The first range is refused until its writer gives up, about three minutes on.
        val item = startDownload("/stalling/movie.bin")
        // Three hundred seconds leaves room for the refused first range and the single-connection
        // retry that follows it.
        awaitEnd(item, 300)
        assertEquals("Completed", item.status)
        // After completion the count must stay at the body length, with no bytes added later by
        // the writer still trickling the last range.
        Thread.sleep(500)
        assertEquals(body.size.toLong(), item.downloadedBytes.get())
        assertArrayEquals(body, File(item.filePath).readBytes())
    }

    @Test
    fun downloadWithoutRangesComesWholeAndASecondCopyIsNumbered() {
        // /plain/ never advertises ranges, so the file is fetched whole. A second file with the
        // same name gets (1) before the extension.
        val first = startDownload("/plain/report.txt")
        awaitEnd(first)
        val second = startDownload("/plain/report.txt")
        awaitEnd(second)
        assertEquals(0, rangeRequests.get())
        assertEquals("report(1).txt", second.fileName)
        assertArrayEquals(body, File(second.filePath).readBytes())

        // Two started together, before either worker has made its file, get names of their own.
        val third = startDownload("/plain/report.txt")
        val fourth = startDownload("/plain/report.txt")
        awaitEnd(third)
        awaitEnd(fourth)
        // The numbers follow start order: (2), then (3).
        assertEquals(listOf("report(2).txt", "report(3).txt"), listOf(third.fileName, fourth.fileName))
        assertArrayEquals(body, File(fourth.filePath).readBytes())
    }

    @Test
    fun namesComeFromContentDispositionOrTheMimeTypeWithoutFolders() {
        // Only the last segment of the Content-Disposition name is kept, so the file lands
        // directly in Downloads as notes.txt.
        val named = startDownload("/plain/x.bin", "attachment; filename=\"../private/notes.txt\"")
        awaitEnd(named)
        assertEquals(File(downloads, "notes.txt").path, named.filePath)
        // With no name in the URL or the header, the file is named download_ plus digits, with the
        // extension taken from text/plain.
        val unnamed = startDownload("/plain/", mimeType = "text/plain")
        awaitEnd(unnamed)
        assertTrue(unnamed.fileName.matches(Regex("download_\\d+\\.txt")))
    }

    @Test
    fun cancellingThroughTheReceiverMarksItCancelledAndDeletesThePartialFile() {
        val item = startDownload("/slow/big.bin")
        // Waits until some bytes have arrived, so the cancel hits a running download that has a
        // partial file.
        while (item.downloadedBytes.get() == 0L) Thread.sleep(10)
        // This is the action and extra that the receiver reads for a cancel.
        val cancel = Intent("com.jaltanex.browser.CANCEL_DOWNLOAD").putExtra("download_id", item.id)
        DownloadActionReceiver().onReceive(activity, cancel)
        awaitEnd(item)
        assertEquals("Cancelled", item.status)
        assertFalse(File(item.filePath).exists())
    }

    @Test
    fun dataAndBlobUrlsAreDecodedAndSaved() {
        // A blob URL with a web origin is read inside the page too, never fetched from the server.
        val blob = "blob:" + url("/plain/0f3c2a")
        // The item is not added to the manager. Instead, the evaluated script carries the blob URL
        // as a JSON string.
        shadowOf(activity.currentTab.webView).downloadListener.onDownloadStart(blob, "Test agent", null, "text/plain", 0)
        assertTrue(manager.items.isEmpty())
        assertTrue(lastScript(activity.currentTab)!!.contains(JSONObject.quote(blob)))

        // A data URL from the listener and one passed to the bridge are both decoded and saved as
        // .txt files, and their texts must be exactly the two expected strings.
        shadowOf(activity.currentTab.webView).downloadListener.onDownloadStart("data:text/plain;base64,SGVsbG8gZGF0YQ==", null, null, "text/plain", 0)
        bridge<BlobDownloadBridge>(activity.currentTab, "JaltanexBlobHandler").saveBlob("data:text/plain,Hello%20blob", "text/plain")
        idle()
        val saved = downloads.listFiles()!!.filter { it.name.endsWith(".txt") }.map { it.readText() }.toSet()
        assertEquals(setOf("Hello data", "Hello blob"), saved)
    }

    @Test
    fun panelListsDownloadsOpensThemAndRemovesThem() {
        val item = startDownload("/plain/song.mp3")
        awaitEnd(item)
        // The panel shows on its own once the download ends.
        assertEquals(View.VISIBLE, activity.downloadsPanel.visibility)
        val row = activity.findViewById<android.widget.LinearLayout>(R.id.downloadsList).getChildAt(0)
        assertTrue(row.findViewById<android.widget.TextView>(R.id.download_status).text.endsWith("Completed"))

        // Open starts an activity with a content URI from the app's FileProvider authority.
        row.findViewById<View>(R.id.download_open).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("com.jaltanex.browser.fileprovider", opened.data!!.authority)

        // Close and then a refresh must leave the panel hidden. The remove button on the row still
        // drops the item.
        activity.findViewById<View>(R.id.downloadsClose).performClick()
        activity.refreshDownloads()
        assertEquals(View.GONE, activity.downloadsPanel.visibility)
        row.findViewById<View>(R.id.download_remove).performClick()
        assertTrue(manager.items.isEmpty())
    }

    @Test
    fun downloadsPageReportsStatesAndClearsFinishedOnes() {
        val states = listOf("Completed", "Downloading", "Cancelled", "Failed")
        // Four items, one per status, are added directly with ids 100 to 103.
        states.forEachIndexed { i, status -> manager.items.add(DownloadItem(100 + i, "f$i", "u", "p", status = status)) }
        activity.tools(R.id.toolDownloads)
        val page = bridge<DownloadsBridge>(activity.currentTab, "JaltanexDownloads")
        val json = JSONArray(page.getDownloadsJson())
        // Failed is reported as cancelled, and Downloading as progress.
        assertEquals(listOf("completed", "progress", "cancelled", "cancelled"), (0 until json.length()).map { json.getJSONObject(it).getString("state") })

        // Clearing removes every finished item and leaves only the running one.
        page.clearDownloads()
        assertEquals(listOf("Downloading"), manager.items.map { it.status })
    }
}
