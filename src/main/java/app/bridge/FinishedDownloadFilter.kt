/*
 * A predicate that is true for downloads whose status is Completed, Failed or Cancelled.
 */
package app.bridge

class FinishedDownloadFilter : (DownloadItem) -> Boolean {
    override fun invoke(item: DownloadItem): Boolean =
        item.status == "Completed" || item.status == "Failed" || item.status == "Cancelled"
}
