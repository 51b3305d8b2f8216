// Stand-in for the maker's core library (not served by any registry): a banner ad, switched on or off.
package app.ads

interface BannerAd : AdSwitch
