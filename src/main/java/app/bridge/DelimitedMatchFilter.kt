/*
 * Returns true when input begins with prefix, "|||", suffix, or holds suffix set off by "|||" in
 * the middle or at the end.
 */
package app.bridge

class DelimitedMatchFilter(
    private val prefix: String,
    private val suffix: String
) : (String) -> Boolean {
    override fun invoke(input: String): Boolean {
        return input.startsWith("$prefix|||$suffix") ||
                input.contains("|||$suffix|||") ||
                input.endsWith("|||$suffix")
    }
}
