/*
 * Exposes the bookmark set stored in the "jaltanex_browser" shared preferences to page JavaScript
 * as JSON. Each bookmark is stored as one string made of the title and url joined by "|||".
 * getBookmarksJson splits these strings into {title, url} objects, and saveBookmarksJson joins
 * them back and replaces the whole stored set.
 */
package app.bridge

import android.content.Context
import android.webkit.JavascriptInterface
import com.jaltanex.browser.MainActivity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * JavaScript interface that reads and saves bookmarks as JSON.
 */
class BookmarksBridge(val activity: MainActivity) {

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getBookmarksJson(): String {
        val prefs = activity.getSharedPreferences("jaltanex_browser", Context.MODE_PRIVATE)
        val set = prefs.getStringSet("bookmarks", emptySet()) ?: emptySet()
        // The array follows the string set's iteration order, which need not match the order in
        // which bookmarks were saved.
        val arr = JSONArray()
        for (s in set) {
            val parts = s.split("|||")
            // Entries with fewer than two parts are skipped, and parts after the second are
            // dropped.
            if (parts.size >= 2) {
                val obj = JSONObject()
                obj.put("title", parts[0])
                obj.put("url", parts[1])
                arr.put(obj)
            }
        }
        return arr.toString()
    }

    @JavascriptInterface
    fun saveBookmarksJson(jsonStr: String) {
        // Malformed JSON or a non-object item throws into the empty catch before apply, so nothing
        // is saved.
        try {
            val arr = JSONArray(jsonStr)
            // LinkedHashSet drops duplicate title/url pairs; items whose url is empty are left
            // out.
            val set = LinkedHashSet<String>()
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                val title = item.optString("title", "")
                val url = item.optString("url", "")
                if (url.isNotEmpty()) {
                    set.add("$title|||$url")
                }
            }
            activity.getSharedPreferences("jaltanex_browser", Context.MODE_PRIVATE)
                .edit().putStringSet("bookmarks", set).apply()
        } catch (e: Exception) {
        }
    }
}
