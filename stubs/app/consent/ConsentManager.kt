// Stand-in for the maker's core library (not served by any registry): the type of the user-consent service.
// The app only builds and hands it on; it calls none of its members.
package app.consent

interface ConsentManager
