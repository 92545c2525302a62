package q

class RevealInfo {
    @JvmField var c: Float = 0f
}
