/*
 * One click listener class serves several toolbar buttons; each instance carries an action code
 * that selects what a click does. The actions cover find-bar controls, hiding the downloads panel,
 * going home, submitting the address or going forward, opening the bottom-sheet menu, and showing
 * or hiding the keyboard for the address field. The menu path inflates the sheet and wires each
 * item and switch to MenuClickListener or MenuSwitchListener with its own code. It syncs the
 * switches to the activity and current tab, and blocks swipe-to-refresh until the sheet is
 * dismissed.
 */
package app.bridge

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.SwitchCompat
import com.jaltanex.browser.MainActivity
import com.jaltanex.browser.R
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Codes 0 to 7 pick a branch; any other value falls through to the keyboard-hiding branch.
 */
class ToolbarClickListener(val activity: MainActivity, val action: Int) : View.OnClickListener {
	override fun onClick(v: View) {
		when (action) {
			0 -> activity.closeFindBar()
			// findNext(false) steps backward through matches and findNext(true) steps forward.
			1 -> activity.currentWebView()?.findNext(false)
			2 -> activity.currentWebView()?.findNext(true)
			3 -> {
				// Marks the panel as closed in addition to hiding the view.
				activity.downloadsPanelClosed = true
				activity.downloadsPanel.setVisibility(View.GONE)
			}
			4 -> activity.navigateTo(activity.homeUrl())
			5 -> {
				val url = activity.addressInput.text.toString().trim()

				// With the field focused or holding text, the trimmed text is navigated to, even
				// when empty but focused. Unfocused and empty, the button acts as forward, and
				// only if history allows it.
				if (activity.addressInput.hasFocus() || url.isNotEmpty()) {
					activity.navigateTo(url)
				} else {
					val webView = activity.currentWebView()
					if (webView != null && webView.canGoForward()) {
						webView.goForward()
					}
				}
			}
			6 -> { // Show & Setup Menu
				val dialog = BottomSheetDialog(activity)
				val dialogView = activity.getLayoutInflater().inflate(R.layout.menu_bottom_sheet, null)
				
				dialog.setContentView(dialogView)
				// The transparent window plus a cleared background and outline on the
				// design_bottom_sheet frame let the inflated layout's own shape show.
				dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
				val frame = dialog.findViewById<android.view.View>(com.google.android.material.R.id.design_bottom_sheet)
				frame?.background = null
				frame?.outlineProvider = null

				// These first two lookups tolerate a missing view, while the later ones assume
				// each id exists in the layout.
				dialogView.findViewById<View>(R.id.menuNewTab)?.setOnClickListener(MenuClickListener(dialog, activity, 0)) // 0 = New Tab
				dialogView.findViewById<View>(R.id.menuNewPrivateTab)?.setOnClickListener(MenuClickListener(dialog, activity, 2)) // 2 = New Private Tab
				dialogView.findViewById<View>(R.id.menuNewHideTab).setOnClickListener(MenuClickListener(dialog, activity, 3)) // 3 = Hide Tab
				dialogView.findViewById<View>(R.id.menuNewVpnTab).setOnClickListener(MenuClickListener(dialog, activity, 4)) // 4 = New VPN Tab
				dialogView.findViewById<View>(R.id.menu_history).setOnClickListener(MenuClickListener(dialog, activity, 5)) // 5 = History
				dialogView.findViewById<View>(R.id.menuSettings).setOnClickListener(MenuClickListener(dialog, activity, 6)) // 6 = Settings
				dialogView.findViewById<View>(R.id.menuQuit).setOnClickListener(MenuClickListener(dialog, activity, 7)) // 7 = Quit
				dialogView.findViewById<View>(R.id.menuHide).setOnClickListener(MenuClickListener(dialog, activity, 8)) // 8 = Hide
				
				val nightSwitch = dialogView.findViewById<SwitchCompat>(R.id.nightModeSwitch)
				val desktopSwitch = dialogView.findViewById<SwitchCompat>(R.id.desktopModeSwitch)
				val autoScrollSwitch = dialogView.findViewById<SwitchCompat>(R.id.autoScrollSwitch)
				val adBlockSwitch = dialogView.findViewById<SwitchCompat>(R.id.zoomModeSwitch)
				
				dialogView.findViewById<View>(R.id.menu_close).setOnClickListener(MenuClickListener(dialog, activity, 1)) // 1 = Close

				val currentTab = activity.tabs.find { it.id == activity.currentTabId }
				val isStartPage = currentTab?.url == activity.homeUrl()

				// Sync switches to current state
				nightSwitch.isChecked = activity.nightMode
				autoScrollSwitch.isChecked = currentTab?.isAutoScrolling ?: false
				adBlockSwitch.isChecked = activity.adBlockEnabled

				// Disable Desktop Mode switch on the start page
				if (isStartPage) {
					desktopSwitch.isChecked = false
					desktopSwitch.isEnabled = false
				} else {
					// The current tab's desktop setting wins; the activity-wide desktopMode is
					// used only when no current tab is found.
					desktopSwitch.isChecked = currentTab?.isDesktopMode ?: activity.desktopMode
					desktopSwitch.isEnabled = true
				}

				// Switch Listeners
				nightSwitch.setOnCheckedChangeListener(MenuSwitchListener(dialog, activity, 2)) // 2 = Night Mode
				// Listeners are attached only after the checked states above are set, so the
				// initial sync does not trigger them.
				desktopSwitch.setOnCheckedChangeListener(MenuSwitchListener(dialog, activity, 3)) // 3 = Desktop Mode
				autoScrollSwitch.setOnCheckedChangeListener(MenuSwitchListener(dialog, activity, 0)) // 0 = Auto Scroll
				adBlockSwitch.setOnCheckedChangeListener(MenuSwitchListener(activity, dialog)) // Ad Blocker
				
				// Swipe-to-refresh stays suppressed while the sheet is open; the dismiss listener
				// with code 0 runs when it closes.
				activity.swipeRefresh.suppressRefresh = true
				dialog.setOnDismissListener(SwipeRefreshResetListener(activity, 0))
				dialog.setOnShowListener(BottomSheetShowListener(dialog))
				
				dialog.show()
			}
			7 -> {
				activity.addressInput.setText("")
				// Focus is requested before showSoftInput because the input method manager shows
				// the keyboard for the focused view.
				activity.addressInput.requestFocus()

				val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
				inputManager.showSoftInput(activity.addressInput, InputMethodManager.SHOW_IMPLICIT)
			}
			else -> {
				// Focus is cleared first, then the keyboard is hidden through the field's window
				// token.
				activity.addressInput.clearFocus()

				val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
				inputManager.hideSoftInputFromWindow(activity.addressInput.windowToken, 0)
			}
		}
	}
}
