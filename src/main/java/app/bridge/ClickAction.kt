/*
 * Handles a click in one of two ways chosen by the type given at construction: type 0 wipes the
 * stored history and replaces the target layout's children with a placeholder, and any other type
 * copies a suggestion's full text into the activity's address field.
 */
package app.bridge

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.jaltanex.browser.MainActivity
import com.jaltanex.browser.R

/**
 * Type 0 expects target to be a LinearLayout and clears history; any other type expects an
 * SuggestionItem. Another target type throws ClassCastException.
 */
class ClickAction(private val activity: MainActivity, private val target: Any, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        if (type == 0) {
            activity.getSharedPreferences("jaltanex_browser", Context.MODE_PRIVATE).edit().remove("history").apply()
            Toast.makeText(activity, "History cleared", Toast.LENGTH_SHORT).show()
            val container = target as LinearLayout
            // Removing all children first leaves the placeholder as the only row.
            container.removeAllViews()
            container.addView(TextView(activity).apply {
                text = "No items found"; gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(context, R.color.text_hint))
                textSize = 14f
                setPadding(0, 48, 0, 0)
            })
        } else {
            val entry = target as SuggestionItem
            activity.addressInput.setText(entry.fullText)
            // Placing the cursor at the text length puts it after the last character.
            activity.addressInput.setSelection(entry.fullText.length)
        }
    }
}
