// Stand-in for the maker's core library (not served by any registry): the app's activity base; everything it
// does comes from CoreMainActivity.
package lib.core.app.activity

import core.lib.base.main.CoreMainActivity

abstract class BaseActivity : CoreMainActivity()
