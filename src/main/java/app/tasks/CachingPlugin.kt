/*
 * Holds a listener map that reset empties, plus a shared instance cache.
 */
package app.tasks

class CachingPlugin {
    val listeners = HashMap<String, Any?>()

    fun reset() {
        listeners.clear()
    }

    companion object {
        val cache = HashMap<String, CachingPlugin>()
    }
}
