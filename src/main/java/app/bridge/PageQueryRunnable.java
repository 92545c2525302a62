/*
 * Queries the active page for one DevTools request, picked by mode, and forwards what it finds to
 * the DevTools side. Modes 0 and 1, and any value outside 0–2, inject a script into the active
 * WebView and pass its JSON-encoded result to a ScriptResultCallback tagged 2, 3 or 1
 * respectively. Mode 2 reads the URL, title and user agent directly and pushes them into the
 * DevTools WebView's updatePageInfo function. Each branch looks up the active WebView itself and
 * skips its work when none is returned.
 */
package app.bridge;

import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

public final class PageQueryRunnable implements Runnable
{
    public final int mode;
    public final DevToolsBridge bridge;

    public PageQueryRunnable(DevToolsBridge bridge, int mode)
    {
        this.mode = mode;
        this.bridge = bridge;
    }

    @Override // java.lang.Runnable
    public final void run()
    {
        DevToolsBridge bridge = this.bridge;
        WebView wv;

        switch (this.mode)
        {
            case 0:
                wv = bridge.getActiveWebView();
                // The script lists the document URL, external script URLs, stylesheet links and at
                // most the first 30 image sources. Each inline script gets a made-up name from its
                // 1-based position among all script elements, such as "inline-script-3.js" for the
                // third. WebScriptRunnable mode 0 resolves these names back to script text.
                if (wv != null) wv.evaluateJavascript("(function() {\n    var resources = [];\n    var pushUrl = function(url, type) {\n        if (url && typeof url === 'string') {\n            resources.push({ url: url, type: type });\n        }\n    };\n\n    pushUrl(window.location.href, 'document');\n\n    var scs = document.querySelectorAll('script');\n    for (var i = 0; i < scs.length; i++) {\n        if (scs[i].src) pushUrl(scs[i].src, 'script');\n        else if (scs[i].innerHTML.trim()) pushUrl('inline-script-' + (i+1) + '.js', 'inline-script');\n    }\n\n    var sts = document.querySelectorAll('link[rel=\"stylesheet\"]');\n    for (var j = 0; j < sts.length; j++) {\n        if (sts[j].href) pushUrl(sts[j].href, 'stylesheet');\n    }\n\n    var imgs = document.querySelectorAll('img');\n    for (var k = 0; k < Math.min(imgs.length, 30); k++) {\n        if (imgs[k].src) pushUrl(imgs[k].src, 'image');\n    }\n\n    return { pageUrl: window.location.href, resources: resources };\n})();", new ScriptResultCallback(bridge, 2));
                break;
            case 1:
                wv = bridge.getActiveWebView();
                if (wv != null) wv.evaluateJavascript("document.documentElement.outerHTML", new ScriptResultCallback(bridge, 3));
                break;
            case 2:
                String url = "";
                WebView wv_url = bridge.getActiveWebView();
                if (wv_url != null) { String value = wv_url.getUrl(); if (value != null) url = value; }
                // quote wraps the value in double quotes and escapes it, so it can be spliced into
                // the JavaScript call as a string literal; an empty URL becomes "".
                String urlJSON = JSONObject.quote(url);

                String title = "";
                WebView wv_title = bridge.getActiveWebView();
                if (wv_title != null) { String value = wv_title.getTitle(); if (value != null) title = value; }
                String titleJSON = JSONObject.quote(title);

                // "Mobile" stays when no WebView, settings object or user agent string is
                // available.
                String ua = "Mobile";
                WebView wv_ua = bridge.getActiveWebView();
                if (wv_ua != null) { WebSettings ws = wv_ua.getSettings(); if (ws != null) { String value = ws.getUserAgentString(); if (value != null) ua = value; } }

                String uaJSON = JSONObject.quote(ua);
                // The three quoted literals become the arguments in order: url, title, user agent.
                bridge.devToolsWebView.evaluateJavascript("updatePageInfo(" + urlJSON + ", " + titleJSON + ", " + uaJSON + ")", null);
                break;
            default:
                wv = bridge.getActiveWebView();
                // The CSS script collects inline style blocks, external stylesheet hrefs and up to
                // 50 rules per stylesheet. The per-sheet try skips sheets whose rules cannot be
                // read, such as cross-origin ones. When nothing is collected, a fixed message is
                // returned instead of an empty string.
                if (wv != null) wv.evaluateJavascript("(function() {\n    var out = [];\n    var styles = document.querySelectorAll('style');\n    for (var i = 0; i < styles.length; i++) {\n        out.push('/* === Inline <style> block #' + (i+1) + ' === */\\n' + styles[i].innerHTML);\n    }\n    var links = document.querySelectorAll('link[rel=\"stylesheet\"]');\n    for (var j = 0; j < links.length; j++) {\n        out.push('/* === External Stylesheet #' + (j+1) + ' === */\\n' + links[j].href);\n    }\n    for (var s = 0; s < document.styleSheets.length; s++) {\n        try {\n            var sheet = document.styleSheets[s];\n            var rules = sheet.cssRules || sheet.rules;\n            if (rules) {\n                var ruleList = [];\n                for (var r = 0; r < Math.min(rules.length, 50); r++) {\n                    ruleList.push(rules[r].cssText);\n                }\n                out.push('/* Ruleset: ' + (sheet.href || 'Embedded Sheet') + ' */\\n' + ruleList.join('\\n'));\n            }\n        } catch(e) {}\n    }\n    return out.join('\\n\\n') || 'No CSS rules or stylesheets found.';\n})();", new ScriptResultCallback(bridge, 1));
                break;
        }
    }
}
