/*
 * On a tap in the suggestion list, hides the list and navigates to the item's fullText; nothing
 * happens if the adapter is not a SuggestionAdapter or has no item at that position.
 */
package app.bridge

import android.view.View
import android.widget.AdapterView

import com.jaltanex.browser.MainActivity

class SuggestionClickListener(val activity: MainActivity) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val adapter = activity.suggestionsList.adapter as? SuggestionAdapter ?: return
        val item = adapter.getItem(position) ?: return
        activity.suggestionsList.visibility = View.GONE
        activity.navigateTo(item.fullText)
    }
}
