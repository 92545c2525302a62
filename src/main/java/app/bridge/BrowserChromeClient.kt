/*
 * Connects one tab's WebView to the main activity's UI: popups become new tabs, page permission
 * prompts become dialogs, and progress, favicon and title updates go into the shared progress bar
 * and the tab's chip. The progress bar only changes for the tab whose id equals
 * activity.currentTabId, while icon and title updates always go to this tab's own chip. Fullscreen
 * video is handled as a pair of calls. onShowCustomView stores the view and callback on the
 * activity and hides the bars, and onHideCustomView reverses those steps and releases the
 * callback.
 */
package app.bridge

import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.jaltanex.browser.BrowserTab
import com.jaltanex.browser.MainActivity
import com.jaltanex.browser.R

class BrowserChromeClient(
    private val tab: BrowserTab,
    private val activity: MainActivity
) : WebChromeClient() {

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        // Returning false declines the window, so while blocking is on a page can open popups only
        // from a user gesture.
        if (activity.blockPopups && !isUserGesture) return false
        // Tab cap by device memory: a device that is not low-memory, with totalMemoryMb of 2048,
        // falls in 1500 until 3072 and gets 5, so a sixth popup is refused.
        val tabLimit = when {
            activity.isLowMemoryDevice() -> 3
            (activity.totalMemoryMb.value in 1500L until 3072L) -> 5
            else -> 10
        }
        if (activity.tabs.size >= tabLimit) return false
        
        // The new tab inherits private mode from the tab whose WebView asked; if no tab matches,
        // it is not private.
        val parentTab = activity.tabs.find { it.webView == view }
        val isPrivate = parentTab?.isPrivate ?: false
        
        activity.openTab(activity.homeUrl(), isPrivate)
        
        // This relies on openTab appending the new tab at the end of the list.
        val newTab = activity.tabs.last()
        newTab.isDesktopMode = activity.desktopMode
        MainActivity.applyTabSettings(newTab)
        
        // Handing the new tab's WebView through the transport and sending the message lets WebView
        // load the popup's content into that tab.
        val transport = resultMsg?.obj as? WebView.WebViewTransport
        transport?.setWebView(newTab.webView)
        resultMsg?.sendToTarget()
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        if (request == null) return
        // A closing activity cannot show a dialog, so the request is denied at once.
        if (activity.isFinishing) {
            request.deny()
            return
        }
        val origin = request.origin?.toString() ?: ""
        // Cancelling the dialog also denies, so backing out still answers the request.
        AlertDialog.Builder(activity)
            .setTitle("Permission request")
            .setMessage("$origin wants to use: ${describeResources(request.resources)}")
            .setPositiveButton("Allow") { _, _ -> request.grant(request.resources) }
            .setNegativeButton("Deny") { _, _ -> request.deny() }
            .setOnCancelListener { request.deny() }
            .show()
    }

    /**
     * Turns resource constants into readable names and passes unknown ones through unchanged; for
     * example, video and audio capture give "camera, microphone".
     */
    private fun describeResources(resources: Array<String>): String =
        resources.joinToString(", ") {
            when (it) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> "camera"
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> "microphone"
                PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID -> "protected media"
                PermissionRequest.RESOURCE_MIDI_SYSEX -> "MIDI devices"
                else -> it
            }
        }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        if (tab.id != activity.currentTabId) return
        // Both 0 and 100 hide the bar, so it shows only while a load is partway through.
        if (newProgress in 1..99) {
            activity.progressBar.visibility = View.VISIBLE
            activity.progressBar.progress = newProgress
        } else {
            activity.progressBar.visibility = View.GONE
        }
    }

    override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
        // Favicons are kept off the home page and private tabs; clearing the tint shows the bitmap
        // in its own colors.
        if (icon != null && tab.url != activity.homeUrl() && !tab.isPrivate) {
            val ivIcon = tab.tabChipView.findViewById<ImageView>(R.id.tab_favicon)
            ivIcon.setImageBitmap(icon)
            ivIcon.imageTintList = null
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        // A page without a title is labelled with its URL.
        tab.title = title ?: tab.url
        tab.tabChipView.findViewById<TextView>(R.id.tab_title).text = tab.title
        activity.refreshTabBar()
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // Only one fullscreen view is kept; a second request is declined at once through its
        // callback.
        if (activity.customView != null) {
            callback?.onCustomViewHidden()
            return
        }
        activity.customView = view
        activity.customViewCallback = callback
        
        // -1 is MATCH_PARENT for both sides, so the view fills the container.
        activity.fullscreenContainer.addView(view, FrameLayout.LayoutParams(-1, -1))
        activity.fullscreenContainer.visibility = View.VISIBLE
        activity.tabBarLayout.visibility = View.GONE
        activity.toolbarLayout.visibility = View.GONE

        // Shared holder for the script's answer, given to BooleanResultCallback and to the task
        // posted below; the script yields true only when the first video element is taller than it
        // is wide.
        val isVideo = kotlin.jvm.internal.Ref.BooleanRef()
        activity.tabs.find { it.id == activity.currentTabId }?.webView?.evaluateJavascript(
            "(function() { var v = document.querySelector('video'); if (v && v.videoWidth && v.videoHeight) { return v.videoHeight > v.videoWidth; } return false; })();",
            BooleanResultCallback(isVideo, activity)
        )

        // The 150 ms delay gives the asynchronous script time to answer before DeferredTask runs
        // with the holder.
        view?.postDelayed(DeferredTask(isVideo, view, activity, 0), 150)
    }

    override fun onHideCustomView() {
        if (activity.customView == null) return
        
        // The view is removed before the callback is told, and the orientation goes back to
        // unspecified so the activity returns to its default behaviour.
        activity.fullscreenContainer.removeView(activity.customView)
        activity.fullscreenContainer.visibility = View.GONE
        activity.customView = null
        activity.tabBarLayout.visibility = View.VISIBLE
        activity.toolbarLayout.visibility = View.VISIBLE
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        
        activity.customViewCallback?.onCustomViewHidden()
        activity.customViewCallback = null
    }
}
