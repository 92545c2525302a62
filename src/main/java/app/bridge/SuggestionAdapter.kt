/*
 * Renders each SuggestionItem as a row with an icon, main text, an optional subtitle and an arrow
 * button. Rows are reused through convertView.
 */
package app.bridge

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.jaltanex.browser.MainActivity
import com.jaltanex.browser.R

class SuggestionAdapter(val activity: MainActivity, items: List<SuggestionItem>)
    : ArrayAdapter<SuggestionItem>(activity, R.layout.item_suggestion, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)!!
        // A recycled row is fully refilled below, so its text, subtitle visibility, icon and click
        // listener are reset for each position.
        val row = convertView ?: activity.layoutInflater.inflate(R.layout.item_suggestion, parent, false)
        val icon = row.findViewById<ImageView>(R.id.suggestion_icon)
        val mainText = row.findViewById<TextView>(R.id.suggestion_text)
        val subtext = row.findViewById<TextView>(R.id.suggestion_subtext)
        val arrow = row.findViewById<ImageView>(R.id.suggestion_arrow)

        mainText.text = item.displayText
        if (item.subtitle.isNotEmpty()) {
            subtext.text = item.subtitle
            subtext.visibility = View.VISIBLE
        } else {
            subtext.visibility = View.GONE
        }

        // History suggestions get a history icon and others a search icon, and both are tinted
        // with the secondary theme color.
        icon.setImageResource(
            if (item.isHistory) R.drawable.ic_history else R.drawable.ic_search
        )
        icon.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(context, R.color.md_theme_light_secondary)
        )

        // A new ClickAction with code 1 is attached on every bind, so a recycled row's arrow acts
        // on the current item.
        arrow.setOnClickListener(ClickAction(activity, item, 1))
        return row
    }
}
