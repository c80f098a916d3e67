package com.elvaria.app.carlife

import java.io.ByteArrayOutputStream

/**
 * H.264 side of the decoder feed. Incoming chunks are re-cut into one Annex-B access unit
 * per picture, prefixed or AVCC-formatted units are converted, cached SPS/PPS are prepended
 * to key frames, and non-key frames are held back while waiting for a key frame.
 */
class AvcStream(private val sink: Sink?) {
    /**
     * Called from feed() and flush() while this object's lock is held, so a sink that blocks
     * stalls both. chunks is the number of transport chunks credited to the unit.
     */
    fun interface Sink { fun onAccessUnit(annexB: ByteArray, ts: Long, chunks: Int) }

    private val buf = ByteArrayOutputStream(1024 * 256)
    /** Offset in buf at the end of each raw chunk still pending. */
    private val chunkEnds = ArrayList<Int>()
    private var absBase = 0L   // absolute stream offset of buf[0]
    private var curTs = 0L
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null
    /** Last key frame, with SPS/PPS prepended where it lacked them. */
    @Volatile private var lastIdr: ByteArray? = null
    /**
     * Written only under the lock, and volatile so the getters see current values from other
     * threads.
     */
    @Volatile private var units = 0L
    @Volatile private var bytes = 0L
    @Volatile private var awaitKey = false
    private var keysWaited = 0
    /** Set by requestResync(); the next feed() drops pending data and waits for a key frame. */
    @Volatile private var resync = false
    private var forceNoted = 0
    @Volatile var sinkWantsParams = true   // whether key frames reach the sink with SPS/PPS prepended

    private var rawNoted = 0

    private var leadNoted = 0

    private var avccNoted = 0

    private var prefixNoted = 0

    private var splitNoted = 0
    fun units() = units
    fun bytes() = bytes
    fun sps(): ByteArray? = sps
    fun pps(): ByteArray? = pps
    fun lastIdr(): ByteArray? = lastIdr
    /** Forget the saved key frame. */
    fun clearIdr() { lastIdr = null }

    /**
     * Drop non-key frames until the next key frame arrives: without a reference frame they
     * would only stall the decoder. Stream and SPS/PPS are kept.
     */
    fun awaitKeyframe() { keysWaited = 0; awaitKey = true }
    fun awaitingKey() = awaitKey
    fun keysWaited() = keysWaited

    /**
     * Feed one transport chunk. Complete pictures are cut at picture starts and passed to the
     * sink together with the number of chunks they span.
     */
    @Synchronized
    fun feed(chunk: ByteArray?, ts: Long) {
        if (chunk == null || chunk.isEmpty()) return
        // A pending resync drops the partial data and resumes feeding at the next key frame.
        if (resync) {
            // Cleared before the drop, so a request made after this point applies on the next
            // feed.
            resync = false
            dropPending()
            awaitKey = true
            keysWaited = 0
            AppLog.i("AVC", "Dropped a half frame, resyncing at the next key frame " +
                "(stream and parameter sets kept)")
        }
        // A chunk opening a new picture closes the one being built.
        if (buf.size() > 0 && startsNewPicture(chunk)) flushAll()
        // Written only after the flush above, so a chunk that opens a picture lands at offset 0 of
        // an empty buffer.
        buf.write(chunk, 0, chunk.size)
        bytes += chunk.size
        // chunkEnds holds offsets relative to buf; absBase turns them into stream positions.
        chunkEnds.add(buf.size())   // item i ends where chunk i ends
        curTs = ts
        rememberParameterSets(chunk)
        split()
    }

    /** End of a block: emit everything buffered, cut at picture starts. */
    fun flush() = synchronized(this) { flushAll() }

    private fun flushAll() {
        if (buf.size() <= 0) return
        val d = buf.toByteArray()
        val starts = pictureStarts(d)
        // With no slice whose first_mb_in_slice is 0, the whole buffer is discarded rather than
        // emitted.
        if (starts.isEmpty()) { dropPending(); return }
        var s = starts[0]
        // Bytes before the first picture start are the tail of a lost picture head, as in split().
        if (s > 0) { awaitKey = true; keysWaited = 0 }
        for (i in 1 until starts.size) {
            val e = starts[i]
            if (e > s) { emit(d, s, e, chunksUpTo(absBase + e)); s = e }
        }
        // The last picture takes every chunk not yet consumed.
        emit(d, s, d.size, chunkEnds.size)
        dropPending()
    }

    /** Request a decode resync at the next key frame, keeping stream and SPS/PPS. */
    fun requestResync() { resync = true }

    /** Defers the cut to the next feed() instead of dropping the in-flight frame on the spot. */
    @Deprecated("Use requestResync()")
    fun reset() { requestResync() }

    private fun dropPending() {
        absBase += buf.size(); buf.reset(); chunkEnds.clear()
    }

    /** Chunks fully covered by absolute position absEnd (>= absBase), consumed from the list. */
    private fun chunksUpTo(absEnd: Long): Int {
        var n = 0
        // An end equal to the cut counts toward the earlier picture. Chunks ending inside residue
        // before the first picture start are credited to the first emitted picture.
        while (chunkEnds.isNotEmpty() && absBase + chunkEnds[0] <= absEnd) { chunkEnds.removeAt(0); n++ }
        return n
    }

    private fun split() {
        val d = buf.toByteArray()
        val starts = pictureStarts(d)
        if (starts.size >= 2) {
            var s = starts[0]
            if (s > 0) {
                // Bytes before the first picture start are the tail of a picture whose head was
                // lost; the frames after it may reference missing data, so wait for a key frame.
                if (leadNoted++ < 2) AppLog.i("AVC", "Discarded ${s}B of residue before the " +
                    "picture start; waiting for the next key frame before feeding again")
                awaitKey = true; keysWaited = 0
            }
            for (i in 1 until starts.size) {
                val e = starts[i]
                if (e > s) { emit(d, s, e, chunksUpTo(absBase + e)); s = e }
            }
            // The bytes from the last picture start on may still be incomplete, so they stay
            // buffered until the next start or flush.
            val tail = d.size - s
            // Advanced only after the emissions above, because chunksUpTo turns the relative cut e
            // into a stream position using the old base.
            absBase += s
            buf.reset()
            if (tail > 0) buf.write(d, s, tail)
            // Chunks ending at or before s were consumed above, so the remaining ends stay
            // positive after the shift. Example: ends [900, 1500] with a cut at s = 1000 consume
            // chunk 1, and the remaining end becomes 500.
            for (i in chunkEnds.indices) chunkEnds[i] -= s
        } else if (buf.size() > MAX_PENDING) {
            if (forceNoted++ < 3) AppLog.w("AVC", "${buf.size()}B buffered without finding the " +
                "next picture start, flushing it as one frame (picture-start detection may have fallen behind)")
            // The whole buffer goes out as one unit, with every pending chunk credited to it.
            val all = buf.toByteArray(); emit(all, 0, all.size, chunkEnds.size); dropPending()
        }
    }

    private fun emit(d: ByteArray, from: Int, to: Int, inputs: Int) {
        // Fewer than 4 bytes cannot hold a start code plus a NAL header, so such fragments are
        // dropped.
        if (to - from < 4) return
        // A large emission may hold several merged pictures; the decoder needs one picture
        // per input, so it is re-cut at picture starts.
        if (to - from >= BIG_AU) {
            val big = d.copyOfRange(from, to)
            val starts = pictureStarts(big)
            if (starts.size >= 2) {
                var s = starts[0]
                for (i in 1 until starts.size) {
                    val e = starts[i]
                    // Every piece reports the same chunk count as the whole emission.
                    if (e > s) { emitOne(big, s, e, inputs); s = e }
                }
                emitOne(big, s, big.size, inputs)
                if (splitNoted++ < 3) AppLog.w("AVC", "This chunk actually holds ${starts.size} " +
                    "pictures (${to - from}B), feeding them separately (a merged chunk makes the " +
                    "hardware decoder output nothing)")
                return
            }
        }
        emitOne(d, from, to, inputs)
    }

    private fun emitOne(d: ByteArray, from: Int, to: Int, inputs: Int) {
        if (to - from < 4) return
        // The whole-array case reuses the array without a copy.
        var au = if (from == 0 && to == d.size) d else d.copyOfRange(from, to)
        // Bring the unit to Annex-B: trim bytes before the first start code or convert AVCC.
        val kind = kindOf(au)
        noteKind(kind)
        // Kind 3 passes through normalize unchanged; a null result drops the unit.
        if (kind != 0) au = normalize(au) ?: return
        if (au.size < 4) return

        // Count B slices; drop the non-reference ones while dropNonRefB is set.
        if (isBSlice(au, false)) {
            bSeen++
            if (dropNonRefB && isNonRefBSlice(au)) { bDropped++; return }
        }

        val isKey = startsWithIdr(au)
        if (isKey) {
            // lastIdr always holds the version with parameter sets; sinkWantsParams only decides
            // what the sink receives.
            val keyed = prependParams(au, sps, pps)
            rememberKey(keyed ?: au)
            if (sinkWantsParams) au = keyed ?: au
        }
        // B slices dropped above never reach this point, so they are not counted in keysWaited.
        if (awaitKey) {
            if (!isKey) {
                // Logged on the first drop and on every 60th after it.
                val n = ++keysWaited
                if (n == 1 || n % 60 == 0) AppLog.i("AVC", "Still waiting for a key frame: dropped " +
                    "$n P-frames (without a reference frame they would only stall the decoder)")
                return
            }
            awaitKey = false
            AppLog.i("AVC", "Key frame arrived (${au.size}B, dropped $keysWaited frames meanwhile), " +
                "feeding the decoder again")
        }
        units++
        sink?.onAccessUnit(au, curTs, inputs)
    }

    private fun rememberKey(au: ByteArray) {
        // Stored with the cached SPS/PPS prepended when it lacks them.
        lastIdr = prependParams(au, sps, pps)
    }

    /** The held key frame with the current SPS/PPS prepended where it lacks them. */
    fun keyWithParams(): ByteArray? = lastIdr?.let { prependParams(it, sps, pps) }

    /** Cache the latest SPS and PPS seen in the stream. */
    private fun rememberParameterSets(chunk: ByteArray) {
        findNal(chunk, 7)?.takeIf { !it.contentEquals(sps) }?.let { sps = it; AppLog.i("AVC", "Cached SPS ${it.size}B") }
        findNal(chunk, 8)?.takeIf { !it.contentEquals(pps) }?.let { pps = it; AppLog.i("AVC", "Cached PPS ${it.size}B") }
    }

    /** Log the frame format once per kind (not per frame). */
    private fun noteKind(kind: Int) {
        if (kind == 1 && prefixNoted++ == 0) AppLog
            .i("AVC", "Frame did not start with a start code, trimmed the leading bytes (logged once)")
        else if (kind == 2 && avccNoted++ == 0) AppLog
            .i("AVC", "Frame was AVCC formatted, converted to Annex-B")
        else if (kind == 3 && rawNoted++ == 0) AppLog
            .w("AVC", "Frame is neither Annex-B nor AVCC, passing it to the decoder as is (may show artefacts)")
    }

    // Counters for the non-reference B throttling.
    @Volatile private var bDropped = 0L   // cumulative non-reference B slices discarded
    @Volatile private var bSeen = 0L      // cumulative B slices seen
    fun bDropped() = bDropped
    fun bSeen() = bSeen

    /** When set, non-reference B slices are dropped instead of fed to the sink. */
    @Volatile var dropNonRefB = false

    companion object {
        /** Pending bytes after which the buffer is flushed as one frame. */
        private const val MAX_PENDING = 1 shl 20
        /** Above this size an emitted unit is checked for several merged pictures. */
        private const val BIG_AU = 48 * 1024
        private const val MAX_AU = 8 * 1024 * 1024

        /**
         * Offsets at which coded pictures start in an Annex-B buffer. A picture starts at a VCL
         * slice whose first_mb_in_slice is 0; the offset is the start code of the first NAL
         * since the previous VCL slice (so SPS/PPS/AUD stay with the picture they precede), or
         * of the slice itself.
         */
        @JvmStatic
        fun pictureStarts(d: ByteArray): List<Int> {
            // Example: AUD, SPS, PPS, IDR (first_mb 0), SEI, P (first_mb 0), P (first_mb 40) give
            // two starts, the AUD's start code and the SEI's. The second P slice continues the
            // second picture.
            val starts = ArrayList<Int>()
            val nalList = nals(d)
            if (nalList.isEmpty()) return starts
            var newStartCode = -1    // start code of the first NAL since the last VCL slice
            var curStartCode = -1    // first picture start found
            for (n in nalList) {
                val type = d[n[0]].toInt() and 0x1F
                val sc = startCodeOffset(d, n[0])
                if (type != 1 && type != 5) {
                    // non-VCL NAL: it opens the span leading up to the next slice
                    if (newStartCode < 0) newStartCode = sc
                    continue
                }
                val opensPicture = (firstMbInSlice(d, n[0], n[1]) == 0)
                if (newStartCode < 0) newStartCode = sc
                // Slices before the first picture start add no offset; split() treats those bytes
                // as residue.
                if (curStartCode < 0) {
                    if (opensPicture) { starts.add(newStartCode); curStartCode = newStartCode }
                } else if (opensPicture && newStartCode > curStartCode) {
                    starts.add(newStartCode)
                }
                newStartCode = -1
            }
            return starts
        }

        /** Start-code offset of the NAL whose payload begins at [payload] (3- or 4-byte code). */
        @JvmStatic
        fun startCodeOffset(b: ByteArray, payload: Int): Int {
            if (payload >= 4 && b[payload - 4].toInt() == 0 && b[payload - 3].toInt() == 0 &&
                b[payload - 2].toInt() == 0 && b[payload - 1].toInt() == 1) return payload - 4
            if (payload >= 3 && b[payload - 3].toInt() == 0 && b[payload - 2].toInt() == 0 &&
                b[payload - 1].toInt() == 1) return payload - 3
            // With no start code right before payload, payload itself is returned.
            return payload
        }

        /** Prepend cached SPS/PPS to an access unit that lacks its own SPS or PPS. */
        @JvmStatic
        fun prependParams(au: ByteArray?, sps: ByteArray?, pps: ByteArray?): ByteArray? {
            if (au == null || au.size < 5) return au
            val hasSps = findNal(au, 7) != null
            val hasPps = findNal(au, 8) != null
            // Otherwise every non-null cached set is prepended, even one the unit already carries.
            if ((hasSps && hasPps) || (sps == null && pps == null)) return au
            // Example: a 10-byte SPS, a 4-byte PPS and a 1000-byte unit give 14 + 8 + 1000 = 1022
            // bytes.
            val len = (if (sps == null) 0 else 4 + sps.size) +
                      (if (pps == null) 0 else 4 + pps.size) + au.size
            val out = ByteArray(len)
            var off = 0
            if (sps != null) {
                // out is zero-filled, so setting byte 3 alone writes the start code 00 00 00 01.
                out[off + 3] = 1; System.arraycopy(sps, 0, out, off + 4, sps.size); off += 4 + sps.size
            }
            if (pps != null) {
                out[off + 3] = 1; System.arraycopy(pps, 0, out, off + 4, pps.size); off += 4 + pps.size
            }
            System.arraycopy(au, 0, out, off, au.size)
            return out
        }

        /** True if the (normalized Annex-B) access unit is an IDR keyframe (NAL type 5). */
        @JvmStatic
        fun startsWithIdr(au: ByteArray?): Boolean {
            if (au == null || au.size < 5) return false
            for (n in nals(au)) {
                val t = au[n[0]].toInt() and 0x1F
                if (t == 5) return true
                // Only the first slice decides; NALs before it, such as AUD, SPS, PPS or SEI, are
                // skipped.
                if (t == 1) return false   // an inter slice comes first: not an IDR
            }
            return false
        }

        /** True if the first HEVC NAL other than VPS/SPS/PPS (32..34), prefix SEI (39) or type 0
         *  is an IRAP picture (nal_unit_type 16..21: BLA, IDR or CRA). */
        @JvmStatic
        fun startsWithHevcKeyframe(au: ByteArray?): Boolean {
            if (au == null || au.size < 7) return false
            for (n in nals(au)) {
                // HEVC NAL headers are two bytes, so shorter units are skipped.
                if (n[1] < 2) continue
                val t = (au[n[0]].toInt() shr 1) and 0x3F   // HEVC nal_unit_type is bits 1..6
                if (t == 0 || t == 39 || t in 32..34) continue
                return t in 16..21
            }
            return false
        }

        /** Human-readable NAL list of an access unit, e.g. "9,7,8,5 (4 NALs / 1 picture)". Truncated
         *  for long units. */
        @JvmStatic
        fun nalTypes(au: ByteArray?): String {
            if (au == null) return "null"
            val sb = StringBuilder()
            var count = 0
            var pictures = 0
            for (n in nals(au)) {
                val t = au[n[0]].toInt() and 0x1F
                // Only the first six types are listed, but count and pictures cover every NAL.
                if (count < 6) { if (count > 0) sb.append(','); sb.append(t) }
                // a new picture starts where a VCL NAL's first_mb_in_slice==0, not on every VCL NAL
                if ((t == 1 || t == 5) && firstMbInSlice(au, n[0], n[1]) == 0) pictures++
                count++
            }
            if (count > 6) sb.append(",...")
            sb.append(" (").append(count).append(if (count == 1) " NAL / " else " NALs / ")
                .append(pictures).append(if (pictures == 1) " picture)" else " pictures)")
            return sb.toString()
        }

        /** True if the access unit carries an IDR NAL anywhere. */
        @JvmStatic
        fun isIdr(au: ByteArray?): Boolean {
            if (au == null) return false
            // Scans raw bytes instead of using nals(), so an IDR anywhere counts, unlike
            // startsWithIdr.
            var i = 0
            while (i + 4 < au.size) {
                if (au[i].toInt() == 0 && au[i + 1].toInt() == 0 && au[i + 2].toInt() == 1) {
                    if ((au[i + 3].toInt() and 0x1F) == 5) return true; i += 3; continue
                }
                if (i + 4 < au.size && au[i].toInt() == 0 && au[i + 1].toInt() == 0 &&
                    au[i + 2].toInt() == 0 && au[i + 3].toInt() == 1) {
                    if ((au[i + 4].toInt() and 0x1F) == 5) return true; i += 4; continue
                }
                i++
            }
            return false
        }

        // True if the first VCL slice in the chunk has first_mb_in_slice == 0. Non-VCL NALs are
        // skipped; an unparseable slice reads as not-a-new-picture (merely defers a cut).
        @JvmStatic
        fun startsNewPicture(chunk: ByteArray): Boolean {
            for (n in nals(chunk)) {
                val len = n[1]
                if (len < 1) continue
                val type = chunk[n[0]].toInt() and 0x1F
                // The first slice decides. An unparseable one yields -1 and therefore false, which
                // only delays a cut.
                if (type == 1 || type == 5) return firstMbInSlice(chunk, n[0], len) == 0
                // non-VCL NAL (AUD/SPS/SEI/PPS): not a picture start; keep scanning
            }
            return false
        }

        /** See isBSlice; convenience form that also requires nal_ref_idc == 0. */
        @JvmStatic
        fun isNonRefBSlice(au: ByteArray?): Boolean = isBSlice(au, true)

        /** True if the first NAL of at least two bytes is a non-IDR B slice (slice_type % 5 == 1).
         *  If [requireNonRef], also requires nal_ref_idc == 0 (so its picture is never referenced). */
        @JvmStatic
        fun isBSlice(au: ByteArray?, requireNonRef: Boolean): Boolean {
            if (au == null) return false
            for (n in nals(au)) {
                if (n[1] < 2) continue
                val b0 = au[n[0]].toInt() and 0xFF
                // A unit opening with an AUD, SPS or other non-slice NAL reads as not-B.
                if ((b0 and 0x1F) != 1) return false                 // not a non-IDR slice
                if (requireNonRef && ((b0 ushr 5) and 3) != 0) return false  // referenced: keep
                // slice_type 1 and 6 are both B. A failed parse gives -1 % 5 = -1 and so false.
                return sliceType(au, n[0], n[1]) % 5 == 1
            }
            return false
        }

        /** Parse slice_type (ue(v)) from a slice NAL at [off]: skip NAL header, de-escape,
         *  read two exp-Golomb values (first_mb_in_slice, slice_type). Returns -1 if unparseable. */
        @JvmStatic
        fun sliceType(b: ByteArray, off: Int, len: Int): Int {
            if (len < 2) return -1
            // At most 47 bytes after the header are read, ample for two ue(v) values of up to 63
            // bits each.
            val end = Math.min(len + off, off + 48)
            val ep = unescape(b, off + 1, end)
            var bitPos = 0
            val total = ep.size * 8
            fun readBit(): Int {
                if (bitPos >= total) return -1
                val bit = (ep[bitPos shr 3].toInt() shr (7 - (bitPos and 7))) and 1
                bitPos++
                return bit
            }
            fun readUe(): Int {
                var zeros = 0
                while (true) {
                    val bit = readBit()
                    if (bit < 0) return -1
                    if (bit == 1) break
                    zeros++
                    if (zeros > 31) return -1
                }
                var v = 0
                for (i in 0 until zeros) {
                    val bit = readBit()
                    if (bit < 0) return -1
                    v = (v shl 1) or bit
                }
                // Example: bits 1 give 0, 010 give 1, 011 give 2, and 00100 give 3.
                return ((1L shl zeros) - 1L + v).toInt()
            }
            if (readUe() < 0) return -1     // first_mb_in_slice
            return readUe()                 // slice_type
        }

        /** Parse first_mb_in_slice (ue(v)) from a slice NAL at [off]. Returns -1 if unparseable. */
        @JvmStatic
        fun firstMbInSlice(b: ByteArray, off: Int, len: Int): Int {
            if (len < 2) return -1
            // 32 bytes after the header are enough for one ue(v) of up to 63 bits.
            val ep = unescape(b, off + 1, Math.min(len + off, off + 33))
            val total = ep.size * 8
            var bitPos = 0
            var zeros = 0
            while (bitPos < total) {
                val bit = (ep[bitPos shr 3].toInt() shr (7 - (bitPos and 7))) and 1
                bitPos++
                if (bit == 1) break
                if (++zeros > 31) return -1
            }
            if (bitPos >= total) return -1
            var v = 0
            for (i in 0 until zeros) {
                if (bitPos >= total) return -1
                v = (v shl 1) or ((ep[bitPos shr 3].toInt() shr (7 - (bitPos and 7))) and 1)
                bitPos++
            }
            return ((1L shl zeros) - 1L + v).toInt()
        }

        /**
         * Bring an access unit to Annex-B: trim bytes before the first start code, or convert
         * AVCC; anything else is returned as is.
         */
        @JvmStatic
        fun normalize(au: ByteArray): ByteArray? {
            // kindOf follows the same order, so kind 0 means this returns the unit unchanged.
            if (startsWithStartCode(au, 0)) return au
            val off = indexOfStartCode(au, 0)
            if (off > 0) return au.copyOfRange(off, au.size)
            return avccToAnnexB(au) ?: au
        }

        /** Classify the raw bitstream so we log the format once instead of per frame. */
        @JvmStatic
        fun kindOf(au: ByteArray): Int {
            if (startsWithStartCode(au, 0)) return 0          // already Annex-B
            if (indexOfStartCode(au, 0) > 0) return 1         // Annex-B after leading bytes
            if (avccToAnnexB(au) != null) return 2            // length-prefixed
            return 3                                          // unrecognised; decode as-is
        }

        @JvmStatic
        fun indexOfStartCode(b: ByteArray, off: Int): Int {
            var i = Math.max(0, off)
            while (i + 2 < b.size) {
                if (b[i].toInt() == 0 && b[i + 1].toInt() == 0 && b[i + 2].toInt() == 1) return i
                i++
            }
            return -1
        }

        @JvmStatic
        fun startsWithStartCode(b: ByteArray?, off: Int): Boolean {
            if (b == null || off + 3 > b.size) return false
            if (b[off].toInt() == 0 && b[off + 1].toInt() == 0 && b[off + 2].toInt() == 1) return true
            if (off + 4 <= b.size && b[off].toInt() == 0 && b[off + 1].toInt() == 0 &&
                b[off + 2].toInt() == 0 && b[off + 3].toInt() == 1) return true
            return false
        }

        /** All NAL units in an Annex-B buffer as [payloadStart, payloadLength] pairs (start code trimmed). */
        @JvmStatic
        fun nals(b: ByteArray): List<IntArray> {
            val out = ArrayList<IntArray>()
            var i = 0
            while (i + 3 < b.size) {
                val sc = indexOfStartCode(b, i)
                if (sc < 0) break
                // indexOfStartCode matches only the three-byte pattern, so for 00 00 00 01 it
                // returns the second zero and the payload begins three bytes later. The extra
                // leading zero stays at the end of the previous unit.
                var p = sc + (if (b[sc + 2].toInt() == 1) 3 else 4)
                val next = indexOfStartCode(b, p)
                // Trim trailing zero bytes off each unit.
                var end = if (next < 0) b.size else next
                // This trim also removes that stray zero of a following four-byte start code. A
                // unit left empty is skipped.
                while (end > p && b[end - 1].toInt() == 0) end--
                if (end > p) out.add(intArrayOf(p, end - p))
                if (next < 0) break
                i = next
            }
            return out
        }

        /** Convert an AVCC (4-byte big-endian length-prefixed) unit to Annex-B. Returns null if not AVCC. */
        @JvmStatic
        fun avccToAnnexB(au: ByteArray): ByteArray? {
            val out = ByteArrayOutputStream(au.size + 64)
            var i = 0
            var nalCount = 0
            while (i + 4 <= au.size) {
                // Read as Long, so a length with the top bit set stays positive and fails the
                // bounds check instead of wrapping negative.
                val length = ((au[i].toLong() and 0xFF) shl 24) or ((au[i + 1].toLong() and 0xFF) shl 16) or
                        ((au[i + 2].toLong() and 0xFF) shl 8) or (au[i + 3].toLong() and 0xFF)
                i += 4
                // A zero length or one running past the end means the buffer is not AVCC.
                if (length <= 0 || i + length > au.size) return null
                out.write(0); out.write(0); out.write(0); out.write(1)
                out.write(au, i, length.toInt())
                i += length.toInt()
                nalCount++
            }
            // Leftover bytes after the last unit also reject the buffer. Example: 00 00 00 02 65
            // 88 becomes 00 00 00 01 65 88.
            return if (nalCount > 0 && i == au.size) out.toByteArray() else null
        }

        /** Find a NAL of a given type in an Annex-B buffer and return it without its start code. */
        @JvmStatic
        fun findNal(annexB: ByteArray?, type: Int): ByteArray? {
            annexB ?: return null
            for (n in nals(annexB)) {
                val t = annexB[n[0]].toInt() and 0x1F
                if (t == type) return annexB.copyOfRange(n[0], n[0] + n[1])
            }
            return null
        }

        /** Strip emulation-prevention bytes (00 00 03) from the RBSP span [from,to). */
        @JvmStatic
        fun unescape(b: ByteArray, from: Int, to: Int): ByteArray {
            if (to <= from) return ByteArray(0)
            val out = ByteArray(to - from)
            var o = 0
            var zeros = 0
            for (x in from until to) {
                val v = b[x].toInt() and 0xFF
                // Example: 00 00 03 01 becomes 00 00 01. The 03 is dropped after any two zeros,
                // and the count restarts.
                if (zeros >= 2 && v == 0x03) { zeros = 0; continue }
                out[o++] = v.toByte(); zeros = if (v == 0) zeros + 1 else 0
            }
            return out.copyOf(o)
        }
    }
}
