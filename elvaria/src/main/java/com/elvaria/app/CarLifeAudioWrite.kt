/*
 * Writes the whole array through repeated partial writes, stopping early once active turns false.
 */
package com.elvaria.app

internal fun writeCarLifeAudio(
    bytes: ByteArray,
    active: () -> Boolean,
    write: (offset: Int, size: Int) -> Int,
): Boolean {
    var offset = 0
    while (offset < bytes.size && active()) {
        val written = write(offset, bytes.size - offset)
        // Zero, negative or oversized counts abort.
        if (written <= 0 || written > bytes.size - offset) return false
        offset += written
    }
    return offset == bytes.size
}
