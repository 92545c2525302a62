/*
 * A TextWatcher whose only work is in onTextChanged. Mode 0 refreshes address suggestions with the
 * trimmed text, and mode 1 starts an asynchronous find-in-page on the current WebView with the
 * untrimmed text. The before and after callbacks route to empty methods in every mode, and any
 * other mode does nothing on change.
 */
package app.bridge

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View

import com.jaltanex.browser.MainActivity

/**
 * The target is the MainActivity: mode 0 watches the address bar, mode 1 the find-in-page field.
 */
class SearchTextWatcher(val target: KeyEvent.Callback, val mode: Int) : TextWatcher {

	private fun afterAddressEdited(editable: Editable?) {}

	private fun afterFindEdited(editable: Editable?) {}
	private fun afterOtherEdited(editable: Editable?) {}

	override fun afterTextChanged(s: Editable?) {

		when (this.mode) {
			0 -> this.afterAddressEdited(s)
			1 -> this.afterFindEdited(s)
			2 -> this.afterOtherEdited(s)
		}
	}

	private fun beforeRange(start: Int, count: Int, after: Int, sequence: CharSequence?) {}

	override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

		when (this.mode) {
			0 -> this.beforeRange(start, count, after, s)
			1 -> this.beforeRange(start, count, after, s)
			else -> this.beforeRange(start, count, after, s)
		}
	}


	private fun onReplacedRange(start: Int, before: Int, count: Int, sequence: CharSequence?) {}

	private fun onRangeChanged(start: Int, before: Int, count: Int, sequence: CharSequence?) {}

	override fun onTextChanged(
		sequence: CharSequence?,
		start: Int,
		before: Int,
		count: Int
	) {
		when (this.mode) {
			0 -> {
				val query = sequence?.toString()?.trim() ?: ""
				val act = target as MainActivity
				// Suggestions update only while the address field has focus, so text set while it
				// is unfocused does not trigger them.
				if (act.addressInput.hasFocus()) {
					act.updateSuggestions(query)
				}
			}
			1 -> {
				val act = target as MainActivity
				// Each change restarts the search over the whole field text; with no current
				// WebView nothing happens.
				act.currentWebView()?.findAllAsync(sequence.toString())
			}
		}
	}
}
