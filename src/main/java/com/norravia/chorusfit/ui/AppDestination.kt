/*
 * Enumerates the two app destinations, LIBRARY and SETTINGS.
 */
package com.norravia.chorusfit.ui

enum class AppDestination {
    LIBRARY,
    SETTINGS,
}
