package com.elvaria.app

/**
 * Accepts a dotted IPv4 address with four decimal parts of 0..255,
 * rejecting 0.0.0.0 and 255.255.255.255.
 */
fun isDashboardIpv4(value: String): Boolean {
    val parts = value.split('.')
    if (parts.size != 4) return false
    for (part in parts) {
        // The digit check rejects signs that toIntOrNull accepts, such as "+1".
        if (part.isEmpty() || part.length > 3 || part.any { it !in '0'..'9' }) return false
        val n = part.toIntOrNull() ?: return false
        if (n !in 0..255) return false
    }
    return value != "0.0.0.0" && value != "255.255.255.255"
}
