// Stand-in for the maker's core library (not served by any registry): the store the app is published in.
package app.main

enum class Store {
    GOOGLE_PLAY
}
