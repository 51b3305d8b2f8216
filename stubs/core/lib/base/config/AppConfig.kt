// Stand-in for the maker's core library (not served by any registry): the app's ad unit ids, test device,
// store and debug switch.
package core.lib.base.config

import app.main.Store
import java.security.MessageDigest

data class AppConfig(
    val bannerId: String,
    val interId: String,
    val testDeviceId: String,
    val store: Store,
    val inDebugMode: Boolean,
    val rewardedId: String = "",
) {
    /** The upper-case hex MD5 of [testDeviceId]. */
    fun testDeviceHash(): String =
        MessageDigest.getInstance("MD5")
            .digest(testDeviceId.toByteArray())
            .joinToString("") { "%02X".format(it) }
}
