// Stand-in for the maker's core library (not served by any registry): a full-screen ad that is switched on or
// off, may show itself as soon as it loads, and is shown on demand with a callback for its closing.
package app.ads

interface InterstitialAd : AdSwitch {
    val isEnabled: Boolean

    fun setShowOnLoad(showOnLoad: Boolean)

    /**
     * Shows the ad when it is switched on and loaded, calls [onClosed] once it is closed and returns true;
     * returns false, without calling [onClosed], when it cannot show.
     */
    fun show(onClosed: () -> Unit): Boolean
}
