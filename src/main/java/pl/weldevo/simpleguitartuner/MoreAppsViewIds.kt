package pl.weldevo.simpleguitartuner

import pl.weldevo.simpleukuleletuner.R

/**
 * Ids of the indicator views in the more apps layout, in display order.
 */
object MoreAppsViewIds {
    val appIcon1 = R.id.appIcon1
    val appIcon2 = R.id.appIcon2
    val appIcon3 = R.id.appIcon3
    val appIcon4 = R.id.appIcon4
    val appIcon5 = R.id.appIcon5
    val appIcon6 = R.id.appIcon6
    val appIcon7 = R.id.appIcon7
    val appIcon8 = R.id.appIcon8
}
