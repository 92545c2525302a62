package app.bridge

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import com.jaltanex.browser.MainActivity

class EditorActionListener(
    val activity: MainActivity,
    val mode: Int
) : TextView.OnEditorActionListener {

    private fun onSearchAction(actionId: Int, event: KeyEvent?): Boolean {
        // The Enter key is accepted alongside the IME action for hardware
        // keyboards.
        val isEnter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER
        if (actionId == EditorInfo.IME_ACTION_GO || isEnter) {
            activity.suggestionsList.visibility = View.GONE
            activity.navigateTo(activity.addressInput.text.toString())
            return true
        }
        return false
    }

    private fun onFindAction(actionId: Int, event: KeyEvent?): Boolean {
        val isEnter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER
        // The Done action jumps to the next match forward and then hides the
        // keyboard.
        if (actionId == EditorInfo.IME_ACTION_DONE || isEnter) {
            activity.currentWebView()?.findNext(true)
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager
            imm.hideSoftInputFromWindow(activity.findInput.windowToken, 0)
            return true
        }
        return false
    }

    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // The key-up of a hardware Enter comes here too: only the key-down acts, both are consumed.
        if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action != KeyEvent.ACTION_DOWN) return true
        // Mode 0 handles the address bar and any other mode handles the find-in-page field.
        return when (this.mode) {
            0 -> this.onSearchAction(actionId, event)
            else -> this.onFindAction(actionId, event)
        }
    }
}
