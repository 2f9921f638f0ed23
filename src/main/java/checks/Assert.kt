package checks

object Assert {
    fun check(condition: Boolean) {
        if (!condition) throw IllegalStateException("check failed")
    }
}
