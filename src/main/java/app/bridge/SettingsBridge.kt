/*
 * Reports current settings to a page as JSON and stores string settings the page sends back. Only
 * searchEngine comes from preferences, defaulting to google. The other three flags are read live
 * from MainActivity.
 */
package app.bridge

import android.content.Context
import android.webkit.JavascriptInterface
import com.jaltanex.browser.MainActivity
import org.json.JSONException
import org.json.JSONObject

class SettingsBridge(val activity: MainActivity) {

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getSettingsJson(): String {
        val prefs = activity.getSharedPreferences("jaltanex_browser", Context.MODE_PRIVATE)
        val obj = JSONObject()
        obj.put("searchEngine", prefs.getString("search-engine", "google"))
        obj.put("adBlocker", activity.adBlockEnabled)
        obj.put("desktopMode", activity.desktopMode)
        obj.put("vpnEnabled", activity.vpnEnabled)
        return obj.toString()
    }

    @JavascriptInterface
    fun saveSetting(key: String, value: String) {
        val prefs = activity.getSharedPreferences("jaltanex_browser", Context.MODE_PRIVATE)
        // Any key is stored as a string, and nothing here updates the MainActivity fields that
        // getSettingsJson reports.
        prefs.edit().putString(key, value).apply()
    }
}
