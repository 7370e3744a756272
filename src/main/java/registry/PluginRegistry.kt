package registry

import app.tasks.CachingPlugin

object PluginRegistry {
    val plugins = HashMap<String, CachingPlugin>()
}
