// Stand-in for RootEncoder's stream client: the retry budget and the logs flag. reTry spends one
// retry and reconnects to the last url after the delay, as long as the budget lasts.
package com.pedro.library.util

class StreamClient internal constructor(private val reconectar: (Long) -> Unit) {
    var reintentosQuedan = 0
        private set
    var logs = true
        private set

    fun setReTries(reTries: Int) { reintentosQuedan = reTries }
    fun setLogs(enabled: Boolean) { logs = enabled }

    fun reTry(delay: Long, reason: String, backupUrl: String?): Boolean {
        if (reintentosQuedan <= 0) return false
        reintentosQuedan--
        reconectar(delay)
        return true
    }
}
