package com.dorraria.wordgame

/**
 * Tracks elapsed time in milliseconds across pause and resume.
 */
internal class DurationCounter {
    private var resumedDuration: Long = 0L
    private var lastResumedTime: Long = 0L

    fun start() {
        resume(true)
    }

    fun resume(restart: Boolean) {
        lastResumedTime = System.currentTimeMillis()
        if (restart) {
            resumedDuration = 0L
        }
    }

    fun pause() {
        // Adds the time since the last resume to the total, and restarts that span, so a
        // getDuration while paused (as when the state is saved) counts it once. Each pause must
        // follow a resume.
        val now = System.currentTimeMillis()
        resumedDuration += now - lastResumedTime
        lastResumedTime = now
    }

    fun setDuration(value: Long) {
        resumedDuration = value
    }

    /**
     * Includes the time since the last resume. For example, 5000 stored plus 1000 since resuming
     * gives 6000.
     */
    fun getDuration(): Long = resumedDuration + System.currentTimeMillis() - lastResumedTime
}
