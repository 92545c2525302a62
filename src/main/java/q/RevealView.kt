package q

interface RevealView {
    var revealInfo: RevealInfo
    fun a()
    fun c()
}
