package app.state

/** The list shown in the bookmarks and history sheet: "bookmarks" or "history". */
class ListTypeRef(@JvmField var value: String)
