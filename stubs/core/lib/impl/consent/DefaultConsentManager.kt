// Stand-in for the maker's core library (not served by any registry): a plain consent manager holding the
// application and its config; the app calls none of its members.
package core.lib.impl.consent

import android.app.Application
import app.consent.ConsentManager
import core.lib.base.config.AppConfig

class DefaultConsentManager(val application: Application, val appConfig: AppConfig) : ConsentManager
