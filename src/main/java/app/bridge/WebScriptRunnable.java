/*
 * Runs page-editing and source-fetching scripts in the active WebView for the DevTools bridge,
 * picking one by mode. Mode 0 fetches the source for a URL or inline-script name and hands the
 * result to SourceFetchCallback. Mode 1 replaces the page's HTML, and mode 2 applies a preset
 * viewport width or reloads. Any other mode injects custom CSS. Wherever the payload is embedded
 * in a script it goes through JSONObject.quote, so it lands as a string literal. A missing WebView
 * skips only the script; the HTML and CSS modes still show their toast.
 */
package app.bridge;

import android.webkit.WebView;
import android.widget.Toast;

import com.jaltanex.browser.MainActivity;

import org.json.JSONObject;

import app.util.ViewportSize;

import kotlin.text.StringsKt;

public final class WebScriptRunnable implements Runnable
{
    public final String payload;
    public final MainActivity activity;
    public final DevToolsBridge bridge;
    public final int mode;

    /**
     * Shortcut constructor that fixes mode 1, replacing the page HTML with the payload.
     */
    public WebScriptRunnable(DevToolsBridge bridge, MainActivity activity, String payload)
    {
        this.mode = 1;
        this.bridge = bridge;
        this.payload = payload;
        this.activity = activity;
    }

    public WebScriptRunnable(String payload, DevToolsBridge bridge, MainActivity activity, int mode)
    {
        this.mode = mode;
        this.payload = payload;
        this.bridge = bridge;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run()
    {
        DevToolsBridge bridge = this.bridge;
        String payload = this.payload;
        MainActivity activity = this.activity;

        switch (this.mode)
        {
            case 0:
                // The script checks three sources in order. The current page URL returns the live
                // outerHTML. An "inline-script-N.js" name returns the text of the Nth script
                // element, the naming PageQueryRunnable uses. Anything else is fetched by a
                // synchronous GET from inside the page, which counts only with status 200–399 and
                // a non-empty body; otherwise a fixed sentinel string is returned instead of
                // source text. trimIndent strips the shared leading indentation first.
                String script = StringsKt.trimIndent("\n                    (function() {\n                        var targetUrl = " + JSONObject.quote(payload) + ";\n" +
                        "                        if (targetUrl === window.location.href) {\n                            return document.documentElement.outerHTML;\n                        }\n" +
                        "                        if (targetUrl.startsWith('inline-script')) {\n                            var scs = document.querySelectorAll('script');\n" +
                        "                            for (var i = 0; i < scs.length; i++) {\n                                if ('inline-script-' + (i+1) + '.js' === targetUrl) return scs[i].innerHTML;\n" +
                        "                            }\n                        }\n                        var xhr = new XMLHttpRequest();\n" +
                        "                        try {\n                            xhr.open('GET', targetUrl, false);\n                            xhr.send(null);\n" +
                        "                            if (xhr.status >= 200 && xhr.status < 400 && xhr.responseText) {\n                                return xhr.responseText;\n" +
                        "                            }\n                        } catch(e) {}\n                        return '__JALTANEX_NEED_NATIVE_FETCH__';\n                    })();\n                ");
                WebView wv = bridge.getActiveWebView();
                if (wv != null) wv.evaluateJavascript(script, new SourceFetchCallback(bridge, activity, payload));
                break;
            case 1:
                WebView wv2 = bridge.getActiveWebView();
                if (wv2 != null) wv2.evaluateJavascript("document.documentElement.outerHTML = " + JSONObject.quote(payload) + ";", null);
                Toast.makeText(activity, "Applied HTML changes!", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                ViewportSize dim;
                // Only the six listed presets produce a width; any other payload maps to 0×0.
                switch (payload)
                {
                    case "375x667": dim = new ViewportSize(Integer.valueOf(375), Integer.valueOf(667)); break;
                    case "412x915": dim = new ViewportSize(Integer.valueOf(412), Integer.valueOf(915)); break;
                    case "390x844": dim = new ViewportSize(Integer.valueOf(390), Integer.valueOf(844)); break;
                    case "820x1180": dim = new ViewportSize(Integer.valueOf(820), Integer.valueOf(1180)); break;
                    case "1280x800": dim = new ViewportSize(Integer.valueOf(1280), Integer.valueOf(800)); break;
                    case "2560x1440": dim = new ViewportSize(Integer.valueOf(2560), Integer.valueOf(1440)); break;
                    default: dim = new ViewportSize(0, 0); break;
                }
                // Only the width is used. For example, "412x915" gives w = 412, which sets the
                // viewport meta to "width=412,initial-scale=1.0" and the root element's width to
                // 412px.
                int w = ((Number) dim.getFirst()).intValue();
                ((Number) dim.getSecond()).intValue();
                // A width of 0 means the preset was not recognised, so the page is reloaded, which
                // drops any viewport changes made by script.
                if (w > 0)
                {
                    WebView wv3 = bridge.getActiveWebView();
                    if (wv3 != null)
                    {
                        // The script creates a viewport meta tag when the page has none, so the
                        // width also applies to pages that never declared one.
                        wv3.evaluateJavascript(StringsKt.trimIndent("\n                        (function(){\n                          var meta = document.querySelector('meta[name=\"viewport\"]');\n" +
                            "                          if(!meta){meta=document.createElement('meta');meta.name='viewport';document.head.appendChild(meta);}\n" +
                            "                          meta.setAttribute('content','width=" + w + ",initial-scale=1.0');\n" +
                            "                          document.documentElement.style.width='" + w + "px';\n                        })();\n                    "), null);
                    }
                    Toast.makeText(activity, "Applied " + payload + " Viewport", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    WebView wv4 = bridge.getActiveWebView();
                    if (wv4 != null) wv4.reload();
                }
                break;
            default:
                // The style element has a fixed id, so each apply overwrites that one element's
                // text instead of adding another; the new CSS replaces the previous custom CSS.
                String scriptCss = StringsKt.trimIndent("\n                    (function() {\n                        var style = document.getElementById('__jaltanex_custom_css__');\n" +
                    "                        if (!style) {\n                            style = document.createElement('style');\n" +
                    "                            style.id = '__jaltanex_custom_css__';\n                            document.head.appendChild(style);\n" +
                    "                        }\n                        style.textContent = " + JSONObject.quote(payload) + ";\n                    })();\n                ");
                WebView wv5 = bridge.getActiveWebView();
                if (wv5 != null) wv5.evaluateJavascript(scriptCss, null);
                Toast.makeText(activity, "Applied CSS styles!", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
