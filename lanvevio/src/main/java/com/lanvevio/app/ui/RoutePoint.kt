/*
 * Holds one route sample: a latitude and longitude with its kmh speed.
 */
package com.lanvevio.app.ui

class RoutePoint(val lat: Double, val lon: Double, val kmh: Float)
