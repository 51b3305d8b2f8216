/*
 * Application subclass whose onCreate runs the framework setup, then initialize.
 */
package pl.weldevo.simpleguitartuner

import android.app.Application

class TunerApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        initialize()
    }

    private fun initialize() {

    }
}
