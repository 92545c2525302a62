/*
 * Data for one suggestion row: display text, full text, a subtitle that is hidden when empty, and
 * whether the suggestion came from history.
 */
package app.bridge

data class SuggestionItem(
    val displayText: String,
    val fullText: String,
    val subtitle: String,
    val isHistory: Boolean
)
