// Stand-in for the Fabric SDK (not served here): keeps the kits it is started with.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    var kits: List<Any> = emptyList()
        private set

    @JvmStatic
    fun with(context: Context, vararg kits: Any) {
        this.kits = kits.toList()
    }
}
