// Stand-in for the maker's core library (not served by any registry): the app-side name of the app config.
package app.ads

typealias AppConfig = core.lib.base.config.AppConfig
