package app.bridge

class RecentEntryFilter(val minTime: Long) : (String?) -> Boolean {

    override fun invoke(entry: String?): Boolean {
        // The third "|||" field holds the timestamp
        val parts = entry!!.split("|||")
        // A missing or non-numeric timestamp counts as 0 and passes only when minTime is 0 or
        // less. A null entry throws.
        return parts.size >= 3 && (parts[2].toLongOrNull() ?: 0L) >= minTime
    }
}
