/*
 * Predicate matching downloads whose id equals the target's id.
 */
package app.bridge

class DownloadIdMatcher(val target: DownloadItem) : (DownloadItem) -> Boolean {

    override fun invoke(candidate: DownloadItem): Boolean {
        return candidate.id == target.id
    }
}
