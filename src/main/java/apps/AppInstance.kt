/*
 * Each instance registers itself by name in a shared concurrent map. forName throws if the name is
 * absent, and delete throws once the instance is no longer mapped.
 */
package apps

import java.util.concurrent.ConcurrentHashMap

class AppInstance(private val name: String) {
    init {
        apps[name] = this
    }

    fun delete() {
        check(apps.remove(name, this)) { "App $name was deleted already" }
    }

    companion object {
        private val apps = ConcurrentHashMap<String, AppInstance>()

        fun forName(name: String): AppInstance = apps[name] ?: throw IllegalStateException("No app named $name")
    }
}
