package camera

/**
 * Lets one release run and hands its outcome to everyone who asked for it. The first caller of
 * register runs the release; callbacks that come while it runs wait for complete; callbacks that
 * come afterwards get the outcome at once.
 */
class CaptureGate {
    private val lock = Any()
    private val waiting = ArrayList<(Throwable?) -> Unit>()
    private var started = false
    private var completed = false
    private var outcome: Throwable? = null

    /** True only for the first caller, who must then run the release and call complete. */
    fun register(onComplete: (Throwable?) -> Unit): Boolean {
        val error: Throwable?
        synchronized(lock) {
            if (!completed) {
                waiting.add(onComplete)
                if (started) return false
                started = true
                return true
            }
            error = outcome
        }
        // Called outside the lock, so a callback may register again without deadlock.
        onComplete(error)
        return false
    }

    /** Hands the release's first error, or null, once to every kept callback. */
    fun complete(error: Throwable?) {
        val callbacks: List<(Throwable?) -> Unit>
        synchronized(lock) {
            if (completed) return
            completed = true
            outcome = error
            callbacks = ArrayList(waiting)
            waiting.clear()
        }
        for (callback in callbacks) {
            callback(error)
        }
    }
}
