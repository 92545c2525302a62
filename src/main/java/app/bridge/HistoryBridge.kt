/*
 * Converts browsing history between SharedPreferences and JSON for a page script. Each entry is
 * stored as one title|||url|||timestamp string in the history string set. Reading splits entries
 * back into objects, and writing replaces the whole set.
 */
package app.bridge

import android.content.Context
import android.webkit.JavascriptInterface
import com.jaltanex.browser.MainActivity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HistoryBridge(val activity: MainActivity) {

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getHistoryJson(): String {
        val prefs = activity.getSharedPreferences("jaltanex_browser", Context.MODE_PRIVATE)
        val defaultSet: Set<String> = emptySet()
        val set = prefs.getStringSet("history", defaultSet) ?: defaultSet
        val arr = JSONArray()
        for (entryStr in set) {
            val parts = entryStr.split("|||")
            if (parts.size >= 2) {
                val obj = JSONObject()
                obj.put("title", parts[0])
                obj.put("url", parts[1])
                val ts = if (parts.size >= 3) parts[2].toLongOrNull() else null
                // A missing or non-numeric timestamp becomes the current time on every read.
                obj.put("timestamp", ts ?: System.currentTimeMillis())
                arr.put(obj)
            }
        }
        return arr.toString()
    }

    @JavascriptInterface
    fun saveHistoryJson(jsonStr: String) {
        // Malformed JSON leaves stored history untouched, because the exception is swallowed
        // before the write.
        try {
            val arr = JSONArray(jsonStr)
            // The LinkedHashSet drops exact duplicate entries and keeps the first occurrence.
            val set = LinkedHashSet<String>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val t = obj.optString("title", "")
                val u = obj.optString("url", "")
                val ts = obj.optLong("timestamp", System.currentTimeMillis())
                // Entries with an empty url are discarded.
                if (u.length > 0) {
                    set.add("$t|||$u|||$ts")
                }
            }
            val prefs = activity.getSharedPreferences("jaltanex_browser", Context.MODE_PRIVATE)
            prefs.edit().putStringSet("history", set).apply()
        } catch (_: Exception) {}
    }
}
