// Stand-in for the maker's core library (not served by any registry): the base of an activity's managers
// provider; the subclass names the activity and the app config it builds the managers from.
package core.lib.base.main

import app.main.ViewModelDependencies
import core.lib.base.config.AppConfig

abstract class CoreManagersProvider(coreMainActivity: CoreMainActivity) : ViewModelDependencies {
    abstract val coreMainActivity: CoreMainActivity

    abstract val appConfig: AppConfig
}
