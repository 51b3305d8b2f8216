// Stand-in for the maker's core library (not served by any registry): an ad that can be switched on or off.
package app.ads

interface AdSwitch {
    fun setEnabled(enabled: Boolean)
}
