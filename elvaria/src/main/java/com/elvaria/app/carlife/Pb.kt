/*
 * Hand-encodes protobuf wire-format messages as byte arrays and turns such bytes back into short
 * debug strings. Every builder writes keys with tag() and integers with writeVarint(). Strings and
 * nested messages are written as a varint length followed by their bytes, and each nested entry is
 * built in its own stream first, so its size is known before the outer length prefix. Fields go
 * out in the order each builder lists them, and string fields are written even when null or empty.
 * dump() goes the other way: it walks tags with readVarint() and recurses into length-delimited
 * fields that are not printable text.
 */
package com.elvaria.app.carlife

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Pb {
    /**
     * Packs the field number and wire type into one key. tag(14, 2) is 114 and fits in one byte.
     * tag(21, 0) is 168, which writeVarint emits as the two bytes A8 01.
     */
    private fun tag(field: Int, wireType: Int) = (field shl 3) or wireType
    @JvmStatic
    fun u32Field(field: Int, value: Int): ByteArray {
        val out = ByteArrayOutputStream()
        writeVarint(out, tag(field, 0).toLong())
        // toLong() sign-extends a negative Int, so a negative value is written as ten bytes.
        writeVarint(out, value.toLong())
        return out.toByteArray()
    }
    /**
     * Writes the value in little-endian 7-bit groups and sets the high bit on every byte except
     * the last. For 300, the ~0x7F test fails, so 0xAC (44 | 0x80) is written; v becomes 2 and
     * 0x02 ends the value. ushr makes a negative value end after ten bytes instead of looping on
     * the sign bit.
     */
    @JvmStatic
    fun writeVarint(out: ByteArrayOutputStream, value: Long) {
        var v = value
        while (true) {
            if ((v and 0x7F.inv().toLong()) == 0L) {
                out.write(v.toInt())
                return
            }
            out.write(((v and 0x7F) or 0x80).toInt())
            v = v ushr 7
        }
    }
    /**
     * Emits field 1 = 4 and field 2 = 0 as the four bytes 08 04 10 00. Field 2 is written even
     * though it is zero.
     */
    @JvmStatic
    fun hello(): ByteArray {
        val out = ByteArrayOutputStream(4)
        writeVarint(out, tag(1, 0).toLong())
        writeVarint(out, 4)
        writeVarint(out, tag(2, 0).toLong())
        writeVarint(out, 0)
        return out.toByteArray()
    }
    /**
     * For field numbers up to 15 the result is always two bytes, because false is written as 0
     * rather than left out.
     */
    @JvmStatic
    fun boolField(field: Int, value: Boolean): ByteArray {
        val out = ByteArrayOutputStream(2)
        writeVarint(out, tag(field, 0).toLong())
        writeVarint(out, if (value) 1 else 0)
        return out.toByteArray()
    }
    @JvmStatic
    fun deviceInfo(
        os: String,
        brand: String,
        model: String,
        sdk: String,
        sdkInt: Int,
        carlifeVersion: String,
    ): ByteArray {
        val out = ByteArrayOutputStream(64)
        strField(out, 1, os)
        strField(out, 4, brand)
        strField(out, 14, model)
        strField(out, 20, sdk)
        // sdkInt is the only varint field here, and it sits between string fields 20 and 24.
        writeVarint(out, tag(21, 0).toLong())
        writeVarint(out, sdkInt.toLong())
        strField(out, 24, carlifeVersion)
        return out.toByteArray()
    }
    /**
     * A null value is encoded as an empty string, so the field is always present, with length 0.
     * The length prefix counts UTF-8 bytes, not characters, so "é" gets length 2.
     */
    private fun strField(out: ByteArrayOutputStream, field: Int, value: String?) {
        val bytes = (value ?: "").toByteArray(Charsets.UTF_8)
        writeVarint(out, tag(field, 2).toLong())
        writeVarint(out, bytes.size.toLong())
        out.write(bytes, 0, bytes.size)
    }
    @JvmStatic
    fun strFieldBytes(field: Int, value: String?): ByteArray {
        val out = ByteArrayOutputStream(32)
        strField(out, field, value)
        return out.toByteArray()
    }
    /**
     * Nothing here is random: the result is "2.0;" plus now formatted in the JVM default time
     * zone. Locale.US keeps the digits ASCII, and passing now makes the output repeatable.
     */
    @JvmStatic
    fun newAuthRandom(now: Long = System.currentTimeMillis()): String {
        val ts = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(Date(now))
        return "2.0;$ts"
    }
    /**
     * Produces "2.0;" followed by 32 lowercase hex digits from 16 SecureRandom bytes, 36
     * characters in all, which matches the builder capacity. The masks undo sign extension: byte
     * -1 becomes 0xFFFFFFFF, both of whose nibbles mask to 15, giving "ff".
     */
    @JvmStatic
    fun newMdVersion(): String {
        val random = ByteArray(16)
        SecureRandom().nextBytes(random)
        val builder = StringBuilder(36)
        builder.append("2.0;")
        random.forEach { value ->
            builder.append(Character.forDigit((value.toInt() shr 4) and 0x0F, 16))
            builder.append(Character.forDigit(value.toInt() and 0x0F, 16))
        }
        return builder.toString()
    }
    /**
     * Uses the same string fields as the start of deviceInfo, without the varint field 21 and
     * string field 24.
     */
    @JvmStatic
    fun receiverInfo(
        f1: String?,
        f4: String?,
        f14: String?,
        f20: String?,
    ): ByteArray {
        val out = ByteArrayOutputStream(40)
        strField(out, 1, f1)
        strField(out, 4, f4)
        strField(out, 14, f14)
        strField(out, 20, f20)
        return out.toByteArray()
    }
    @JvmStatic
    fun mdInfoAck(version: String?): ByteArray = strFieldBytes(1, version)
    /**
     * The capacity of 400 is only an initial size hint; the stream grows for longer input.
     */
    @JvmStatic
    fun rsaKey(base64: String?): ByteArray {
        val out = ByteArrayOutputStream(400)
        strField(out, 1, base64)
        return out.toByteArray()
    }
    @JvmStatic
    fun channelInfo(
        f1: String?,
        f2: String?,
        f3: Int,
        f4: String?,
    ): ByteArray {
        val out = ByteArrayOutputStream(72)
        strField(out, 1, f1)
        strField(out, 2, f2)
        writeVarint(out, tag(3, 0).toLong())
        writeVarint(out, f3.toLong())
        strField(out, 4, f4)
        // Fields 5, 6 and 7 are fixed at 1, 0 and 0 and written even when zero, so every result
        // ends with the same six bytes: 28 01 30 00 38 00.
        writeVarint(out, tag(5, 0).toLong())
        writeVarint(out, 1)
        writeVarint(out, tag(6, 0).toLong())
        writeVarint(out, 0)
        writeVarint(out, tag(7, 0).toLong())
        writeVarint(out, 0)
        return out.toByteArray()
    }
    /**
     * Writes the entry count as field 1, then each map entry as a length-delimited field 2 built
     * by entry(). Entries follow the map's iteration order, which linkedMapOf keeps as insertion
     * order; a null map gives just 08 00. For example, defaultCapability makes a 22-byte entry (0A
     * 12, then 18 key bytes, then 10 01), so its output starts 08 01 12 16.
     */
    @JvmStatic
    fun capability(caps: Map<String, Int>?): ByteArray {
        val map = caps ?: linkedMapOf()
        val out = ByteArrayOutputStream()
        writeVarint(out, tag(1, 0).toLong())
        writeVarint(out, map.size.toLong())
        map.forEach { (key, value) ->
            val entry = entry(key, value)
            writeVarint(out, tag(2, 2).toLong())
            writeVarint(out, entry.size.toLong())
            out.write(entry, 0, entry.size)
        }
        return out.toByteArray()
    }
    @JvmStatic
    fun defaultCapability(): ByteArray = capability(1)
    @JvmStatic
    fun capability(flag: Int): ByteArray = capability(linkedMapOf("CONTENT_ENCRYPTION" to flag))
    @JvmStatic
    fun featureConfig(encryption: Int): ByteArray = capability(linkedMapOf("CONTENT_ENCRYPTION" to encryption, "DISABLE_RESOLUTION_OPTION" to 1))
    /**
     * Builds one {1: key, 2: value} message. An empty key still writes its tag and a zero length.
     */
    private fun entry(key: String, value: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val bytes = key.toByteArray(Charsets.UTF_8)
        writeVarint(out, tag(1, 2).toLong())
        writeVarint(out, bytes.size.toLong())
        out.write(bytes, 0, bytes.size)
        writeVarint(out, tag(2, 0).toLong())
        writeVarint(out, value.toLong())
        return out.toByteArray()
    }
    /**
     * Uses the same count-then-entries layout as capability, with each entry {1: id, 2: on} and
     * one shared on value. Duplicate ids are written twice, and an empty list gives 08 00.
     */
    @JvmStatic
    fun moduleControl(ids: List<Int>, on: Int = 1): ByteArray {
        val out = ByteArrayOutputStream(ids.size * 6 + 8)
        writeVarint(out, tag(1, 0).toLong())
        writeVarint(out, ids.size.toLong())
        ids.forEach { id ->
            val entry = ByteArrayOutputStream(4)
            writeVarint(entry, tag(1, 0).toLong())
            writeVarint(entry, id.toLong())
            writeVarint(entry, tag(2, 0).toLong())
            writeVarint(entry, on.toLong())
            val payload = entry.toByteArray()
            writeVarint(out, tag(2, 2).toLong())
            writeVarint(out, payload.size.toLong())
            out.write(payload, 0, payload.size)
        }
        return out.toByteArray()
    }
    @JvmStatic
    fun videoFormat(width: Int, height: Int, fps: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // Out-of-range inputs are clamped rather than rejected: width 0 becomes 1 and fps 500
        // becomes 240.
        val safeWidth = width.coerceIn(1, 4096)
        val safeHeight = height.coerceIn(1, 4096)
        val safeFps = fps.coerceIn(1, 240)
        writeVarint(out, tag(1, 0).toLong())
        writeVarint(out, safeWidth.toLong())
        writeVarint(out, tag(2, 0).toLong())
        writeVarint(out, safeHeight.toLong())
        writeVarint(out, tag(3, 0).toLong())
        writeVarint(out, safeFps.toLong())
        return out.toByteArray()
    }
    @JvmStatic
    fun videoEncoderInit(width: Int, height: Int, fps: Int): ByteArray = videoEncoderInit(width, height, fps, false)
    @JvmStatic
    fun videoEncoderInit(width: Int, height: Int, fps: Int, adapterScreen: Boolean): ByteArray {
        val out = ByteArrayOutputStream(20)
        val safeWidth = width.coerceIn(1, 4096)
        val safeHeight = height.coerceIn(1, 4096)
        val safeFps = fps.coerceIn(1, 240)
        writeVarint(out, tag(1, 0).toLong())
        writeVarint(out, safeWidth.toLong())
        writeVarint(out, tag(2, 0).toLong())
        writeVarint(out, safeHeight.toLong())
        writeVarint(out, tag(3, 0).toLong())
        writeVarint(out, safeFps.toLong())
        // Field 9 is written only when the flag is set, so with false the bytes equal
        // videoFormat's for the same inputs.
        if (adapterScreen) {
            writeVarint(out, tag(9, 0).toLong())
            writeVarint(out, 1)
        }
        return out.toByteArray()
    }
    @JvmStatic
    fun dump(b: ByteArray?): String = dump(b, 160)
    /**
     * A successful parse is cut to limit characters and tagged with the byte count. Truncation is
     * needed because dumpInto checks its budget only between fields and can run past it. If
     * parsing fails, at most the first 48 bytes are passed to CarlifePlusLink.hex.
     */
    @JvmStatic
    fun dump(b: ByteArray?, limit: Int): String {
        if (b == null || b.isEmpty()) return "(empty)"
        val builder = StringBuilder()
        return if (dumpInto(builder, b, 0, b.size, limit)) {
            if (builder.length > limit) builder.substring(0, limit) + "…(" + b.size + "B)" else builder.toString()
        } else {
            "raw " + CarlifePlusLink.hex(b, 0, kotlin.math.min(b.size, 48))
        }
    }
    // Renders protobuf wire data as a compact debug string; false if it does not parse.
    private fun dumpInto(
        out: StringBuilder,
        buffer: ByteArray,
        start: Int,
        end: Int,
        budget: Int,
    ): Boolean {
        var position = start
        var firstField = true
        while (position < end) {
            // Stops once the budget is passed and still reports success, without the closing
            // brace; dump() then truncates the text.
            if (out.length > budget) return true
            val tagStart = position
            val tagResult = readVarint(buffer, position, end) ?: return false
            val tag = tagResult[0]
            position = tagResult[1].toInt()
            val field = (tag ushr 3).toInt()
            val wire = (tag and 7).toInt()
            // Field number 0 is invalid on the wire, so it is taken to mean these bytes are not a
            // message.
            if (field == 0) return false
            out.append(if (firstField) "{" else " ")
            firstField = false
            out.append(field).append(':')
            // Wire types 3, 4, 6 and 7 all fall to the else branch and fail the parse.
            when (wire) {
                0 -> {
                    val result = readVarint(buffer, position, end) ?: return false
                    out.append(result[0])
                    position = result[1].toInt()
                }
                1 -> {
                    if (position + 8 > end) return false
                    // Fixed-width fields show the offset of their tag, not their value.
                    out.append("fixed64@").append(tagStart)
                    position += 8
                }
                5 -> {
                    if (position + 4 > end) return false
                    out.append("fixed32@").append(tagStart)
                    position += 4
                }
                2 -> {
                    val lengthResult = readVarint(buffer, position, end) ?: return false
                    val length = lengthResult[0]
                    position = lengthResult[1].toInt()
                    // A length above 63 bits reads as negative; that, or a length that runs past
                    // end, means the bytes are not a message.
                    if (length < 0 || position + length > end) return false
                    val len = length.toInt()
                    val text = printable(buffer, position, len)
                    if (text != null) {
                        out.append('"').append(text).append('"')
                    } else {
                        // A payload that is not text is tried as a nested message. If that fails,
                        // or adds at most one character, the output is rolled back to mark and
                        // replaced by the size, for example {5B}.
                        val mark = out.length
                        if (!dumpInto(out, buffer, position, position + len, budget) || out.length <= mark + 1) {
                            out.setLength(mark)
                            out.append("{").append(len).append("B}")
                        }
                    }
                    position += len
                }
                else -> return false
            }
        }
        out.append('}')
        return true
    }
    /**
     * Returns the bytes as text only if none is a control byte (below 0x20) or DEL, and they
     * decode as UTF-8 with no replacement character. Zero length returns "", so empty strings
     * print as "". A payload that starts with 0x0A, as every entry() message does, is never text
     * and goes to the nested path.
     */
    private fun printable(buffer: ByteArray, start: Int, length: Int): String? {
        if (length == 0) return ""
        for (index in 0 until length) {
            val value = buffer[start + index].toInt() and 0xFF
            if (value == 0 || value < 0x20 || value == 0x7F) return null
        }
        val text = String(buffer, start, length, Charsets.UTF_8)
        for (ch in text) if (ch == '\uFFFD') return null
        return text
    }
    /**
     * Returns {value, index just past the varint}. Returns null if the bytes end before a byte
     * without the high bit, or if ten bytes pass without one and shift reaches 70.
     */
    private fun readVarint(buffer: ByteArray, start: Int, end: Int): LongArray? {
        var value = 0L
        var shift = 0
        var index = start
        while (index < end && shift < 64) {
            val byte = buffer[index].toInt()
            index++
            value = value or ((byte and 0x7F).toLong() shl shift)
            if ((byte and 0x80) == 0) return longArrayOf(value, index.toLong())
            shift += 7
        }
        return null
    }
}
