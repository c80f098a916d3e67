package com.elvaria.app.carlife

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.SocketTimeoutException

/** One CarLife frame: channel, message id, timestamp, sequence number, body. */
class CarlifeFrame(
    @JvmField val channel: CarlifeChannel, @JvmField val messageId: Int, @JvmField val timestamp: Long,
    @JvmField val sequence: Long, body: ByteArray?
) {
    /**
     * A null body becomes an empty array, so toBytes and describe never deal with null.
     */
    @JvmField val body: ByteArray = body ?: ByteArray(0)

    /**
     * Write the entire frame to [out] in one write, then flush it. [reserved] is the
     * 16-bit sequence number for 8-byte-header channels; ignored for the 12-byte ones.
     */
    @Throws(IOException::class)
    fun write(out: OutputStream, reserved: Long) {
        out.write(toBytes(reserved))
        out.flush()
    }

    /**
     * The full wire bytes (header + body), big-endian -- packed into a single array
     * so the frame goes out with one stream write.
     */
    fun toBytes(reserved: Long): ByteArray {
        val buf = ByteArray(channel.headerSize + body.size)
        if (channel.isEightByteHeader) {
            // 8-byte header, big-endian:
            //   [body_len:16][sequence:16][msg_id:32]
            if (body.size > 0xFFFF) {
                // The 16-bit length field cannot hold more than 0xFFFF, so an oversized body is
                // rejected instead of being sent with a wrapped length.
                throw IllegalArgumentException("8-byte header body too large: " + body.size)
            }
            putU16(buf, 0, body.size)
            // Only the low 16 bits of reserved are sent; 0x12345 goes out as 0x2345.
            putU16(buf, 2, (reserved and 0xFFFFL).toInt())
            putU32(buf, 4, (messageId.toLong() and 0xFFFF_FFFFL))
        } else {
            // 12-byte service header:
            //   [body_len:32][timestamp:32][msg_id:32], all big-endian.
            putU32(buf, 0, body.size.toLong())
            // A zero timestamp means unset and is replaced by the current time in seconds.
            putU32(buf, 4, if (timestamp == 0L) nowSeconds() else timestamp)
            putU32(buf, 8, (messageId.toLong() and 0xFFFF_FFFFL))
        }
        // The body sits directly after the header, at offset headerSize.
        System.arraycopy(body, 0, buf, channel.headerSize, body.size)
        return buf
    }

    fun describe(): String = channel.toString() +
        " id=0x" + Integer.toHexString(messageId) + " len=" + body.size +
        (if (timestamp != 0L) " ts=$timestamp" else "") +
        (if (sequence != 0L) " seq=$sequence" else "")

    /** Thrown when a frame read stalls past [stallMs] -- a dead/idle peer on a
     *  long-lived port. Distinguishes it from a clean close so the caller doesn't
     *  treat an abandoned session as an orderly zero-byte read. */
    class StalledException(msg: String) : java.io.IOException(msg)

    companion object {
        // Volatile so a new value set on another thread is seen by readers without locking.
        @JvmField @Volatile var stallMs: Long = 20000

        /** A frame on [ch] with [msgId] and [body] bytes (no timestamp, no sequence). */
        @JvmStatic
        fun of(ch: CarlifeChannel, msgId: Int, body: ByteArray?): CarlifeFrame {
            return CarlifeFrame(ch, msgId, 0, 0, body)
        }

        // ---------------- I/O ----------------
        /**
         * Reads exactly one frame from [input], blocking until the whole header + body
         * arrive.
         *
         * @return `null` only on a clean end-of-stream exactly before the next header;
         * throws EOFException for a truncated header or payload. A stream-level read
         * timeout is retried until [stallMs] pass without progress.
         * @throws IOException on I/O errors or a body length above the channel limit
         */
        @Throws(IOException::class)
        @JvmStatic
        fun read(input: InputStream, ch: CarlifeChannel): CarlifeFrame? {
            val headerLen = ch.headerSize
            val header = ByteArray(headerLen)
            // The first byte is read on its own so that end-of-stream before any header byte
            // returns null, while a cut inside the header throws EOFException. Like the rest,
            // it waits out read timeouts while the peer is idle, until stallMs pass.
            try { readFully(input, header, 0, 1) } catch (end: EOFException) { return null }
            readFully(input, header, 1, headerLen - 1)

            val bodyLen: Long
            val msgId: Int
            val ts: Long
            val seq: Long
            if (ch.isEightByteHeader) {
                // [body_len:16][sequence:16][msg_id:32], big-endian.
                bodyLen = u16(header, 0).toLong()
                // Ids above 0x7FFFFFFF become negative Ints; toBytes masks with 0xFFFF_FFFF, so
                // they go back out unchanged.
                msgId = u32(header, 4).toInt()
                seq = u16(header, 2).toLong()
                ts = 0
            } else {
                // [body_len:32][timestamp:32][msg_id:32], big-endian.
                bodyLen = u32(header, 0)
                msgId = u32(header, 8).toInt()
                ts = u32(header, 4)
                seq = 0
            }
            // The length is checked before the body is allocated, so a corrupt header cannot
            // trigger a huge allocation.
            if (bodyLen < 0 || bodyLen > ch.maxBody) {
                throw IOException("body length exceeds channel limit: " + bodyLen + " > "
                        + ch.maxBody + " on " + ch)
            }
            val body = ByteArray(bodyLen.toInt())
            readFully(input, body, 0, body.size)
            return CarlifeFrame(ch, msgId, ts, seq, body)
        }

        private fun nowSeconds(): Long {
            // Masked to 32 bits to fit the timestamp field.
            return (System.currentTimeMillis() / 1000) and 0xFFFF_FFFFL
        }

        /** Reads exactly [len] bytes. EOF is terminal; a read timeout is tolerated
         *  until [stallMs] pass without forward progress, and only then a
         *  StalledException is thrown. */
        @Throws(IOException::class)
        @JvmStatic
        fun readFully(input: InputStream, dst: ByteArray, off: Int, len: Int) {
            var got = 0
            var lastProgress = System.currentTimeMillis()
            while (got < len) {
                try {
                    val n = input.read(dst, off + got, len - got)
                    if (n < 0) throw EOFException("truncated CarLife frame")
                    got += n
                    // Any progress restarts the stall timer, so a slow but steady transfer is
                    // never treated as stalled.
                    lastProgress = System.currentTimeMillis()
                } catch (idle: SocketTimeoutException) {
                    // The stall is measured from the last byte received, not from the start of the
                    // call.
                    val stalled = System.currentTimeMillis() - lastProgress
                    // Only conclude the peer is gone after stallMs without any input.
                    if (stalled >= stallMs) {
                        throw StalledException("frame stalled for " + stalled
                                + "ms (got " + got + "/" + len + "B)")
                    }
                }
            }
        }

        // ---------------- byte-order helpers ----------------
        @JvmStatic fun u16(b: ByteArray, off: Int): Int =
            ((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)

        // Each byte is masked with 0xFF to stop sign extension; a byte 0xFF would otherwise become
        // -1.
        @JvmStatic fun u32(b: ByteArray, off: Int): Long =
            ((b[off].toLong() and 0xFF) shl 24) or
            ((b[off + 1].toLong() and 0xFF) shl 16) or
            ((b[off + 2].toLong() and 0xFF) shl 8) or
            (b[off + 3].toLong() and 0xFF)

        @JvmStatic fun putU16(b: ByteArray, off: Int, v: Int) {
            // toByte keeps only the low 8 bits of each shifted value.
            b[off] = (v ushr 8).toByte()
            b[off + 1] = v.toByte()
        }

        @JvmStatic fun putU32(b: ByteArray, off: Int, v: Long) {
            b[off] = (v ushr 24).toByte()
            b[off + 1] = (v ushr 16).toByte()
            b[off + 2] = (v ushr 8).toByte()
            b[off + 3] = v.toByte()
        }
    }
}
