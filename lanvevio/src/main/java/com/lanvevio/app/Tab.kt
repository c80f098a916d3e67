/*
 * Defines the navigation tabs, each with a label and optional icon and iconOff drawable resources.
 */
package com.lanvevio.app

/** The app's navigation tabs. */
enum class Tab(
    val label: String,
    val icon: Int?,
    val iconOff: Int?
) {
    /**
     * HOME has no drawables, so both icon fields are null.
     */
    HOME("Home", null, null),
    TRIPS("Trips", R.drawable.ic_ui_car, R.drawable.ic_ui_car_outline),
    FUEL("Fuel", R.drawable.ic_ui_fuel, R.drawable.ic_ui_fuel_outline),
    /**
     * MORE uses the same drawable for both icon and iconOff.
     */
    MORE("More", R.drawable.ic_ui_more, R.drawable.ic_ui_more),
}
