// Stand-in for the maker's core library (not served by any registry): the app-side name of the ads manager.
package app.ads

typealias AppAdManager = core.lib.api.ads.AdManager
